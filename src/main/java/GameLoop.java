/*
 * Runs the game's main thread. run plays the intro once, requests state 0, then loops until
 * exitRequested is set. Each pass applies any pending pause or back request, calls updateFrame
 * while not paused, repaints the canvas and waits for the paint to finish, then paces itself to
 * frameDelay. A screen change is only recorded by requestState; updateFrame carries it out through
 * switchState at the start of the next unpaused pass. The static fields below are this shared
 * state, and the canvas and other screens read them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main loop thread. States below 100 are handled by GameScreen and states from 100 up by
 * RaceGame, in update, paint and input alike.
 */
public final class GameLoop implements Runnable {
  /**
   * Current screen id, assigned only in switchState; below 100 routes to GameScreen, otherwise to
   * RaceGame.
   */
  public static int state;

  /**
   * Screen to enter; updateFrame switches when this differs from state or needsReload is set.
   */
  public static int targetState;

  public static int prevState;

  public static int tickCount;

  public static int frameCount;

  public static boolean needsReload;

  /**
   * Starts true so paint draws nothing until the first switchState finishes.
   */
  public static boolean switching = true;

  public static int activeFrames;

  /**
   * Whole frameDelay steps that passed in the last loop pass, kept between 1 and 4; added to
   * tickCount and GameScreen.playTicks each update.
   */
  public static int frameSkip;

  public static long currentTime;

  public static long lastFrameTime;

  public static int targetFps = 30;

  /**
   * Integer division: at 30 fps this is 33 ms, so real pacing runs slightly above 30 fps.
   */
  public static int frameDelay = 1000 / targetFps;

  public static Display display;

  /**
   * When true, a gap over 2000 ms between passes makes run call hideNotify then showNotify on the
   * canvas.
   */
  public static boolean allowRecovery = false;

  public static boolean paused;

  public static int pauseFrame;

  public static boolean pauseRequested;

  public static boolean backRequested;

  public static boolean canvasReady;

  public static boolean exitRequested = false;

  public static BitmapFont font = null;

  public static String[] texts = new String[SaveManager.totalSize];

  public static boolean initialized = false;

  public static String portalUrl = "http://portal.example/gamecms/go/jpgd";

  // Shows the main-menu item that visits portalUrl, so only when there is one
  public static boolean extraSlot = portalUrl != null;

  /**
   * Clears the pause state and frame counter, marks initialized, then creates the GameCanvas.
   */
  public GameLoop() {
      System.gc();
      paused = false;
      pauseRequested = false;
      activeFrames = 0;
      canvasReady = false;
      System.gc();
      initialized = true;
      new GameCanvas();
  }

  /**
   * The first call binds the Display to Amped.instance, records its colour count and shows the
   * canvas. Later calls only call showNotify on it.
   */
  public static void initDisplay() {
      System.gc();
      if(!canvasReady) {
          canvasReady = true; 
          display = Display.getDisplay(Amped.instance);
          GameCanvas.numColors = display.numColors();
          display.setCurrent(GameCanvas.instance);
          System.gc();
      } else {
          GameCanvas.instance.showNotify();
      }
  }

  
  /**
   * All steps share one try, so a failing step skips the ones after it.
   */
  private static void shutdown() {
    try { MusicManager.stop(); Amped.instance.destroyApp(true); Amped.instance.notifyDestroyed(); Amped.game = null; } catch(Exception ex) {}
      }

  /**
   * fps must be nonzero, since frameDelay divides by it.
   */
  public static void setTargetFps(int fps) { targetFps = fps; frameDelay = 1000 / targetFps; }

  public static void openUrl(String url) {
    try { Amped.instance.platformRequest(url); } catch(Exception ex) {}
  }

  public final void run() {
    System.gc();
    initGame();
    IntroScreen.startIntro(GameCanvas.instance);

    requestState(0);
      while (!exitRequested) {
          if (pauseRequested) {
              paused = true;
              pauseRequested = false;
              // Back is only honoured in states 0, 27, 30 and 99, and the pause taken in those
              // states gets pauseFrame 0.
              pauseFrame = 1;

              // In states 0, 27, 30 and 99 the pause is taken with pauseFrame 0 instead of 1.
              if (state == 0 || state == 27 || state == 30 || state == 99) {
                  pauseFrame = 0;
              }
          }

          if (backRequested) {
              paused = false;
              backRequested = false;
              pauseFrame = 0;

              // Resuming in a state from 3 to 98 reloads that screen's assets.
              if (state > 2 && state < 99) {
                  GameScreen.loadAssets(state);
              }
          }
          if(!paused) {
              try {
                      updateFrame();
              } catch(Exception ex){ex.printStackTrace();}
              activeFrames++;
          }
          GameCanvas.instance.repaint();
          
          GameCanvas.instance.serviceRepaints();

          currentTime = System.currentTimeMillis();
          if (((currentTime - lastFrameTime) > 2000) && allowRecovery) {
              frameSkip = 1;
              GameCanvas.instance.hideNotify();
              GameCanvas.instance.showNotify();
          }
          // Example at 33 ms per frame: 100 ms elapsed gives 3, 200 ms gives 6 which is clamped to
          // 4, and 20 ms gives 0, so the loop yields until 33 ms have passed and counts 1.
          frameSkip = (int)((currentTime - lastFrameTime) / frameDelay);
          if (frameSkip > 4)  frameSkip = 4;
          if (frameSkip <= 0) {
            frameSkip = 1;
                    while (System.currentTimeMillis() - lastFrameTime < frameDelay) {
                        Thread.yield();
                    }
                }
          try { Thread.sleep(5); } catch (InterruptedException e) {}
          // Moves lastFrameTime by whole frame steps instead of setting it to now, so leftover lag
          // carries into the next pass. After 200 ms capped to 4 steps, only 132 ms are consumed.
          lastFrameTime += frameSkip * frameDelay;
      }

      shutdown();
      Amped.game = null;
  }

  
  /**
   * Sets up rendering, frame timing, music players and starting selections before the loop's first
   * pass.
   */
  private static void initGame() {
    Renderer.init();

    frameSkip = 1;
    lastFrameTime = System.currentTimeMillis();

    setTargetFps(30);

    MusicManager.createPlayers();

    GameScreen.outfitCount = 2;
    GameScreen.selectedOutfit = 0;
    RaceGame.offsetX = 0;
    RaceGame.offsetY = 0;
  }

  /**
   * Takes effect at the start of the next loop pass; music stops at once.
   */
  public static void requestPause() {
    pauseRequested = true;
    GameCanvas.resetKeyState(); MusicManager.stop();
  }

  /**
   * In any state other than 0, 27, 30 or 99 this only clears key state.
   */
  public static void requestBack() {
    GameCanvas.resetKeyState();
    if (state == 0 || state == 27 || state == 30 || state == 99)
      backRequested = true;
    
  }

  /**
   * Deferred until updateFrame; needsReload makes the same state be entered again.
   */
  public static void requestState(int state) {
    targetState = state;
    needsReload = true;
  }

  
  private static void switchState(int id) {
    try {
      System.gc();
      // While switching is true, paint draws nothing, so a half-built screen is never shown.
      // Exceptions from entering a screen are printed, as updateFrame prints its own, and
      // switching is still cleared afterwards.
      switching = true;
      // prevState keeps the state being left, for screens entered next.
      prevState = state;
      targetState = id;
      state = id;
      frameCount = 0;
      tickCount = 0;
      needsReload = false;
      System.gc();

      if (state < 100) {
        GameScreen.enterScreen(id);
      } else {
        RaceGame.enterState();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    switching = false;
    GameCanvas.resetKeyState();
  }

  /**
   * After a switch, lastFrameTime is reset to now so loading time isn't counted as lag for
   * frameSkip.
   */
  private static void updateFrame() {
    if (needsReload || state != targetState)
      {switchState(targetState);
        lastFrameTime = System.currentTimeMillis();}
    

    try {
      if (state < 100) {
        GameScreen.update();
      } else {
        RaceGame.update();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    MusicManager.update();
    GameScreen.playTicks += frameSkip;
    tickCount = tickCount + frameSkip; frameCount++;
  }

  public static void paint(Graphics g) {
    // Nothing is painted while SaveManager.reloading is true or a state switch is in progress.
    if (SaveManager.reloading) {
      return;
    }
    if (switching) {
      return;
    }
    if (state < 100) {
      GameScreen.paint(g);
      return;
    }
    RaceGame.paint(g);
  }

  public static void handleKey(int key) {
    if (paused) {
      // While paused, only key bit 6 from consumeKeyBit resumes, through backRequested; every
      // other key is dropped.
      if (!backRequested && GameCanvas.consumeKeyBit((byte)6, true))
        backRequested = true;
      
      return;
    }

    // States 0 and 99 take no key input here.
    if (state == 0 || state == 99)
      return;
    
    if (state < 100) {
      GameScreen.handleInput();
    } else {
      RaceGame.keyPressed(key);
    }
  }
}
