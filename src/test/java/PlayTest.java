/*
 * Drives one running game with GameDriver key presses and checks the static fields of RaceGame,
 * GameScreen and GameLoop after each step. press pairs a key with a wait for GameLoop's state
 * number, and playMode builds on it to reach a mode from the main menu. No test resets the game,
 * so each one relies on the screen and values the earlier ones left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the play menu to the start of a race, in the order a new player goes: the play modes, a
 * first career through the rider profile and the intro story, the maps, and the race confirm.
 * Each test goes on from where the one before it ends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

  /**
   * RS steps back a screen throughout; for example, from a mode's map it returns to state 3, the
   * main menu that playMode starts from.
   */
  static final int DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
      FIRE = GameDriver.FIRE, RS = GameDriver.RIGHT_SOFT;

  @BeforeClass
  public static void startGame() throws Exception {
    GameDriver.toMainMenu();
  }

  /**
   * Used only where the key should change the state; waiting keeps the next key from reaching the
   * screen before.
   */
  static void press(int key, int state) throws Exception {
    GameDriver.press(key);
    GameDriver.waitState(state);
  }

  /** From the main menu, picks play-mode item `item` and waits for its map or screen. */
  static void playMode(int item, int state) throws Exception {
    press(FIRE, 4);
    // Item 0 leaves the first entry selected, which is the career.
    GameDriver.press(DOWN, item);
    press(FIRE, state);
  }

  @Test
  public void a_playModesLeadToTheirMapsAndAFirstCareerToTheRiderProfile() throws Exception {
    playMode(1, 6);
    assertEquals(1, RaceGame.gameMode);
    press(RS, 3);
    playMode(2, 7);
    assertEquals(2, RaceGame.gameMode);
    press(RS, 3);
    // With no profile yet, the career opens state 14, the rider profile that test b goes on from.
    playMode(0, 14);
  }

  @Test
  public void b_riderProfileChoosesRiderAndOutfitThenStartsTheStory() throws Exception {
    GameDriver.press(RIGHT);
    assertEquals(1, GameScreen.selectedRider);
    assertEquals(GameScreen.playerNames[1], GameScreen.playerName);
    // DOWN moves from the rider row to the outfit row; a second RIGHT wraps the outfit from 1 back
    // to 0.
    GameDriver.press(DOWN);
    GameDriver.press(RIGHT);
    assertEquals(1, GameScreen.selectedOutfit);
    GameDriver.press(RIGHT);
    assertEquals("two outfits to begin with", 0, GameScreen.selectedOutfit);
    GameDriver.press(DOWN);
    press(FIRE, 20);
    assertTrue("profile saved", GameScreen.profileSaved);
  }

  @Test
  public void c_storyBookTurnsItsPagesThenOpensTheCareerMap() throws Exception {
    assertEquals(0, GameScreen.bookIndex);
    for (int page = 1; page < 6; page++) {
      GameDriver.press(FIRE);
      assertEquals(page, GameScreen.pageIndexInBook);
    }
    // Five presses turned pages 1 to 5; one more leaves the book for state 5, the career map test
    // d starts on.
    press(FIRE, 5);
  }

  @Test
  public void d_scoreAttackAndRaceMapsShowTheirOwnBests() throws Exception {
    // Seeded before the maps open, so the messages below show these values and not earlier ones.
    RaceGame.challengeBest[0][1] = 4321;
    RaceGame.stageStars[1] = 2;
    press(RS, 3);
    playMode(1, 6);
    GameDriver.press(FIRE);
    GameDriver.press(RIGHT);
    assertEquals(GameLoop.texts[224] + 4321, GameScreen.message);
    // This leaves the track choice without a state change; the RS after it returns to the main
    // menu.
    GameDriver.press(RS);
    press(RS, 3);
    playMode(2, 7);
    GameDriver.press(FIRE);
    GameDriver.press(RIGHT);
    assertEquals(GameLoop.texts[228] + 2, GameScreen.message);
    // FIRE moves to phase 3, and RS backs out of it with the track's message still shown.
    GameDriver.press(FIRE);
    assertEquals(3, GameScreen.phase);
    GameDriver.press(RS);
    assertEquals(GameLoop.texts[228] + 2, GameScreen.message);
    // Ends in the main menu, which test e's playMode needs.
    press(RS, 7);
    press(RS, 3);
  }

  @Test
  public void e_careerMapChoosesWorldAndTrackShowsItsStatsAndConfirmsTheRace() throws Exception {
    RaceGame.worldBonusLevel = 1;
    playMode(0, 5);
    assertEquals(GameLoop.texts[222] + " 0", GameScreen.message);
    assertEquals("opens on the newest world", 1, GameScreen.selectedStage);
    GameDriver.press(RIGHT);
    assertEquals(0, GameScreen.selectedStage);
    GameDriver.press(FIRE);
    assertEquals(1, GameScreen.phase);
    GameDriver.press(RIGHT);
    assertEquals(1, GameScreen.selectedSide);
    GameDriver.press(FIRE);
    assertEquals("stats box", 2, GameScreen.phase);
    GameDriver.press(FIRE);
    assertEquals(3, GameScreen.phase);
    // LEFT answers no, and FIRE sends the map back to phase 1.
    GameDriver.press(LEFT);
    GameDriver.press(FIRE);
    assertEquals("no goes back to the tracks", 1, GameScreen.phase);
    // FIRE twice reaches the confirm again; the third press starts the race, so the answer is back
    // on yes after the earlier no.
    GameDriver.press(FIRE);
    GameDriver.press(FIRE);
    press(FIRE, 117);
    // RideTest reads stageIndex / 2 as the world and % 2 as the side, so world 0, side 1 gives 1.
    assertEquals(1, RaceGame.stageIndex);
  }
}
