import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The portal item and the way out. MicroEmulator answers platformRequest with an info message
 * and opens nothing, so the portal URL is read from that message.
 */
public class ExitTest {

  @Test
  public void portalItemAndExitHandOverTheUrlThenTheMidletIsDestroyed() throws Exception {
    final Vector<String> requests = new Vector<String>();
    Message.addListener((level, title, text, t) -> { if (text.endsWith(GameLoop.portalUrl)) requests.add(text); });
    GameDriver.toMainMenu();

    // "More Games" hands the URL over and stays on the menu.
    GameDriver.press(GameDriver.DOWN, 3);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitFor("the portal request", 5000, () -> requests.size() == 1);
    assertEquals(3, GameLoop.state);

    // Exit question: the left soft key goes back, the right one to last.png, whose left soft key
    // visits the portal and quits.
    GameDriver.press(GameDriver.RIGHT_SOFT);
    GameDriver.waitState(12);
    GameDriver.press(GameDriver.LEFT_SOFT);
    GameDriver.waitState(3);
    GameDriver.press(GameDriver.RIGHT_SOFT);
    GameDriver.waitState(12);
    GameDriver.press(GameDriver.RIGHT_SOFT);
    GameDriver.waitState(13);
    GameDriver.press(GameDriver.LEFT_SOFT);
    Amped.gameThread.join(5000);
    assertFalse(Amped.gameThread.isAlive());
    assertNull(Amped.game);
    GameDriver.waitFor("the second portal request", 5000, () -> requests.size() == 2);
    assertNotSame("the launcher took over", Amped.instance, MIDletBridge.getCurrentMIDlet());
  }
}
