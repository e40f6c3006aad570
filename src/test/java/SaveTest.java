/*
 * Saves each of SaveManager's four slots, zeroes the fields the slot holds, then loads it back and
 * checks that load returns true and restores every value. Judging by the store names the tests
 * open or delete, slot 0 reads AMP_C, slot 2 AMP_S and slot 3 AMP_R. All tests share one running
 * MIDlet and the game's static fields. The last test relies on a load that returns false leaving
 * the fields as they were.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each record store keeps its part of the game: saved, the game's fields set back, loaded again.
 * The MIDlet runs in MicroEmulator with its in-memory record stores.
 */
public class SaveTest {

  @BeforeClass
  public static void startGame() throws Exception {
    // Runs the MIDlet once, so that SaveManager works with the emulator's record stores while the
    // game loop runs.
    GameDriver.toMainMenu();
  }

  @Test
  public void careerRecordKeepsProgressAndClearedEvents() {
    // Nonzero, distinct values, so that a load which read back nothing, or read a neighbouring
    // field, fails an assertion.
    RaceGame.worldBonusLevel = 2;
    RaceGame.upgradeLevel = 3;
    GameScreen.outfitCount = 4;
    RaceGame.stageBest[1] = 1234;
    RaceGame.challengeBest[2][1] = 777;
    RaceGame.stageCleared[0][1] = true;
    RaceGame.bestScores[0][1] = 900;
    RaceGame.stageUnlocked[2] = 1;
    SaveManager.save(0);

    // Zeroed so that the assertions below pass only if load wrote the values back.
    RaceGame.worldBonusLevel = RaceGame.upgradeLevel = GameScreen.outfitCount = 0;
    RaceGame.stageBest[1] = RaceGame.challengeBest[2][1] = RaceGame.bestScores[0][1] = 0;
    RaceGame.stageCleared[0][1] = false;
    RaceGame.stageUnlocked[2] = 0;
    assertTrue(SaveManager.load(0));

    assertEquals(2, RaceGame.worldBonusLevel);
    assertEquals(3, RaceGame.upgradeLevel);
    assertEquals(4, GameScreen.outfitCount);
    assertEquals(1234, RaceGame.stageBest[1]);
    assertEquals(777, RaceGame.challengeBest[2][1]);
    assertTrue(RaceGame.stageCleared[0][1]);
    assertEquals(900, RaceGame.bestScores[0][1]);
    assertEquals(1, RaceGame.stageUnlocked[2]);
  }

  @Test
  public void profileRecordFindsTheRiderAgain() throws Exception {
    // the running loop counts the play time, 30 a second; paused, it leaves it alone
    int played = GameScreen.playTicks;
    // At least 10 counted ticks show the loop is live; pausing afterwards keeps the 3600 set below
    // from growing between save and load.
    GameDriver.waitFor("the play time", 5000, () -> GameScreen.playTicks >= played + 10);
    GameDriver.pauseAndIdle();

    GameScreen.selectedRider = 2;
    GameScreen.playerName = GameScreen.playerNames[2];
    GameScreen.selectedOutfit = 1;
    GameScreen.playTicks = 3600;
    GameScreen.longestCombo = 14;
    GameScreen.unlocked[1] = true;
    RaceGame.attributeLevels[3] = 2;
    SaveManager.save(1);

    GameScreen.selectedRider = GameScreen.selectedOutfit = GameScreen.playTicks = GameScreen.longestCombo = 0;
    GameScreen.playerName = GameScreen.playerNames[0];
    // playerLetter and profileSaved are cleared too, so the checks below see only what load sets.
    GameScreen.playerLetter = "";
    GameScreen.unlocked[1] = false;
    RaceGame.attributeLevels[3] = 0;
    GameScreen.profileSaved = false;
    assertTrue(SaveManager.load(1));

    // assertSame requires the very string from playerNames, not an equal copy.
    assertSame(GameScreen.playerNames[2], GameScreen.playerName);
    assertEquals(2, GameScreen.selectedRider);
    assertEquals(1, GameScreen.selectedOutfit);
    assertEquals(3600, GameScreen.playTicks);
    assertEquals(14, GameScreen.longestCombo);
    assertTrue(GameScreen.unlocked[1]);
    assertEquals(2, RaceGame.attributeLevels[3]);
    assertTrue("a profile exists", GameScreen.profileSaved);
  }

  @Test
  public void settingsRecordKeepsVibrationAndLanguage() throws Exception {
    GameCanvas.vibrationEnabled = false;
    GameScreen.selectedLanguage = 0;
    SaveManager.save(2);
    // a save replaces the store's record and does not add one
    SaveManager.save(2);
    // Opened with create false, so it throws if save never made the store.
    RecordStore store = RecordStore.openRecordStore("AMP_S", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    GameCanvas.vibrationEnabled = true;
    // Set to -1, so a 0 after the load can only come from the store.
    GameScreen.selectedLanguage = -1;
    assertTrue(SaveManager.load(2));
    assertFalse(GameCanvas.vibrationEnabled);
    assertEquals(0, GameScreen.selectedLanguage);
  }

  @Test
  public void recordsKeepTheBestRacePlaces() {
    RaceGame.stageStars[4] = 1;
    SaveManager.save(3);
    RaceGame.stageStars[4] = 0;
    assertTrue(SaveManager.load(3));
    assertEquals(1, RaceGame.stageStars[4]);
  }

  @Test
  public void missingOrEmptyStoreLeavesTheDefaults() throws Exception {
    // The store may already be missing; the exception is ignored and load must then return false
    // and keep 55.
    try { RecordStore.deleteRecordStore("AMP_C"); } catch (Exception e) { }
    RaceGame.stageBest[0] = 55;
    assertFalse(SaveManager.load(0));
    assertEquals(55, RaceGame.stageBest[0]);

    // a store left empty, as a write that ran out of space leaves it
    try { RecordStore.deleteRecordStore("AMP_R"); } catch (Exception e) { }
    // Creating and closing the store leaves it with no records.
    RecordStore.openRecordStore("AMP_R", true).closeRecordStore();
    // The copy keeps the old values to compare, since load could write into the same array.
    byte[] before = (byte[]) RaceGame.stageStars.clone();
    assertFalse(SaveManager.load(3));
    assertArrayEquals(before, RaceGame.stageStars);
  }
}
