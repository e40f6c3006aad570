import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A career ride on the first world's second track, played with the keys: its two events start from
 * their markers, the secret item is found, and with the world's goals met the finish opens the next
 * world and its story book. The stretches between run with the loop paced faster.
 */
public class EventTest {

  static void fast(boolean on) {
    GameLoop.setTargetFps(on ? 1000 : 30);
  }

  static void toState(int state) throws Exception {
    fast(true);
    GameDriver.waitFor("state " + state + " (now " + GameLoop.state + ")", 50000,
        () -> GameLoop.state == state && GameLoop.targetState == state && GameLoop.frameCount > 2);
    fast(false);
    GameDriver.waitState(state);
    Thread.sleep(500);
  }

  @Test
  public void eventsSecretAndWorldUnlockOnTheSecondTrack() throws Exception {
    RideTest.mainMenu();
    GameDriver.press(GameDriver.FIRE);
    RideTest.menu(4);
    GameDriver.press(GameDriver.FIRE);
    // a first career: confirm the rider, then page through the story book
    RideTest.menu(14);
    GameDriver.press(GameDriver.UP);
    GameDriver.press(GameDriver.FIRE);
    RideTest.menu(20);
    for (int i = 0; i < 20 && GameLoop.state == 20; i++) {
      Thread.sleep(900);
      GameDriver.press(GameDriver.FIRE);
    }
    RideTest.menu(5);
    for (int i = 0; i < 6 && GameScreen.phase == 0; i++) {
      GameDriver.press(GameDriver.FIRE);
      Thread.sleep(900);
    }
    GameDriver.press(GameDriver.RIGHT); // the second track
    assertEquals(1, GameScreen.selectedSide);
    GameDriver.confirmTrackAndStart();
    GameDriver.waitState(102);
    assertEquals(1, RaceGame.stageIndex);
    // the first track's goal was met before; this track's goal counts as met too
    RaceGame.stageBest[0] = RaceGame.stageGoals[0];
    RaceGame.stageBest[1] = RaceGame.stageGoals[1];

    // event start: the gate run's marker (ring 50) opens its briefing, 5 starts it; a hop banked
    // before it counts once
    GameDriver.press(GameDriver.UP);
    GameDriver.waitFor("the hop banked", 5000, () -> RaceGame.stageScore > 0);
    int banked = RaceGame.stageScore;
    toState(103);
    assertEquals(banked, RaceGame.stageScore);
    assertEquals(0, RaceGame.selectedTrack);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);
    assertEquals(3, RaceGame.eventType);

    // event won: the gate reached in time; the first clear raises a rider attribute (112)
    int levels = RaceGame.attributeLevels[0] + RaceGame.attributeLevels[1] + RaceGame.attributeLevels[2] + RaceGame.attributeLevels[3];
    toState(105);
    assertTrue(RaceGame.eventCountB >= 1);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(112);
    assertEquals(levels + 1, RaceGame.attributeLevels[0] + RaceGame.attributeLevels[1] + RaceGame.attributeLevels[2] + RaceGame.attributeLevels[3]);
    assertTrue(RaceGame.stageCleared[1][0]);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);

    // event failed: the trick event (ring 150) ridden without tricks runs out of time (104);
    // 5 retries it from its start
    toState(103);
    assertEquals(1, RaceGame.selectedTrack);
    GameDriver.press(GameDriver.FIRE);
    toState(104);
    assertEquals(4, RaceGame.failReason);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);
    assertEquals(1, RaceGame.selectedEvent);
    assertTrue(RaceGame.eventTimer > 40 * 30);

    // event cancel: the pause menu's item asks (111), yes ends the event and the ride goes on
    GameDriver.press(GameDriver.RIGHT_SOFT);
    GameDriver.waitState(106);
    RideTest.select(RaceGame.restartIndex);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(111);
    GameDriver.press(GameDriver.LEFT);
    assertTrue(GameScreen.dialogChoice);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);
    assertEquals(-1, RaceGame.selectedEvent);

    // secret item: steering onto it (ring 226) shows 120 and marks the world's secret found
    int[] secret = RideTest.nextObject(15, 17);
    fast(true);
    GameDriver.waitFor("the secret ahead", 50000, () -> RideTest.rider().distance > secret[1] - 12 * 8192);
    fast(false);
    RideTest.steerTo(secret);
    GameDriver.waitState(120);
    assertEquals(1, RaceGame.stageUnlocked[0]);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);

    // world unlock: the finish of a complete world opens the next one and its story book (21)
    toState(115);
    Thread.sleep(900);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(21);
    assertEquals(1, RaceGame.worldBonusLevel);
  }
}
