import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * From the map a player reaches the race on the first track; then each stage's track file loads
 * through RaceGame.loadSegments into its course: segments end to end, slopes and curves, objects on
 * ring positions in order before the finish segment, and every event starting before it. A frame
 * of the race steps and draws the particle pool.
 */
public class TrackTest {

  @Test
  public void mapLeadsToTheRaceAndEveryTrackLoads() throws Exception {
    GameDriver.toMainMenu();
    leave(3, GameDriver.FIRE);
    GameDriver.waitState(4);
    for (int i = 0; i < 15 && SelectionMenu.selectedRow == 0; i++) {
      Thread.sleep(920);
      GameDriver.press(GameDriver.DOWN);
    }
    leave(4, GameDriver.FIRE);
    // score attack map: world 1, its first track, yes
    GameDriver.waitState(6);
    leave(6, GameDriver.FIRE);
    GameDriver.waitState(117);
    GameDriver.waitFor("the loading", 20000, () -> Renderer.loadedCount == Renderer.loadTotal);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);
    assertEquals(280 * 8192, RaceGame.trackLength);

    GameDriver.pauseAndIdle();
    // a frame of the race steps the particle pool and draws it over the scene
    Renderer.addParticle(100, 200, (byte) 10, (byte) 0, (byte) 0, (byte) 0, (byte) 4, (byte) 4,
        (byte) 1, (byte) 1, (byte) 12, 0x00FF00, (byte) 1);
    Image frame = Image.createImage(640, 360);
    Renderer.beginFrame(frame.getGraphics());
    GameLoop.paint(frame.getGraphics());
    int[] rgb = new int[2];
    frame.getRGB(rgb, 0, 1, 101, 201, 1, 1);
    frame.getRGB(rgb, 1, 1, 111, 201, 1, 1);
    assertTrue((rgb[0] & 0xFFFFFF) != 0x00FF00 && (rgb[1] & 0xFFFFFF) == 0x00FF00);

    Method load = RaceGame.class.getDeclaredMethod("loadSegments", int.class);
    load.setAccessible(true);
    int[] segments = {14, 14, 14, 14, 14, 16};
    int[] rings = {280, 290, 290, 300, 300, 354};
    for (int stage = 0; stage < 6; stage++) {
      load.invoke(null, stage);
      assertEquals(segments[stage], RaceGame.segmentCount);
      int length = 0;
      boolean curved = false;
      boolean sloped = false;
      for (int s = 0; s < RaceGame.segmentCount; s++) {
        assertEquals(length, RaceGame.segmentStart[s]);
        length += RaceGame.segmentLength[s];
        curved |= RaceGame.segmentCurve[s] != 0;
        sloped |= RaceGame.segmentMaxClimb[s] > 0;
      }
      assertEquals(rings[stage] * 8192, length);
      assertTrue(curved && sloped);
      int finish = RaceGame.segmentStart[RaceGame.segmentCount - 1];
      int last = 8192;
      for (int[] object : RaceGame.objectTable) {
        assertTrue("stage " + stage + " object at " + object[2],
            object[2] >= last && object[2] % 8192 == 0 && object[2] < finish);
        last = object[2];
      }
      for (int[] event : RaceGame.trackLayouts[stage]) {
        assertTrue(event[3] < finish);
      }
    }
  }

  /** Presses the key every second until the screen has left the state (screens ignore keys while they slide in). */
  static void leave(int state, int key) throws Exception {
    for (int i = 0; i < 15 && GameLoop.state == state; i++) {
      Thread.sleep(920);
      GameDriver.press(key);
    }
  }
}
