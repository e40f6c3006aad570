/*
 * Serves as the device canvas and keeps static state that the rest of the game reads: a bit set of
 * held keys, a fixed-seed random source, sound and vibration flags, soft-key icons and button
 * images. keyPressed sets one bit per recognised key and passes that bit's index to
 * GameLoop.handleKey. keyReleased clears the same bit, and game code can poll a bit with
 * consumeKey. While GameLoop.pauseFrame is positive, paint draws a pause overlay in place of the
 * game. The platform's hide and show callbacks are turned into GameLoop pause, state and back
 * requests.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that sends painting and key input to the splash screen while one is showing, otherwise to
 * GameLoop. Drawing assumes a 128x160 screen centred on (64, 80).
 */
public final class MainCanvas extends Canvas {

    public static MainCanvas instance = null;
    public static SplashScreen splash;
    public static int tick = 0;
    public static boolean vibrateEnabled = true;
    public static boolean soundEnabled = true;
    public static Image[] buttonImages;
    /**
     * Maps leftIcon and rightIcon (indices 1-4) to icon numbers for Renderer.drawSprite; index 0
     * means no icon is drawn.
     */
    public static final byte[] iconIndices = {0, 10, 11, 12, 13};
    /**
     * Index into iconIndices for the icon drawn at the bottom-left corner; 0 draws nothing, and a
     * value above 4 would fall outside the table.
     */
    public static byte leftIcon = 0;
    public static byte rightIcon = 0;
    public static Image shadeImage;
    public static int shadeHeight;

    /**
     * Returns |nextInt() % bound|, which lies in 0..|bound|-1, and 0 when bound is 0 so the modulo
     * never divides by zero. Example: bound 5 with a random value of -13 gives -13 % 5 = -3, so
     * the result is 3.
     */
    public static int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        } else {
            return Math.abs(random.nextInt() % bound);
        }
    }

    /**
     * For a negative bound the result keeps the sign of the random value, so randomIndex(-5) gives
     * -4..4. For a positive bound the absolute value is taken before the modulo.
     */
    public static int randomIndex(int bound) {
        if (bound < 0) {
            return random.nextInt() % -bound;
        } else {
            return Math.abs(random.nextInt()) % bound;
        }
    }

    /**
     * Any exception while loading ends the loop early and is swallowed. Images that were not
     * reached stay null, and the empty button cells are drawn later by paint in states 3, 12 and
     * 13.
     */
    public MainCanvas() {
        instance = this;
        setFullScreenMode(true);
        try {
            shadeImage = Image.createImage("/Shade.png");
            shadeHeight = shadeImage.getHeight();
            buttonImages = new Image[6];
            // Loads button1.png to button6.png into indices 0 to 5.
            for (int b = 0; b < buttonImages.length; ++b) {
                buttonImages[b] = ResourceLoader.getInstance().loadImage(
                        "button" + (b + 1) + ".png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * The splash screen, once set by SplashScreen.showSplash, takes over painting completely.
     * Otherwise the game or the pause overlay is drawn, and any exception from it is swallowed so
     * that the border strips below still get painted.
     */
    public final void paint(Graphics g) {
        if (splash != null) {
            splash.drawSplash(g);
        } else {
            Renderer.beginFrame(g);
            try {
                if (GameLoop.pauseFrame > 0) {
                    // pause overlay: black band with a blinking pause symbol
                    if (GameLoop.pauseFrame == 1) {
                        GameLoop.paint(g);
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 160);
                    }
                    g.setColor(0);
                    // The band is centred on y = 80 and is metrics[0] high on each side. For
                    // metrics[0] = 16 it spans y 64 to 96, with red one-pixel lines drawn at y 64
                    // and y 96.
                    g.fillRect(0, 80 - Renderer.metrics[0], 128, Renderer.metrics[0] * 2);
                    g.setColor(0xef0000);
                    g.fillRect(0, 80 - Renderer.metrics[0], 128, 1);
                    g.fillRect(0, 80 + Renderer.metrics[0], 128, 1);
                    // The symbol shows for 20 frames out of every 40, so it blinks.
                    if (GameLoop.pauseFrame % 40 < 20) {
                        g.setColor(0xffffff);
                        // Draws a rounded square of side m = metrics[0] centred on (64, 80), with
                        // two bars inside it, each m/4 wide and m/2 high. For m = 16: the square's
                        // corner is (56, 72), the left bar is at x = 64 - 4 - 2 + 1 = 59, the
                        // right bar at x = 66, and both start at y = 76 with a size of 4x8.
                        g.drawRoundRect(64 - (Renderer.metrics[0] >> 1),
                                80 - (Renderer.metrics[0] >> 1), Renderer.metrics[0],
                                Renderer.metrics[0], 4, 4);
                        g.fillRect(64 - (Renderer.metrics[0] >> 2) - (Renderer.metrics[0] >> 3)
                                + 1, 80 - (Renderer.metrics[0] >> 2), Renderer.metrics[0] >> 2,
                                Renderer.metrics[0] >> 1);
                        g.fillRect(64 + (Renderer.metrics[0] >> 3), 80 - (Renderer.metrics[0] >> 2),
                                Renderer.metrics[0] >> 2, Renderer.metrics[0] >> 1);
                    }
                    Renderer.drawSprite(iconIndices[2], 127, 159, 0, 0);
                    // Counts pause frames, which drives both the first-frame clear and the blink.
                    ++GameLoop.pauseFrame;
                } else {
                    GameLoop.paint(g);
                    if (!Renderer.overlayHidden) {
                        if (GameLoop.state == 3) {
                            // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, so the two
                            // buttons sit in the lower corners of the 128x160 area. Each game
                            // state uses its own pair of images.
                            g.drawImage(buttonImages[0], 0, 160, 36);
                            g.drawImage(buttonImages[1], 128, 160, 40);
                        } else if (GameLoop.state == 12) {
                            g.drawImage(buttonImages[2], 0, 160, 36);
                            g.drawImage(buttonImages[3], 128, 160, 40);
                        } else if (GameLoop.state == 13) {
                            g.drawImage(buttonImages[5], 0, 160, 36);
                            g.drawImage(buttonImages[4], 128, 160, 40);
                        } else {
                            if (leftIcon != 0) {
                                Renderer.drawSprite(iconIndices[leftIcon], 1,
                                        159, 0, 0);
                            }
                            if (rightIcon != 0) {
                                Renderer.drawSprite(iconIndices[rightIcon], 127,
                                        159, 0, 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Resets the clip so that it cannot cut off the strips. The strips then black out
            // everything below y = 160 and right of x = 128, which hides whatever was drawn
            // outside the 128x160 area.
            g.setClip(0, 0, 148, 180);
            g.setColor(0);
            g.fillRect(0, 160, 133, 20);
            g.fillRect(128, 0, 20, 165);
        }
    }

    /**
     * Seeded with 0, so every run produces the same sequence of numbers.
     */
    public static Random random = new Random(0);
    // bit set of the keys currently held down
    public static int keyState;

    /**
     * Clears every held-key bit at once, including keys that are still physically down; those keys
     * set their bit again only on their next press.
     */
    public static void resetKeyState() {
        keyState = 0;
    }

    /**
     * Key code -11 is handled exactly like -7. While a splash is showing, the raw code goes to it
     * and keyState is left unchanged.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            keyCode = -7;
        }
        if (splash != null) {
            splash.handleKey(keyCode);
        } else {
            int gameAction = 0;
            int keyIndex = -1;
            try {
                // getGameAction may throw for a code the platform does not recognise; gameAction
                // then stays 0 and only the explicit code tests can match.
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
            }

            // Each key sets bit keyIndex in keyState, so consumeKey(keyIndex) tests that key.
            // Explicit codes are checked before game actions, and digits after them, so a digit
            // that maps to a game action sets only the action bit.
            if (keyCode == -6) {
                keyState |= 32;
                keyIndex = 5;
            } else if (keyCode == -7) {
                keyState |= 64;
                keyIndex = 6;
            } else if (keyCode == KEY_POUND) {
                keyState |= 128;
                keyIndex = 7;
            } else if (keyCode == KEY_STAR) {
                keyState |= 256;
                keyIndex = 8;
            } else if (keyCode == -8) {
                keyState |= 65536;
                keyIndex = 16;
            } else if (gameAction == UP) {
                keyState |= 1;
                keyIndex = 0;
            } else if (gameAction == DOWN) {
                keyState |= 2;
                keyIndex = 1;
            } else if (gameAction == LEFT) {
                keyState |= 4;
                keyIndex = 2;
            } else if (gameAction == RIGHT) {
                keyState |= 8;
                keyIndex = 3;
            } else if (gameAction == FIRE) {
                keyState |= 16;
                keyIndex = 4;
            } else if (keyCode == KEY_NUM1) {
                keyState |= 512;
                keyIndex = 9;
            } else if (keyCode == KEY_NUM2) {
                keyState |= 1024;
                keyIndex = 10;
            } else if (keyCode == KEY_NUM3) {
                keyState |= 2048;
                keyIndex = 11;
            } else if (keyCode == KEY_NUM4) {
                keyState |= 4096;
                keyIndex = 12;
            } else if (keyCode == KEY_NUM7) {
                keyState |= 8192;
                keyIndex = 13;
            } else if (keyCode == KEY_NUM9) {
                keyState |= 16384;
                keyIndex = 14;
            } else if (keyCode == KEY_NUM0) {
                keyState |= 32768;
                keyIndex = 15;
            }
            // Called for every key, including unrecognised ones, which arrive with keyIndex -1.
            GameLoop.handleKey(keyIndex);
        }
    }

    /**
     * Each branch clears its key's bit by ANDing with its complement, for example -33 == ~32 for
     * key -6. Releases that happen while a splash is showing are ignored, so a bit set before the
     * splash appeared stays set.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -11) {
            keyCode = -7;
        }
        if (splash == null) {
            // As in keyPressed, a code the platform rejects gets no game action.
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (keyCode == -6) {
                keyState &= -33;
            } else if (keyCode == -7) {
                keyState &= -65;
            } else if (keyCode == KEY_POUND) {
                keyState &= -129;
            } else if (keyCode == KEY_STAR) {
                keyState &= -257;
            } else if (keyCode == -8) {
                keyState &= -65537;
            } else if (gameAction == UP) {
                keyState &= -2;
            } else if (gameAction == DOWN) {
                keyState &= -3;
            } else if (gameAction == LEFT) {
                keyState &= -5;
            } else if (gameAction == RIGHT) {
                keyState &= -9;
            } else if (gameAction == FIRE) {
                keyState &= -17;
            } else if (keyCode == KEY_NUM1) {
                keyState &= -513;
            } else if (keyCode == KEY_NUM2) {
                keyState &= -1025;
            } else if (keyCode == KEY_NUM3) {
                keyState &= -2049;
            } else if (keyCode == KEY_NUM4) {
                keyState &= -4097;
            } else if (keyCode == KEY_NUM7) {
                keyState &= -8193;
            } else if (keyCode == KEY_NUM9) {
                keyState &= -16385;
            } else if (keyCode == KEY_NUM0) {
                keyState &= -32769;
            }
        }
    }

    /**
     * Reports whether bit 'bit' is set. When consume is true, it also clears that bit with an XOR,
     * which is safe only because the bit was just seen to be set. Example: FIRE is bit 4 (mask
     * 16); consumeKey(4, true) returns true once and then false until FIRE is pressed again.
     */
    public static boolean consumeKey(byte bit, boolean consume) {
        boolean pressed;
        if ((keyState & 1 << bit) != 0) {
            if (consume) {
                keyState ^= 1 << bit;
            }
            pressed = true;
        } else {
            pressed = false;
        }
        return pressed;
    }

    /**
     * When the canvas is hidden in state 102 or 106, the game is sent to state 106; in any other
     * state it asks GameLoop to pause.
     */
    public final void hideNotify() {
        if (GameLoop.state != 102 && GameLoop.state != 106) {
            GameLoop.requestPause();
        } else {
            GameLoop.requestState(106);
        }
    }

    public final void showNotify() {
        GameLoop.requestBack();
    }

    /**
     * Vibrates for 200 ms, and only when both the sound flag and the vibrate flag are on. Failures
     * from the display are swallowed.
     */
    public static void vibrate() {
        try {
            if (soundEnabled && vibrateEnabled) {
                GameLoop.display.vibrate(200);
            }
        } catch (Exception e) {
        }
    }
}
