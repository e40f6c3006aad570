/*
 * MIDlet entry point: the constructor keeps itself in a static field and starts a GameLoop on its
 * own thread, startApp sets up the display, and pauseApp forwards to the canvas's hideNotify.
 */
import javax.microedition.midlet.MIDlet;

public class Amped extends MIDlet {
    
    public static Amped instance = null;
    public static GameLoop game = null;
    public static Thread gameThread = null;

    public Amped(){
            instance = this;           
            game = new GameLoop();
            gameThread = new Thread(game);
            gameThread.start();
    }

    public void pauseApp() {  
        GameCanvas.instance.hideNotify();
    }

    public void destroyApp(boolean unconditional)  {
        
    }

    public void startApp() {
        GameLoop.initDisplay();    
    }

}
