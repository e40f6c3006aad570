import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu and the screens under it, as a player reaches them with the keys. The game starts
 * with music off; every test starts and ends on the main menu.
 */
public class MenuTest {

  static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
      FIRE = GameDriver.FIRE, LS = GameDriver.LEFT_SOFT, RS = GameDriver.RIGHT_SOFT;

  @BeforeClass
  public static void startGame() throws Exception {
    GameDriver.toMainMenu();
  }

  /** Picks item `item` of a list of `count`, going round the shorter way, and waits for its screen. */
  static void pick(int item, int count, int state) throws Exception {
    if (item <= count / 2) GameDriver.press(DOWN, item);
    else GameDriver.press(UP, count - item);
    GameDriver.press(FIRE);
    GameDriver.waitState(state);
  }

  static void open(int item, int state) throws Exception {
    pick(item, 7, state);
  }

  static void back(int state) throws Exception {
    GameDriver.press(RS);
    GameDriver.waitState(state);
  }

  @Test
  public void startUpReadsTheTrackLayoutsAndEndsOnTheMainMenu() {
    // The logo ran its two steps and handed over to the main menu through state 99.
    assertEquals(4, GameScreen.splashIndex);
    assertEquals(3, GameScreen.returnScreen);
    // events.txt, track 0: goal 5000; "#A $b 40 40 1500" is a score event with a new move as reward.
    assertEquals(5000, RaceGame.stageGoals[0]);
    assertEquals(2, RaceGame.trackLayouts[0].length);
    assertArrayEquals(new int[] {0, 1, 40, 40 * 8192, 1500}, RaceGame.trackLayouts[0][0]);
    assertEquals(6, RaceGame.stageCleared.length);
    assertFalse("no career saved yet", GameScreen.careerSaved);
  }

  @Test
  public void mainMenuItemsOpenTheirScreensAndRightSoftKeyAsksToExit() throws Exception {
    // releasing the clear key (-8) clears its bit, as any key's release does
    GameDriver.press(-8);
    assertEquals(0, GameCanvas.keyState & 65536);
    // Item 3 is the portal, which stays on the menu (ExitTest).
    int[] screens = {4, 8, 14, -1, 9, 10, 11};
    for (int i = 0; i < screens.length; i++) {
      if (screens[i] < 0) continue;
      open(i, screens[i]);
      back(3);
    }
    back(12);
    GameDriver.press(LS);
    GameDriver.waitState(3);
  }

  @Test
  public void optionsSwitchMusicAndVibration() throws Exception {
    open(4, 9);
    GameDriver.press(RIGHT);
    // Music comes on ten ticks later, with the menu track Intro.mid.
    GameDriver.waitFor("the menu music", 5000, () -> MusicManager.enabled && MusicManager.currentTrack == 0);
    GameDriver.press(DOWN);
    GameDriver.press(RIGHT);
    assertFalse(GameCanvas.vibrationEnabled);
    GameDriver.press(LEFT);
    assertTrue(GameCanvas.vibrationEnabled);
    GameDriver.press(DOWN);
    GameDriver.press(LEFT);
    assertFalse(MusicManager.enabled);
    back(3);
  }

  @Test
  public void recordsListsScrollAndGoBack() throws Exception {
    open(1, 8);
    // Statistics, moves, rider skills, achievements; one step down scrolls the longer two.
    int[] screens = {16, 19, 17, 18};
    int[] scrolled = {1, 1, 0, 0};
    for (int i = 0; i < screens.length; i++) {
      pick(i, 4, screens[i]);
      assertTrue("no more rows than entries", GameScreen.visibleItems <= GameScreen.listCount);
      GameDriver.press(DOWN);
      assertEquals(scrolled[i], GameScreen.listFirstRow);
      back(8);
    }
    back(3);
  }

  @Test
  public void helpPagesTurnBothWaysAndGoBackToTheTopics() throws Exception {
    open(5, 10);
    pick(1, 4, 34);
    // the left soft key's "next" icon shows in the lower left corner, as "back" does in the right one
    final Image frame = Image.createImage(640, 360);
    GameDriver.paintFrames(1, g -> GameCanvas.instance.paint(frame.getGraphics()));
    int[] corners = new int[2];
    frame.getRGB(corners, 0, 1, 24, 343, 1, 1);
    frame.getRGB(corners, 1, 1, 615, 343, 1, 1);
    assertEquals(corners[1], corners[0]);
    GameDriver.press(RIGHT, 10);
    assertEquals("stops on the last page", 9, GameScreen.helpPageIndex);
    GameDriver.press(LEFT);
    assertEquals(8, GameScreen.helpPageIndex);
    // the text pages' 12-step direction code unlocks everything, and the keys go on working after it
    for (int i = 0; i < 12; i++) GameDriver.press(new int[] {UP, DOWN, LEFT, RIGHT}[i % 4]);
    assertTrue(GameScreen.codeArmed);
    GameDriver.press(UP);
    back(10);
    back(3);
  }

  @Test
  public void aboutShowsItsOnePage() throws Exception {
    open(6, 11);
    assertEquals(6, GameScreen.pageLineCount);
    assertEquals(0, GameCanvas.leftSpriteIndex);
    back(3);
  }
}
