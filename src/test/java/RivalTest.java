import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rival riders, played with the keys through the running MIDlet: a race against three riders, and
 * the photo and duel events, which the test places on the first career track (the briefing then
 * starts them as from their marker).
 */
public class RivalTest {

  @Test
  public void raceAgainstThreeRidersRunsFromTheCountdownToTheResultAndKeepsThePlace() throws Exception {
    RideTest.mainMenu();
    GameDriver.press(GameDriver.FIRE);
    RideTest.menu(4);
    GameDriver.press(GameDriver.DOWN, 2);
    GameDriver.press(GameDriver.FIRE);
    RideTest.menu(7);
    GameDriver.confirmTrackAndStart();
    GameDriver.waitState(101);
    int start = RaceGame.cars[3].distance;
    Thread.sleep(1000);
    assertEquals(101, GameLoop.state);
    assertEquals(start, RaceGame.cars[3].distance); // held on the line by the countdown
    GameDriver.waitState(102);
    GameDriver.waitFor("the rivals riding", 5000, () -> RaceGame.cars[3].distance > start + 8192);
    assertEquals(3, RaceGame.cars[0].rank);

    RideTest.rideToTheEnd(119);
    int place = RaceGame.cars[0].rank + 1;
    assertTrue(place < 4); // the riders ahead at the start were overtaken
    assertEquals(place, RaceGame.stageStars[RaceGame.stageIndex]);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(7);
  }

  /** Places an event {type, reward, seconds, start, goal} on the track and starts it from the briefing. */
  static void startEvent(int[] event) throws Exception {
    RaceGame.trackLayouts[RaceGame.stageIndex][0] = event;
    RaceGame.selectedTrack = 0;
    RaceGame.inEventZone = true;
    GameLoop.requestState(103);
    GameDriver.waitState(103);
    Thread.sleep(500);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);
    assertEquals(event[0], RaceGame.eventType);
  }

  static void won() throws Exception {
    GameDriver.waitState(105);
    Thread.sleep(900);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);
  }

  @Test
  public void duelAndPhotoEventsAreWon() throws Exception {
    RideTest.startRide(0);
    startEvent(new int[] {10, 3, 50, 40, 300});
    Racer rival = RaceGame.cars[1];
    while (GameLoop.state == 102 && RaceGame.rivalHealth > 0) {
      RideTest.steerTo(new int[] {rival.x, RaceGame.cars[0].distance + 100});
      GameDriver.press(GameDriver.FIRE);
      assertTrue(RaceGame.eventTimer > 0);
    }
    assertTrue(RaceGame.rivalHealth <= 0);
    assertEquals(6, rival.state); // the last balloon knocks the rival off
    won();

    // the photo event snaps the rival in frame while the rider just rides; it is won when time is up
    startEvent(new int[] {9, 3, 8, 170, 2});
    GameDriver.waitFor("a snap", 20000, () -> RaceGame.eventCountE > 0 || GameLoop.state != 102);
    assertEquals(13, RaceGame.cars[0].state);
    won();
  }
}
