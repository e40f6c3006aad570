import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rides in the first world, played with the keys through the running MIDlet. The long stretch to
 * the finish runs with the game loop paced faster (GameLoop.setTargetFps); every tick keeps the
 * same rules. The career ride scores nothing in its events, so it misses the track goal.
 */
public class RideTest {

  static Racer rider() {
    return RaceGame.cars[0];
  }

  /** Waits for a menu state and for its screen to slide in. */
  static void menu(int state) throws Exception {
    GameDriver.waitState(state);
    Thread.sleep(1000);
  }

  static void mainMenu() throws Exception {
    if (!GameDriver.started) GameDriver.toMainMenu();
    for (int i = 0; i < 8 && GameLoop.state != 3; i++) {
      GameDriver.press(GameDriver.RIGHT_SOFT);
      Thread.sleep(900);
    }
    menu(3);
  }

  /** Main menu, Play, a mode (0 career, 1 score attack), the first world and track, then ride. */
  static void startRide(int mode) throws Exception {
    mainMenu();
    GameDriver.press(GameDriver.FIRE);
    menu(4);
    GameDriver.press(GameDriver.DOWN, mode);
    GameDriver.press(GameDriver.FIRE);
    if (mode == 0) {
      GameDriver.waitFor("the profile or the map", 20000, () -> GameLoop.state == 14 || GameLoop.state == 5);
      if (GameLoop.state == 14) {
        // a first career: confirm the rider, then page through the story book
        Thread.sleep(1000);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        menu(20);
        for (int i = 0; i < 20 && GameLoop.state == 20; i++) {
          Thread.sleep(900);
          GameDriver.press(GameDriver.FIRE);
        }
      }
    }
    menu(5 + mode);
    GameDriver.confirmTrackAndStart();
    GameDriver.waitState(102);
    assertEquals(mode, RaceGame.gameMode);
  }

  /** The next object of one of the given types ahead of the rider: {x, distance}. */
  static int[] nextObject(int fromType, int toType) {
    for (int i = 0; i < RaceGame.objectTable.length; i++) {
      int[] object = RaceGame.objectTable[i];
      int at = RaceGame.trackLength + object[2];
      if (object[0] >= fromType && object[0] <= toType && at > rider().distance + 16384) {
        return new int[] {object[3] * 640 / 100 - 320, at};
      }
    }
    throw new AssertionError("no object ahead");
  }

  /** Steers with 4 and 6 to keep the rider within 16 of the object's x until it is reached. */
  static void steerTo(int[] object) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (rider().distance < object[1] && rider().state != 6 && System.currentTimeMillis() < end) {
      int off = rider().x - object[0];
      if (Math.abs(off) > 16) {
        int key = off > 0 ? GameDriver.LEFT : GameDriver.RIGHT;
        GameCanvas.instance.keyPressed(key);
        Thread.sleep(Math.abs(off) > 80 ? 60 : 20);
        GameCanvas.instance.keyReleased(key);
      }
      Thread.sleep(40);
    }
  }

  static void rideToTheEnd(int state) throws Exception {
    GameLoop.setTargetFps(1000);
    try {
      GameDriver.waitFor("the finish", 50000, 
          () -> GameLoop.state == state && GameLoop.targetState == state && GameLoop.frameCount > 2);
    } finally {
      GameLoop.setTargetFps(30);
    }
    // the loop may wait out a frame slot or two before it runs at 30 again; a key press meanwhile is lost
    final int frames = GameLoop.activeFrames;
    GameDriver.waitFor("frames at 30 a second", 2000, () -> GameLoop.activeFrames > frames + 2);
  }

  @Test
  public void scoreAttackRideWithJumpTrickAndCrashEndsOnTheResult() throws Exception {
    startRide(1);
    int[] best = RaceGame.challengeBest[RaceGame.stageIndex / 2];
    int previousBest = best[RaceGame.stageIndex % 2];

    GameCanvas.instance.keyPressed(GameDriver.LEFT);
    Thread.sleep(400);
    GameCanvas.instance.keyReleased(GameDriver.LEFT);
    assertTrue("steered left", rider().x < -40);

    int[] ramp = nextObject(1, 6);
    steerTo(ramp);
    GameDriver.waitFor("the ramp jump", 20000, () -> rider().state == 1 && rider().verticalSpeed < 0);
    GameDriver.press(GameDriver.FIRE); // Can Can
    GameDriver.waitFor("the trick", 5000, () -> RaceGame.comboCount > 0);
    GameDriver.waitFor("the landing", 5000, () -> !rider().airborne);
    assertEquals(0, rider().state);
    GameDriver.waitFor("the combo banked", 5000, () -> RaceGame.score > 0);
    assertEquals(RaceGame.trickPoints[0], RaceGame.score);

    int[] obstacle = nextObject(0, 0);
    steerTo(obstacle);
    GameDriver.waitFor("the crash", 20000, () -> rider().state == 6);
    GameDriver.waitFor("the recovery", 5000, () -> rider().state == 0 && rider().speed > 0);
    assertEquals(RaceGame.trickPoints[0], RaceGame.score);

    rideToTheEnd(116);
    assertEquals(0, rider().speed);
    assertEquals(previousBest, RaceGame.previousBest);
    assertEquals(Math.max(previousBest, RaceGame.score), best[RaceGame.stageIndex % 2]);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(6);
  }

  @Test
  public void careerRideReachesItsResultAndTheRetryMenu() throws Exception {
    startRide(0);
    // with some points below the goal, the progress meter's bands draw from the first frames after
    // the pause menu closes
    RaceGame.stageScore = RaceGame.stageGoals[RaceGame.stageIndex] / 2;
    GameDriver.press(GameDriver.RIGHT_SOFT);
    GameDriver.waitState(106);
    select(RaceGame.resumeIndex);
    GameDriver.press(GameDriver.FIRE);
    final int[] thrown = {0};
    GameDriver.paintFrames(30, g -> {
      try {
        Renderer.beginFrame(g);
        GameLoop.paint(g);
      } catch (RuntimeException e) {
        thrown[0]++;
      }
    });
    assertEquals(102, GameLoop.state);
    assertEquals(0, thrown[0]);
    RaceGame.stageScore = 0;
    // each marker's briefing starts its event; a failed event is not retried and the ride goes on
    GameLoop.setTargetFps(1000);
    try {
      while (GameLoop.state != 115) {
        GameDriver.waitFor("an event screen or the finish", 50000, () -> GameLoop.targetState == GameLoop.state
            && (GameLoop.state == 103 || GameLoop.state == 104 || GameLoop.state == 105 || GameLoop.state == 112 || GameLoop.state == 115));
        int state = GameLoop.state;
        GameDriver.waitState(state);
        if (state != 115) {
          for (int i = 0; i < 5 && GameLoop.state == state; i++) {
            Thread.sleep(300);
            if (state == 104 && RaceGame.confirmYes) GameDriver.press(GameDriver.LEFT);
            GameDriver.press(GameDriver.FIRE);
          }
        }
      }
    } finally {
      GameLoop.setTargetFps(30);
    }
    GameDriver.waitState(115);
    assertTrue(RaceGame.stageScore < RaceGame.stageGoals[RaceGame.stageIndex]);
    Thread.sleep(900);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(118);
    Thread.sleep(900);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE); // back to the map
    GameDriver.waitState(5);
  }

  static void select(int index) throws Exception {
    while (SelectionMenu.selectedRow != index) GameDriver.press(GameDriver.DOWN);
  }

  @Test
  public void pauseMenuDuringARide() throws Exception {
    startRide(1);
    GameDriver.press(GameDriver.RIGHT_SOFT);
    GameDriver.waitState(106);

    select(RaceGame.helpIndex);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(113);
    GameDriver.press(GameDriver.RIGHT_SOFT);
    GameDriver.waitState(106);

    boolean music = MusicManager.enabled;
    select(RaceGame.soundIndex);
    GameDriver.press(GameDriver.FIRE);
    assertNotEquals(music, MusicManager.enabled);
    boolean vibration = GameCanvas.vibrationEnabled;
    select(RaceGame.vibrationIndex);
    GameDriver.press(GameDriver.FIRE);
    assertNotEquals(vibration, GameCanvas.vibrationEnabled);

    select(RaceGame.resumeIndex);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(102);
    int distance = rider().distance;
    Thread.sleep(300);
    assertTrue("riding again", rider().distance > distance);

    GameCanvas.instance.hideNotify();
    GameDriver.waitState(106);
    select(RaceGame.quitIndex);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(107);
    GameDriver.press(GameDriver.LEFT);
    assertTrue(GameScreen.dialogChoice);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitState(3);
  }
}
