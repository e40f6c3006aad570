/*
 * Plays the startup sequence on the calling thread. startIntro builds the screen, sets it as
 * GameCanvas.currentScreen and blocks in run until the sequence ends. On the first run, run shows
 * the logo for 2 s, then waits while the sound prompt is up. handleKey closes the prompt when it
 * sees key code -6 or -7. run then steps through the timeline rows, repainting each and sleeping
 * for that row's delay. paint draws according to phase and step, which run and handleKey change.
 * cleanup frees the images and the music player at the end.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class IntroScreen implements Screen {

  public GameCanvas canvas;
  /**
   * Set by handleKey from the sound prompt; read by applyMusicChoice.
   */
  public static boolean musicOn = false;
  
  /**
   * Cleared when the last timeline row has played or the intro images fail to load, which ends
   * run's loop.
   */
  public static boolean running = true;
  public static boolean  firstRun = true;
  /**
   * While true, run repaints every 200 ms and handleKey accepts a choice.
   */
  public static boolean soundPromptActive = false;
  public Image soundAskImage = null;
  
  /**
   * -1 until the constructor sets PHASE_LOADING.
   */
  private static int phase = -1;
  private static final int PHASE_LOADING = 0;
  private static final int PHASE_SOUND_ASK = 1;
  private static final int PHASE_INTRO = 2;
  
  /**
   * When false, paint moves straight to PHASE_INTRO and drops the logo and button images.
   */
  private static boolean ready = true;
  
  public static Image logoImage = null;
  public static Image buttonImage = null;
  public static boolean assetsLoaded = false;
  public long lastFrameTime = 0;
  /**
   * Delay used by most timeline rows, and the least time run lets pass between two steps.
   */
  public static int frameMs = 40;
  
  public Image backgroundImage = null;
  
  public Image[] logoImages;
  
  /**
   * Index of the timeline row being shown; advanced by run and read by drawIntro.
   */
  public static int step = 0;
  
  /**
   * Left edges of the three columns; images are centred 40 px to the right, at 88, 159 and 231.
   */
  public int[] columnX = new int[]{48, 119, 191};  
  /**
   * Vertical offsets added to 134 for an image's centre; for example 16 puts it at y 150.
   */
  public int[] offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
  /**
   * Compared in drawIntro for index 5: 18 draws mouthOpenImage, 15 draws logoImages[5], -2 draws
   * mouthClosedImage, and 0 draws nothing.
   */
  public int[] mouthFrames = new int[]{18, 15, -2, 0};
  
  /**
   * Each row holds three (image index, value) pairs for columns 0 to 2, then the row's delay in ms
   * at index 6. An index of -1 means the column is not drawn. Index 3 draws at columnX[0] and
   * index 4 at columnX[2]. Index 5 picks a mouth image by comparing the value with
   * mouthFrames. Any other index uses the value as a vertical offset. The 34 rows are played
   * with step running from 0 to 33.
   */
  public int[][] timeline = new int[][]{
    {2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
    {2, offsets[2], 0, offsets[2], 1, offsets[2], frameMs},
    {2, offsets[1], 0, offsets[1], 1, offsets[1], frameMs},
    {2, offsets[0], 0, offsets[0], 1, offsets[0], frameMs, 2},
    
    {-1, mouthFrames[0], -1, mouthFrames[0], -1, mouthFrames[0], frameMs},
    {-1, mouthFrames[0], 5, mouthFrames[0], -1, mouthFrames[0], frameMs},
    {-1, mouthFrames[0], 5, mouthFrames[1], -1, mouthFrames[0], frameMs},
    {-1, mouthFrames[0], 5, mouthFrames[2], -1, mouthFrames[0], frameMs},    
    {-1, mouthFrames[0], 5, mouthFrames[3], -1, mouthFrames[0], frameMs},    
    {-1, mouthFrames[0], 5, mouthFrames[0], -1, mouthFrames[0], frameMs},    
    {-1, mouthFrames[0], 5, mouthFrames[1], 5, mouthFrames[0], frameMs, 1},
    {-1, mouthFrames[0], 5, mouthFrames[2], 5, mouthFrames[1], frameMs},    
    {5, mouthFrames[0], 5, mouthFrames[3], 5, mouthFrames[2], frameMs},
    {5, mouthFrames[1], 5, mouthFrames[0], 5, mouthFrames[3], frameMs},
    {5, mouthFrames[2], 5, mouthFrames[1], 5, mouthFrames[0], frameMs},
    {5, mouthFrames[3], 5, mouthFrames[2], 5, mouthFrames[1], frameMs},
    {5, mouthFrames[0], 5, mouthFrames[3], 5, mouthFrames[2], frameMs},
    {5, mouthFrames[1], 5, mouthFrames[0], 5, mouthFrames[3], frameMs},
    {5, mouthFrames[2], 2, offsets[0], 5, mouthFrames[0], frameMs},
    {5, mouthFrames[3], 2, offsets[1], 5, mouthFrames[1], frameMs},
    {5, mouthFrames[0], 2, offsets[2], 5, mouthFrames[2], frameMs},
    {5, mouthFrames[1], 2, offsets[3], 5, mouthFrames[3], frameMs},
    {5, mouthFrames[2], 2, offsets[4], 5, mouthFrames[0], frameMs},
    {5, mouthFrames[3], 2, offsets[5], 5, mouthFrames[1], frameMs},
    {3, offsets[0], 2, offsets[6], 5, mouthFrames[2], frameMs},
    {3, offsets[1], 2, offsets[6], 5, mouthFrames[3], frameMs},
    {3, offsets[2], 2, offsets[6], 5, mouthFrames[0], frameMs},
    {3, offsets[3], 2, offsets[6], 5, mouthFrames[1], frameMs},
    {3, offsets[4], 2, offsets[6], 5, mouthFrames[2], frameMs},
    {3, offsets[5], 2, offsets[6], 5, mouthFrames[3], frameMs},
    {4, offsets[0], 2, offsets[6], 3, offsets[6], frameMs},
    {4, offsets[1], 2, offsets[6], 3, offsets[6], frameMs},
    {4, offsets[2], 2, offsets[6], 3, offsets[6], frameMs},
    {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}
  };
  
  private static void setPhase(int newPhase) {
    if(phase != newPhase) {    
      phase = newPhase;
    }
  }
  
  private static void setReady(boolean ready) {
    IntroScreen.ready = ready;
  }
  
  /**
   * ResourceLoader.loadImage returns null rather than throwing, so a missing file can leave a
   * field null while this returns true.
   */
  private static boolean loadLogo() {
    // assetsLoaded is set before the attempt, so loading is tried once. Later calls report
    // whether that attempt gave the images.
    if(assetsLoaded) return logoImage != null;
    assetsLoaded = true;
    try {
      if (logoImage == null) {
        logoImage = ResourceLoader.getInstance().loadImage("logo.png");
      }
      if (buttonImage == null) {
        buttonImage = ResourceLoader.getInstance().loadImage("b.png");
      }
      return true;
    } catch (Exception e) {
      logoImage = null;
      buttonImage = null;
      System.out.println("asd"+e);
      return false;
    }
  }
  
  private boolean loadSoundAsk() {
    try {
      if (soundAskImage == null) {
        soundAskImage = ResourceLoader.getInstance().loadImageFromRoot("soundAsk.png");
      }
      return true;
    } catch (Exception e) {
      soundAskImage = null;
      return false;
    }
  }
  
  /**
   * Keeps the logoImages array but empties its slots.
   */
  private void releaseImages() {
    soundAskImage = null;
    logoImage = null;
    buttonImage = null;
    backgroundImage = null;
    // The frames exist only once loadBackground has made the array.
    if (logoImages != null) for (int i = 0; i < logoImages.length; i++) logoImages[i] = null;

    mouthOpenImage = null;
    mouthClosedImage = null;
    musicPlayer = null;
  }

  public Image  mouthOpenImage = null;
  public Image mouthClosedImage = null;
  
  public Player musicPlayer;
  
  /**
   * The music player is prepared before the first paint, and PHASE_LOADING makes paint show the
   * logo.
   */
  private IntroScreen(GameCanvas canvas) {
    this.canvas = canvas;

    createMusicPlayer();
    setReady(true);
    setPhase(PHASE_LOADING);
  }
  
  /**
   * currentScreen holds the intro only while run executes, then is cleared.
   */
  public static void startIntro(GameCanvas canvas) {
    GameCanvas.currentScreen = new IntroScreen(canvas);
    GameCanvas.currentScreen.run();
    GameCanvas.currentScreen = null;
    System.gc();
  }
  
  /**
   * Only -6 and -7 count, and only while the prompt is up. -6 turns music on at volumeIndex 2 and
   * -7 turns it off at 0. Both move to PHASE_INTRO and drop the prompt images.
   */
  public final void handleKey(int keyCode) {
    if(soundPromptActive) {
      if(keyCode == -6 ) {
        musicOn = true; running = true;soundPromptActive = false;
        MusicManager.enabled = true;
        MusicManager.volumeIndex = 2;        
      } else if (keyCode == -7 ) {
        musicOn = false; running = true;soundPromptActive = false;
        MusicManager.enabled = false;
        MusicManager.volumeIndex = 0;
      }
      
      if( keyCode == -6 || keyCode == -7) {
        setPhase(PHASE_INTRO);
        buttonImage = null;
        soundAskImage = null;
      }
    }
  }
  
  public final void paint(Graphics g) {
    g.setColor(0x000000);
    // The black fill covers a 320 by 240 area before each phase draws.
    g.fillRect(0, 0, 320, 240);
    
    switch (phase) {
      case PHASE_LOADING:
      case PHASE_SOUND_ASK:
        if (loadLogo()) {
          // Centres the logo at x 160 with its bottom 5 px above y 120; the button's top edge sits
          // at y 125.
          g.drawImage(logoImage, 160 - logoImage.getWidth() / 2,
                      120 - logoImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
          g.drawImage(buttonImage, 160, 125,
                      Graphics.TOP | Graphics.HCENTER);
        } else {
          // When the logo can't be loaded, the screen goes on to the sound prompt without it.
          setPhase(PHASE_SOUND_ASK);
        }

        if (ready == false) {
          setPhase(PHASE_INTRO);
          logoImage = null;
          buttonImage = null;
          return;
        }

        if (phase == PHASE_SOUND_ASK && soundPromptActive) {
          if (loadSoundAsk()) {
            // Anchored bottom-left, so the prompt image sits on the bottom edge of the 240 px
            // area.
            g.drawImage(soundAskImage, 0, 240, Graphics.LEFT | Graphics.BOTTOM);
          }
        }
        break;

      case PHASE_INTRO:
        // Failing to load the background or logo frames ends the intro instead of drawing.
        if (!loadBackground()) {
          running = false;
          return;
        }
        if (running) {
          drawIntro(g);
        }
        break;
    }
  }
  
  public final void run() {
    try {
      // On the first run the logo is shown for 2 seconds, then the sound prompt appears. The loop
      // below polls every 200 ms until handleKey clears soundPromptActive.
      if (firstRun) {
        canvas.repaint();
        canvas.serviceRepaints();
        // Keeps the logo painted above on screen for 2 seconds.
        Thread.sleep(2000);
        firstRun = false;
        setPhase(PHASE_SOUND_ASK);
        
        soundPromptActive = true;
      }
      
      while (soundPromptActive) {
        canvas.repaint();
        canvas.serviceRepaints();
        Thread.sleep(200);
      }
      
      while (running) {
        if (step == 1) {
          // Runs after row 0 has been shown: starts or closes the player as chosen, and loads the
          // logo5 frames that index 5 needs from row 5 onward.
          applyMusicChoice();
        }
        if (step == 1) {
          loadLogoFrames();
        }
        
        canvas.repaint();
        canvas.serviceRepaints();
        // Index 6 of each row is its delay: 500 ms for the first row, 1000 ms for the last and
        // frameMs otherwise.
        Thread.sleep(timeline[step][6]);
        
        step++;

        if (lastFrameTime != 0) {
          long elapsed = System.currentTimeMillis() - lastFrameTime;
          // Tops up the time since the previous step to at least frameMs.
          if (elapsed < frameMs) {
            Thread.sleep(frameMs - elapsed);
          }
        }
        lastFrameTime = System.currentTimeMillis();

        // After row 33, step becomes 34 and the loop stops.
        if (step >= timeline.length) {
          running = false;
        }
      }
    } catch (Exception e) {
    } finally {
      // Runs whether the loop ends normally, is interrupted or throws.
      cleanup();
    }
  }
  
  /**
   * Makes six slots but fills only 0 to 4; slot 5 is filled by loadLogoFrames at step 1.
   */
  private boolean loadBackground() {
    try {
      if (backgroundImage == null) {
        backgroundImage = ResourceLoader.getInstance().loadImage("bg0.png");
      }
      if (logoImages == null) {
        logoImages = new Image[6];
        for (int idx = 0; idx < 5; idx++) {
          logoImages[idx] = ResourceLoader.getInstance().loadImage(("logo" + idx) + ".png");
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Fills logoImages[5] and the two mouth images; it needs loadBackground to have made the array
   * first.
   */
  private boolean loadLogoFrames() {
    try {
      logoImages[5] = ResourceLoader.getInstance().loadImage("logo5.png");
      if (mouthOpenImage == null) {
        mouthOpenImage = ResourceLoader.getInstance().loadImage("logo51.png");
      }
      if (mouthClosedImage == null) {
        mouthClosedImage = ResourceLoader.getInstance().loadImage("logo52.png");
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Reads sound1.mid into memory, builds and realizes a MIDI player, sets volume 30 where a
   * VolumeControl exists, and plays it once. Any failure leaves musicPlayer null.
   */
  private void createMusicPlayer() {
    try {
      musicPlayer =
      Manager.createPlayer(
      new ByteArrayInputStream(
      ResourceLoader.getInstance().readResource("sound1.mid")), "audio/midi");
      musicPlayer.realize();
      
      VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
      if (volumeControl != null) {
        volumeControl.setLevel(30);
      }
      
      musicPlayer.setLoopCount(1);
    } catch (Exception e) {
    }
  }
  
  /**
   * With music off the player is closed and dropped; with music on it starts if one exists.
   * Exceptions are ignored.
   */
  private void applyMusicChoice() {
      try {
        if (!musicOn) {
          musicPlayer.close();
          musicPlayer = null;
          return;
        }
        if (musicPlayer == null) return;
          musicPlayer.start();
      } catch (Exception e) {}
  }
  
  /**
   * Also stops the music if it is still playing when the intro ends.
   */
  private void cleanup() {
    soundAskImage = null;
    backgroundImage = null;
    mouthOpenImage = null;
    mouthClosedImage = null;
    
    // A player still left is stopped and closed here; none is left when it failed to load or
    // applyMusicChoice closed it with music off.
    if (musicPlayer != null) {
      try {
        musicPlayer.stop();
      } catch (Exception e) {}
      musicPlayer.close();
      musicPlayer = null;
    }
    releaseImages();
  }
  
  /**
   * Clears the clip area to white, draws the background, then draws each of the three columns from
   * the current timeline row.
   */
  private void drawIntro(Graphics g) {
    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
    g.setColor(0xffffff);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    g.drawImage( backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    
    for (int pos = 0; pos < 3; pos++) {
      if (timeline[step][pos * 2] != -1) {
        int xPos = columnX[pos];
        if (timeline[step][pos * 2] == 3) {
          xPos = columnX[0];
        } else if (timeline[step][pos * 2] == 4) {
          xPos = columnX[2];
        }
        if (timeline[step][pos * 2] == 5) {
          // Per-column x nudge for the open and closed mouth images: 0, -1 and -1.
          int[] mouthShiftX = {0, -1, -1};
          if (timeline[step][pos * 2 + 1] == mouthFrames[0]) {
            g.drawImage(mouthOpenImage, xPos + mouthShiftX[pos] + 40, 107, Graphics.TOP | Graphics.HCENTER);
          } else if (timeline[step][pos * 2 + 1] == mouthFrames[1]) {
            // Value 15 draws logoImages[5], centred at y 134.
            g.drawImage(logoImages[timeline[step][pos * 2]], xPos + 40, 134, Graphics.VCENTER | Graphics.HCENTER);
          } else if (timeline[step][pos * 2 + 1] == mouthFrames[2]) {
            g.drawImage(mouthClosedImage, xPos + mouthShiftX[pos] + 40, 106, Graphics.TOP | Graphics.HCENTER);
          }
        } else {
          // Row 0 example: index 2 with offset 2 draws logoImages[2] centred at x 88, y 136.
          g.drawImage(logoImages[timeline[step][pos * 2]], xPos + 40,
          timeline[step][pos * 2 + 1] + 134, Graphics.VCENTER | Graphics.HCENTER);
        }
      }
    }
  }
}
