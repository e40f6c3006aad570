import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rider's rules, stepped tick by tick without the MIDlet: keys are the bits GameCanvas holds,
 * one update() is one physics tick (frameSkip 1).
 */
public class RacerRulesTest {

  Racer racer;

  @Before
  public void airborneRider() {
    GameLoop.state = 102;
    GameLoop.frameSkip = 1;
    GameCanvas.keyState = 0;
    for (int ring = 0; ring < 10; ring++) {
      for (int lane = 0; lane < 4; lane++) RaceGame.ringLaneX[ring][lane] = 321;
    }
    RaceGame.trackPosition = 100000;
    RaceGame.score = 0;
    RaceGame.cars[0] = racer = new Racer();
    racer.reset(0);
    RaceGame.resetCombo(true);
    racer.speed = 500;
    // off a big ramp: about 60 ticks in the air
    racer.state = 1;
    racer.airborne = true;
    racer.verticalSpeed = -5973;
  }

  void ticks(int keys, int n) {
    GameCanvas.keyState = keys;
    for (int i = 0; i < n; i++) racer.update();
  }

  @Test
  public void tricksInOneJumpRaiseTheMultiplierAndBankOnLanding() {
    RaceGame.score = 1000;
    GameScreen.bestComboScore = 0;
    ticks(16, 1); // tap 5: Can Can
    ticks(0, 13);
    assertEquals(1, RaceGame.comboCount);
    assertEquals(10, RaceGame.comboMultiplier);
    assertEquals(RaceGame.trickPoints[0], RaceGame.scoreGain);

    ticks(8, 12); // hold 6 for half a turn: 180
    ticks(0, 1);
    assertEquals(2, RaceGame.comboCount);
    assertEquals(13, RaceGame.comboMultiplier);
    assertEquals(1000, RaceGame.score);

    while (racer.airborne) ticks(0, 1);
    assertEquals(0, racer.state);
    for (int frame = 0; frame < 30; frame++) racer.updateScreen();
    int banked = (RaceGame.trickPoints[0] + RaceGame.trickPoints[4]) * 13 / 10;
    assertEquals(1000 + banked, RaceGame.score);
    // the best combo score is the combo's own
    assertEquals(banked, GameScreen.bestComboScore);
  }

  @Test
  public void landingInTheMiddleOfATrickCrashesAndLosesTheCombo() {
    ticks(16, 1);
    ticks(0, 13);
    assertEquals(1, RaceGame.comboCount);
    racer.verticalSpeed = 3000; // coming down
    racer.height = racer.groundHeight - 40;
    ticks(16, 1); // 5 held with 2: No Hander, still going when the wheels touch
    ticks(17, 3);
    assertEquals(6, racer.state);
    assertEquals(0, RaceGame.comboCount);
    assertTrue(RaceGame.comboEnded);
    for (int frame = 0; frame < 60; frame++) racer.updateScreen();
    assertEquals(0, RaceGame.score);
  }

  /** Puts an object of the type just ahead of the rider, in the way, and rides one tick into it. */
  void rideInto(int type, int keys) {
    RaceGame.objectTable = new int[][] {{type, 0, 0, 50, 0, 0, 0, 0}};
    RaceGame.objectTypeAt[5] = 0;
    RaceGame.objectX[5] = racer.x;
    RaceGame.objectY[5] = 0;
    RaceGame.objectOwner[5] = 0;
    RaceGame.objectDone[5] = false;
    RaceGame.objectHead = 5;
    RaceGame.objectDistance[5] = racer.distance + 1;
    ticks(keys, 1);
    RaceGame.objectDistance[5] = 0;
  }

  @Test
  public void aBalanceCarriesTheComboOverRampsAndObject13GivesItBack() {
    int zero = 1 << 15;
    racer.state = 0;
    racer.airborne = false;
    racer.verticalSpeed = 0;
    RaceGame.segmentDelta = 0;
    RaceGame.selectedEvent = -1;
    RaceGame.eventType = 0;
    ticks(zero, 1); // hold 0: balance
    assertEquals(10, racer.state);
    assertEquals(1, RaceGame.comboCount);
    rideInto(1, zero);
    assertTrue(racer.airborne);
    assertEquals(1, RaceGame.comboCount);
    ticks(16, 1); // tap 5 in the air: Can Can joins the same combo
    ticks(0, 13);
    assertEquals(2, RaceGame.comboCount);

    while (racer.airborne) ticks(0, 1);
    rideInto(1, 0); // a ramp taken riding ends the combo
    assertEquals(0, RaceGame.comboCount);

    while (racer.airborne) ticks(0, 1);
    ticks(zero, 1);
    RaceGame.selectedEvent = 0; // an event's object 13, met balancing
    rideInto(13, zero);
    assertEquals(12, racer.state);
    ticks(zero, 60);
    assertEquals(10, racer.state);
  }

  @Test
  public void finishRunOutStopsAtExactlyZero() {
    racer.state = 0;
    racer.airborne = false;
    racer.speed = 613;
    RaceGame.segmentDelta = 400; // even downhill
    GameLoop.state = 114;
    for (int i = 0; i < 200 && racer.speed > 0; i++) racer.update();
    assertEquals(0, racer.speed);
    int distance = racer.distance;
    ticks(0, 10);
    assertEquals(0, racer.speed);
    assertEquals(distance, racer.distance);
  }

  @Test
  public void photoCountsOnlyWithTheRivalInFrameOnceTheCameraIsReady() {
    racer.state = 0;
    racer.airborne = false;
    RaceGame.selectedEvent = 0;
    RaceGame.eventType = 9;
    RaceGame.eventCountE = 0;
    RaceGame.popupTimer = 31;
    RaceGame.popupAlert = false; // out of frame
    ticks(0, 5);
    assertEquals(0, RaceGame.eventCountE);
    RaceGame.popupAlert = true;
    RaceGame.popupTimer = 30; // still getting ready
    ticks(0, 1);
    assertEquals(0, RaceGame.eventCountE);
    RaceGame.popupTimer = 31;
    ticks(0, 1);
    assertEquals(1, RaceGame.eventCountE);
    assertEquals(13, racer.state);
    assertEquals(0, RaceGame.popupTimer);
    ticks(0, 15);
    assertEquals(0, racer.state);
  }
}
