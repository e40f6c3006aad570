/*
 * Runs the start-up sequence on the calling thread before the game starts. showSplash installs an
 * instance as MainCanvas.splash, so the canvas sends painting and keys to it. It then repaints
 * every 200 ms until drawSplash marks it finished. Each paint advances a frame counter through a
 * static state: 0/1 shows the logo and asks whether to enable sound, and 2 to 4 show three images
 * one after another. A soft-key answer sets MusicManager.enabled and moves past the prompt; a
 * missing image skips its screen. Images are loaded when first needed and released once the
 * sequence ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    public static Image logoImage;
    public static Image loadingBar;
    public MainCanvas canvas;
    /**
     * Static, so it is shared by every instance. The constructor resets it to 0 through setState.
     */
    private static byte state = -1;
    public int elapsed;
    /**
     * Frame threshold: logo screens last until elapsed passes 20, and the sound prompt appears and
     * accepts keys once elapsed passes 10.
     */
    private static int stateFrames = 20;
    public boolean finished = false;
    public static boolean assetsLoaded = false;
    /**
     * The flag is set before the loads are attempted, so a failed load is not retried; later calls
     * return true without reloading.
     */
    private static boolean loadAssets() {
        if (assetsLoaded) {
            return assetsLoaded;
        }
        assetsLoaded = true;
        try {
            logoImage = ResourceLoader.getInstance().loadImage("logo.png");
            loadingBar = ResourceLoader.getInstance().loadImage("b.png");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private SplashScreen(MainCanvas canvas) {
        this.canvas = canvas;
        loadAssets();
        setState((byte) 0);
    }

    /**
     * Blocks until the sequence finishes, then clears MainCanvas.splash so that painting and keys
     * go to the game again.
     */
    public static void showSplash(MainCanvas canvas) {
        MainCanvas.splash = new SplashScreen(canvas);
        MainCanvas.splash.runLoop();
        MainCanvas.splash = null;
        System.gc();
    }

    private void runLoop() {
        try {
            while (!finished) {
                canvas.repaint();
                canvas.serviceRepaints();
                // At 200 ms per frame, a logo lasts about 21 frames, or a little over 4 seconds,
                // plus the time spent painting.
                Thread.sleep(200);
            }
        } catch (Exception e) {
        } finally {
            // Runs even if the loop exits through an exception, so the images are always dropped.
            releaseAssets();
        }
    }

    private void releaseAssets() {
        logoImage = null;
        loadingBar = null;
        mobileImage = null;
        splogoImage = null;
        cplogoImage = null;
        System.gc();
    }

    public final void handleKey(int keyCode) {
        // Keys are ignored until the prompt is visible. Key -6 turns music on and -7 turns it off;
        // either one leaves the prompt, while any other key keeps it showing.
        if ((state == 0 || state == 1) && (elapsed > (stateFrames / 2))) {
            if (keyCode == -6) {
                MusicManager.enabled = true;
            } else if (keyCode == -7) {
                MusicManager.enabled = false;
            }
            if (keyCode == -6 || keyCode == -7) {
                setState((byte) 2);
                loadingBar = null;
            }
        }
    }

    public Image mobileImage = null;
    public Image splogoImage = null;
    public Image cplogoImage = null;

    // states: 0/1 sound prompt, 2-4 logo screens, 5 done
    public final void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // Counts paints since the last state change; setState resets it to 0.
        elapsed++;
        switch (state) {
            case 0:
            case 1: {
                // Centres the logo horizontally and places its bottom edge 5 px above y = 80.
                g.drawImage(logoImage, 64
                        - (logoImage.getWidth() / 2), (80
                        - logoImage.getHeight()) - 5, 0);
                // Anchor 17 is TOP|HCENTER.
                g.drawImage(loadingBar, 64, 80 + loadingBar.getHeight() - 20, 17);
                if (elapsed > stateFrames / 2) {
                    // Switches to state 1 directly rather than through setState, so elapsed keeps
                    // counting.
                    state = 1;
                    g.setColor(255, 255, 255);
                    // Anchor 33 is BOTTOM|HCENTER; the two shorter strings are anchored to the
                    // bottom-left and bottom-right corners.
                    g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548", 64, 135, 33);
                    g.drawString("\u662f", 1, 159, 36);
                    g.drawString("\u5426", 127, 159, 40);
                    return;
                }
                break;
            }
            case 2: {
                if (mobileImage == null) {
                    try {
                        mobileImage = ResourceLoader.getInstance().loadImage("mobile.png");
                    } catch (Exception e) {
                        // If the image cannot be loaded, its screen is skipped; the next state
                        // starts on the following paint.
                        setState((byte) 3);
                        return;
                    }
                }
                g.drawImage(mobileImage, 64 - (mobileImage
                        .getWidth() / 2), 80 - (mobileImage
                        .getHeight() / 2), 0);
                if (elapsed > stateFrames) {
                    setState((byte) 3);
                    mobileImage = null;
                    return;
                }
                break;
            }
            case 3: {
                if (splogoImage == null) {
                    try {
                        splogoImage = ResourceLoader.getInstance().loadImage("splogo.png");
                    } catch (Exception e) {
                        setState((byte) 4);
                        return;
                    }
                }
                g.drawImage(splogoImage, 64 - (splogoImage
                        .getWidth() / 2), 80 - (splogoImage
                        .getHeight() / 2), 0);
                if (elapsed > stateFrames) {
                    setState((byte) 4);
                    splogoImage = null;
                    return;
                }
                break;
            }
            case 4: {
                if (cplogoImage == null) {
                    try {
                        cplogoImage = ResourceLoader.getInstance().loadImage("cplogo.png");
                    } catch (Exception e) {
                        setState((byte) 5);
                        return;
                    }
                }
                g.drawImage(cplogoImage, 64 - (cplogoImage
                        .getWidth() / 2), 80 - (cplogoImage
                        .getHeight() / 2), 0);
                if (elapsed > stateFrames) {
                    setState((byte) 5);
                    cplogoImage = null;
                    return;
                }
                break;
            }
            case 5: {
                g.setColor(0xffffff);
                releaseAssets();
                // Makes runLoop exit after this paint; the frame itself shows only the black
                // background.
                finished = true;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Resetting elapsed here gives every screen a full time span of its own.
     */
    private void setState(byte newState) {
        state = newState;
        elapsed = 0;
    }
    
}
