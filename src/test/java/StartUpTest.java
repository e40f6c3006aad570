import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro's sound prompt sets the music flag, then the game loop takes over in state 0. */
public class StartUpTest {

  @Test
  public void soundPromptSetsMusicAndLoopEntersStateZero() throws Exception {
    assertFalse(MusicManager.enabled);
    GameDriver.start(GameDriver.LEFT_SOFT);
    assertTrue(MusicManager.enabled);

    GameDriver.waitFor("the game loop", 20000, () -> GameCanvas.currentScreen == null && !GameLoop.needsReload);
    assertEquals(0, GameLoop.state);
    assertFalse(GameCanvas.unsupportedOrientation);
  }
}
