import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the Amped MIDlet headless in MicroEmulator on a 640x360 device and answers the intro's
 * sound prompt the way a player does, through the canvas's key handler.
 */
public class StartUpTest {

  static void waitFor(String what, long ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!done.call()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(10);
    }
  }

  @Test
  public void soundPromptSetsMusicAndLoopEntersStateZero() throws Exception {
    org.microemu.app.Headless.main(new String[] {"--resizableDevice", "640", "360", "--appclassloader", "system", "Amped"});
    waitFor("the sound prompt", 20000, () -> IntroScreen.introActive);
    assertFalse(MusicManager.enabled);

    GameCanvas.instance.keyPressed(-6);
    assertTrue(MusicManager.enabled);

    waitFor("the game loop", 20000, () -> GameCanvas.currentScreen == null && !GameLoop.needsReload);
    assertEquals(0, GameLoop.state);
    assertFalse(GameCanvas.unsupportedOrientation);
  }
}
