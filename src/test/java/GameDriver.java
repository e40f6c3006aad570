import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;

/**
 * Drives the Amped MIDlet in headless MicroEmulator on a 640x360 device the way a player does:
 * key presses and releases go through GameCanvas's own handlers. Each test class runs in its own
 * JVM (see pom.xml), so each starts the MIDlet once.
 */
public final class GameDriver {

  static boolean started;

  /** Starts the MIDlet and answers the intro's sound prompt with the given soft key. */
  static void start(int soundKey) throws Exception {
    if (started) return;
    started = true;
    // Record stores in memory: every run starts with no saved game, and none is left behind.
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "640", "360", "--appclassloader", "system", "Amped"});
    waitFor("the sound prompt", 20000, () -> IntroScreen.soundPromptActive);
    GameCanvas.instance.keyPressed(soundKey);
    GameCanvas.instance.keyReleased(soundKey);
  }

  /** Starts the MIDlet, answers the prompt with music off and waits for the main menu. */
  static void toMainMenu() throws Exception {
    start(-7);
    waitState(3);
  }

  static void waitFor(String what, long ms, Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!done.call()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(10);
    }
  }

  /** Waits until the loop has entered the state and run a few frames in it. */
  static void waitState(final int state) throws Exception {
    waitFor("state " + state + " (now " + GameLoop.state + ")", 20000,
        () -> GameLoop.state == state && !GameLoop.needsReload && GameLoop.targetState == state && GameLoop.frameCount > 2);
  }

  /**
   * Presses and releases a key, holding it for two frames so the loop sees it. Below state 100 it
   * first waits until the screen takes keys: its frame art is drawn and nothing slides. The check
   * is made twice a frame apart, as a paint clears `moving` for a moment before it sets it again.
   */
  static void press(int keyCode) throws Exception {
    for (int i = 0; i < 2; i++) {
      waitFor("the screen to take keys", 5000,
          () -> GameLoop.state >= 100 || GameScreen.frameCounter > GameScreen.highlightDelay && !GameScreen.moving);
      Thread.sleep(40);
    }
    GameCanvas.instance.keyPressed(keyCode);
    Thread.sleep(80);
    GameCanvas.instance.keyReleased(keyCode);
    Thread.sleep(80);
  }

  static void press(int keyCode, int times) throws Exception {
    for (int i = 0; i < times; i++) press(keyCode);
  }

  /** On a map: confirms each step up to the race's loading screen (117), then starts the race. */
  static void confirmTrackAndStart() throws Exception {
    for (int i = 0; i < 6 && GameLoop.state != 117; i++) {
      Thread.sleep(900);
      press(FIRE);
    }
    waitState(117);
    waitFor("loading", 20000, () -> Renderer.loadedCount == Renderer.loadTotal);
    press(FIRE);
  }

  /** Pauses the loop and hands the canvas to an idle screen, so that neither draws meanwhile. */
  static void pauseAndIdle() throws Exception {
    GameLoop.requestPause();
    waitFor("the pause", 5000, () -> GameLoop.paused);
    GameCanvas.currentScreen = new Screen() {
      public void run() {}
      public void paint(javax.microedition.lcdui.Graphics g) {}
      public void handleKey(int keyCode) {}
    };
  }

  /**
   * Hands the canvas's next `count` paints to `paint`, on the loop's thread between two frames, and
   * waits for them. GameCanvas.currentScreen is null while `paint` runs.
   */
  static void paintFrames(final int count, final Consumer<Graphics> paint) throws Exception {
    final int[] painted = {0};
    GameCanvas.currentScreen = new Screen() {
      public void run() {}
      public void paint(Graphics g) {
        GameCanvas.currentScreen = null;
        paint.accept(g);
        if (++painted[0] < count) GameCanvas.currentScreen = this;
      }
      public void handleKey(int keyCode) {}
    };
    waitFor("the paints", 10000, () -> painted[0] >= count);
  }

  static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
