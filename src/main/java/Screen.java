import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas hands its painting and key codes to while it is set as
 * GameCanvas.currentScreen; IntroScreen is the one the game runs.
 */
public interface Screen extends Runnable {
  public void paint(Graphics g);

  public void handleKey(int keyCode);
}
