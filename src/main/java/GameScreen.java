/*
 * Runs the front-end screens that live in GameLoop.state below 100: the startup splash, language
 * and music prompts, the main and sub menus, the options, the stat lists, the paged help text, the
 * player setup, the story books and the three-phase stage map. enterScreen prepares a state's
 * fields. update, handleInput and paint each branch on GameLoop.state and read the same static
 * fields, so whatever enterScreen or update sets is what paint draws next. Most screens build
 * their frame from levelShapes one shape per frame, and frameCounter > highlightDelay holds back
 * menus, decorations and input until that art is complete. Choices are written into RaceGame,
 * MusicManager, GameCanvas and SaveManager fields, and every screen change goes through
 * GameLoop.requestState. Stage selection ends by storing the race index in RaceGame.stageIndex and
 * requesting state 117.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameScreen: the menu, story and stage-select screens (states below 100): setup, update, paint and input.
public final class GameScreen {

    /**
     * Source of the random x position for each new background bubble in paintBackground.
     */
    public static Random random = new Random();
    // Set while UI is scrolling/transitioning.
    public static boolean moving;
    /**
     * On state 14 it picks the action row's target: book state 20 when false, back to 3 when true.
     * It also lets state 4 skip the setup screen. resetGame clears it.
     */
    public static boolean profileSaved;
    /**
     * Stays -1 until a row is confirmed on state 1 or 15. Both store SelectionMenu.selectedRow
     * here.
     */
    public static int selectedLanguage = -1;
    /**
     * Loaded by enterScreen on the first entry to state 13 and kept for later entries. paint
     * centres it on the screen.
     */
    public static Image lastImage;        // "last" credits image
    public static long splashStart;       // splash timing
    public static long nowMillis;
    /**
     * Starts at 2, so only splashOrder[2] on its blue fill is shown. update raises it every 2000
     * ms. At 3 paint draws nothing for this state, and past 3 update moves on to state 99, so the
     * splash lasts about 4 s.
     */
    public static int splashIndex = 2;    // index into splashOrder[]
    /**
     * Half the current logo size. Drawing at 320 minus half width and 180 minus half height
     * centres the logo on the 640 x 360 screen. The sizes are recomputed whenever splashIndex
     * advances while it is still a valid index.
     */
    public static int splashHalfWidth;
    public static int splashHalfHeight;

    // Order of the three splash logos shown on startup.
    public static final int[] splashOrder = {0, 1, 3};

    // Splash colors (white, black, blue).
    public static final int[] splashColors = {
        0xffffff, 0x000000, 0x5078ad
    };
    /**
     * 3, the count of splash entries. splashIndex below it paints a logo, and splashIndex above it
     * ends the splash.
     */
    public static final byte splashColorCount = (byte) splashColors.length;

    // Menu item text ids per screen.
    public static final short[][][] menuItems = {
        null,
        {{1}, {2}, {3}, {4}, {5}},
        {{47}, {46}},
        {{169}, {134}, {135}, {136}, {137}, {138}, {139}, {140}},
        {{132}, {133}, {168}},
        null, null, null,
        {{180}, {128}, {181}, {182}, {178}},
        {{47, 46}, {44, 45}, {143}},
        {{17}, {18}, {19}, {20}},
        null, null, null, null,
        {{1}, {2}, {3}, {4}, {5}},
        null, null, null, null,
        null, null, null,
        {{210}, {211}},
        null
    };

    // Outgoing state for each menu item (-1 = stay).
    public static final short[][] menuStates = {
        null,
        {2, 2, 2, 2, 2},
        {3, 3, 3, 3},
        {4, 8, 14, 9, 10, 11, 12, 13},
        {5, 6, 7},
        null, null, null,
        {16, 19, 17, 18, 25},
        {-1, -1, -1, -1},
        {33, 34, 35, 36},
        null, null, null, null,
        {2, 2, 2, 2, 2},
        null, null, null, null, null, null, null,
        {26, 29},
        null, null, null, null, null, null, null
    };

    // Destination state for the back key.
    public static final short[] nextScreen = {-1, -1, -1, -1, 3, -1, -1, -1, 3, 3, 3, 3, -1, -1, -1, 9, 8, 8, 8, 8,
        3, -1, -1, -1, -1, 3, 25, 25, 25, 25, 25, 25, -1, 10, 10, 10, 10};

    // Header text id per screen.
    public static final short[] titleIds = {-1, -1, 177, -1, 169, 132, 133, 168, 180, 136, 137, 138, 139, 140, 188,
        166, 180, 165, 182, 128, 132, 226, 225, -1, -1, 178, 178, 178, 178, 178, 178, 178, 178, 17, 18, 19, 20};

    // Active menu items, their target states and count, built by buildMenu for SelectionMenu.initWithItems.
    public static short[][] currentItems;
    /**
     * Parallel to currentItems: the state requested when that row is confirmed, or -1 to stay.
     * handleInput on states 2, 3 and 4 reads it by SelectionMenu.selectedRow, while states 8 and
     * 10 read menuStates directly.
     */
    public static short[] currentStates;
    /**
     * Set only by buildMenu's special cases for states 3, 8, 9 and 10. State 9 uses it to find its
     * last row.
     */
    public static byte currentItemCount;

    // Menu anchor positions per screen.
    public static final short[][] menuPositions = {
        null,
        {192, 60},
        {299, 225},
        {384, (short) ((Renderer.metrics[1] >> 1) * 5)},
        {299, 225},
        null, null, null,
        {360, 144},
        {267, 0},
        {360, 144},
        null, null, null,
        {384, (short) (138 + Renderer.metrics[0] * 2)},
        {192, 60},
        null, null, null, null, null, null, null, null, null,
        {213, 202},
        null
    };

    // Pixel height of one menu row.
    public static final int rowHeight = Renderer.metrics[0] + Renderer.metrics[1];

    // Title y and content region.
    public static final int titleY = 11 + Renderer.metrics[1] / 2;
    /**
     * Region for paged text under the header. contentTop leaves 22 px below the header row and
     * contentHeight keeps 30 px free at the bottom. With metrics 20 and 22, rowHeight is 42,
     * contentTop 75 and contentHeight 255.
     */
    public static final int contentTop = 11 + rowHeight + 22;
    public static final int contentHeight = 360 - contentTop - 30;
    /**
     * Frames since the last setLevelData, raised at the end of every update. It paces the
     * shape-by-shape build of the frame art, the header from 9, the page text from 6 and the input
     * gate in handleInput.
     */
    public static int frameCounter;
    /**
     * setLevelData sets this to the shape count of the level art (rows / 3), so menus, decorations
     * and keys wait until every shape is on screen. enterScreen first resets it to 0, and that
     * value stays for an art set that is null.
     */
    public static int highlightDelay;
    /**
     * Index into levelShapes, taken from levelLayout for the current state.
     */
    public static int levelIndex;

    /**
     * Maps each flat state 0 to 36 to a levelShapes set. For example, state 3 uses set 3 and the
     * help states 33 to 36 use set 6.
     */
    public static final byte[] levelLayout = {
        0, 1, 2, 3,  2, 4, 4, 4,  5, 2, 5, 6,  7,7,8,1,  9,9,9,9, 10,10,10,  2,10,10,10,10,10,10,10,10,10,  6,6,6,6,
    };

    /**
     * Frame art per set, three rows per shape as paintWorld reads them. Set 3 holds 9 shapes, and
     * buildMenu sizes the main menu from its rows 22 and 23, the x and y values of its eighth
     * shape. Coordinates can lie past the screen, such as -21 or 646, so shapes run off the edges.
     */
    public static final int[][][] levelShapes = {
        null,
        {
            {0,0xbb0000,1},{124,160},{314,40},{2,0,1},{204,115,371},{334,208,208},{2,0,1},{115,371,44},{208,208,104},{2,0,1},{505,371,44},{104,208,104},{2,0,1},{505,44,-32},{104,104,-7},{2,0,1},{505,627,-32},{104,7,-7},
        },
        {
            {0,0xbb44,1},{149,128},{116,128},{2,0,1},{0,0,213},{210,198,180},{2,0,1},{-20,213,213},{198,198,360},{1,0,0},{213,640},{198,163},{2,0,0},{0,640,640},{198,198,180},{2,0,1},{0,640,640},{11+rowHeight,11+rowHeight,11+rowHeight+11},{1,0,1},{0,640},{11,rowHeight},{2,0,1},{0,0,640},{11,0,11},
        },
        {
            {0,0x000000,1},{-21,80},{258,80},{2,0,1},{19,268,377},{298,360,360},{2,0,0},{448,518,550},{360,338,360},{2,0,1},{633,518,550},{338,338,360},{2,0,1},{633,518,364},{338,338,262},{2,0,1},{64,518,364},{266,338,262},{2,0,1},{64,576,364},{266,126,262},{2,0,1},{64,576,262},{266,126,39},{2,0,1},{140,627,646},{18,-21,144},
        },
        {
            {2,0,1},{560,560,640},{11,11+rowHeight,11+rowHeight},{1,0,1},{80,480},{11,rowHeight},{2,0,1},{80,80,0},{11,11+rowHeight,11},
        },
        {
            {0,0xbb44,1},{64,128},{236,128},{2,0,1},{128,320,320},{300,120,300},{2,0,1},{213,320,320},{300,360,300},{1,0,0},{320,320},{120,240},{2,0,1},{640,576,576},{11,11,11+rowHeight},{1,0,1},{320,256},{11,rowHeight},{1,0,1},{0,320},{11,rowHeight},{1,0,1},{0,160},{11+rowHeight,rowHeight>>1},{2,0,1},{160,192,160},{11+rowHeight,11+rowHeight,11+rowHeight+(rowHeight>>1)},
        },
        {
            {2,0,1},{0,0,640},{contentTop-11,contentTop,contentTop},{1,0,1},{0,640},{contentTop,contentHeight},{2,0,1},{0,0,640},{contentTop+contentHeight,contentTop+contentHeight+11,contentTop+contentHeight},{2,0,1},{0,40,0},{0,11,11+rowHeight-5},{2,0,1},{40,0,40},{11,11+rowHeight-5,11+rowHeight},{1,0,1},{40,580},{11,rowHeight},{2,0,1},{620,620,640},{11,11+rowHeight,16},{2,0,1},{620,640,640},{11+rowHeight,16,11+rowHeight+5+9},
        },
        {
            {2,0,1},{0,40,0},{0,11,11+rowHeight-5},{2,0,1},{40,0,40},{11,11+rowHeight-5,11+rowHeight},{1,0,1},{40,580},{11,rowHeight},{2,0,1},{620,620,640},{11,11+rowHeight,16},{2,0,1},{620,640,640},{11+rowHeight,16,11+rowHeight+5+9},
        },
        {
            {0,0xbb44,1},{149,128},{236,128},{2,0,1},{0,0,213},{270,288,288},{2,0,0},{0,0,213},{270,360,360},{2,0,1},{320,426,426},{315,315,360},{1,0,0},{426,214},{315,45},{1,0,1},{320,320},{81,234},{2,0,1},{320,214,320},{81,81,126},{2,0,1},{560,560,640},{11,11+rowHeight,11+rowHeight},{1,0,1},{80,480},{11,rowHeight},{2,0,1},{80,80,0},{11,11+rowHeight,11},
        },
        {
            {1,0,1},{0,106},{120,126},{2,0,1},{0,106,106},{246,318,246},{1,0,1},{106,212},{120,198},{2,0,1},{106,213,213},{120,120,102},{1,0,1},{213,427},{102,216},{2,0,1},{213,640,640},{318,327,318},{2,0,1},{0,40,0},{0,11,11+rowHeight-5},{2,0,1},{40,0,40},{11,11+rowHeight-5,11+rowHeight},{1,0,1},{40,580},{11,rowHeight},{2,0,1},{620,620,640},{11,11+rowHeight,16},{2,0,1},{620,640,640},{11+rowHeight,16,11+rowHeight+5+9},
        },
        {
            {2,0,1},{560,560,640},{11,11+rowHeight,11+rowHeight},{1,0,1},{80,480},{11,rowHeight},{2,0,1},{80,80,0},{11,11+rowHeight,11},
        },
    };

    // Paged text screens.
    public static int helpPageIndex;
    /**
     * Wrapped line count of the current help page, from Renderer.wrapLines at 580 px.
     */
    public static int helpLineCount;
    public static int helpTextY;
    /**
     * Starts at metrics[1] + 1 and drops one pixel at a time until the page fits above the bottom
     * bar.
     */
    public static int helpLineSpacing;
    /**
     * Points at one of the four helpTopic tables, chosen by state 33 to 36. Each row is one page
     * of text ids that wrapLines and drawParagraph lay out as one block.
     */
    public static short[][] helpPages;
    /**
     * Pages for state 33. A page lists several text ids set together, so one id such as 277 can
     * appear on many pages.
     */
    public static short[][] helpTopic1 = {
        {294, 277, 295, 296, 2},{297, 277, 298, 299, 300, 301, 2, 302},
    };
    public static short[][] helpTopic2 = {
        {278, 277, 279},{278, 277, 280, },{278, 277, 281, },{278, 277, 282, },{278, 277, 283, },{278, 277, 285, },{278, 277, 303, },{286, 277, 287},{286, 277, 288},{289, 277, 290},
    };
    public static short[][] helpTopic3 = {
        {274, 37, 30},{274, 32},{274, 33, 31},{274, 38, 36},{274, 39, 34},{274, 41, 35},
    };
    public static short[][] helpTopic4 = {
        {304, 277,305},{304, 277, 306},{304,277, 307},{291, 277, 292},{291, 277, 293},
    };
    /**
     * State 11 pages through pageTexts. With its single page, leftSpriteIndex stays 0 and no page
     * counter or arrows are drawn.
     */
    public static int pageIndex;
    public static int pageLineCount;
    public static int pageTextY;
    public static final short[][] pageTexts = {
        {21,22,23,24,25,26},
    };
    /**
     * Height of the black bar at the foot of the stage screens: one line of font 1.
     */
    public static final int messageBarHeight = Renderer.metrics[1];
    /**
     * Text of that bar, always set through setMessage. It holds the total score on state 5, the
     * challenge best on 6 and the star count on 7.
     */
    public static String message;
    /**
     * Step of the stage screens 5 to 7. Phase 0 picks the stage, 1 picks side and point on the
     * map, 2 shows the stats box (state 5 only) and 3 asks for confirmation. It also indexes
     * phaseNameY and the heading texts[172 + phase].
     */
    public static int phase;
    /**
     * Stage 0 to worldBonusLevel. Together with selectedSide it forms the race index stage * 2 +
     * side used by RaceGame's per-race arrays.
     */
    public static int selectedStage;
    public static int selectedSide;
    /**
     * Highlighted point along the selected side's path, from 0 to that path's length - 2.
     */
    public static int selectedDepth;
    /**
     * Reset to 0 at each phase change and raised by 2 on every stage-screen paint.
     */
    public static int stageTimer;
    /**
     * Spacing units derived from the font-1 height. With metrics[1] 22 they are 44, 22, 33 and 66.
     */
    public static final short doubleUnit = (short) (Renderer.metrics[1] * 2);
    public static final short singleUnit = (short) (doubleUnit / 2);
    public static final short oneHalfUnit = (short) (Renderer.metrics[1] * 3 / 2);
    public static final short tripleUnit = (short) (Renderer.metrics[1] * 3);
    /**
     * singleUnit equals metrics[1], so this is 11 + rowHeight + 2 * metrics[1].
     */
    public static final short bottomRowY = (short) (11 + rowHeight + singleUnit * 2);
    /**
     * One unit below bottomRowY. mapTop sits oneHalfUnit / 3 below it.
     */
    public static final short bottomY = (short) (bottomRowY + singleUnit);
    /**
     * Target y of the stage name for each phase: low on the panel in phase 0, raised to 109 above
     * the map from phase 1 on.
     */
    public static final short[] phaseNameY = {270, 109, 109, 109, 109};
    public static int scrollY;
    /**
     * x offset of the stats box. It eases toward slideTarget: 640 is parked off to the right, 0 is
     * in place and -640 is gone to the left.
     */
    public static int slideX;
    public static int slideTarget;
    /**
     * When set before entering state 5, 6 or 7, the screen opens directly in phase 1 on the right
     * side of the current selectedStage and skips the stage choice. enterScreen clears it.
     */
    public static boolean introPending;
    /**
     * Target of panelX in phase 0. Its phase 1 target is 360.
     */
    public static final int panelCenterX = 320 - Renderer.spriteInfo[22][3] / 8;
    /**
     * Phase 1 target of panelOffsetX, where sprite 22 + stage is drawn. It is minus
     * spriteInfo[22][3], which moves the sprite off to the left.
     */
    public static final int panelHideX = -Renderer.spriteInfo[22][3];
    public static int panelX;
    public static int panelTargetX;
    /**
     * paint eases it by halving the gap to panelTargetOffsetX, and sprite 22 + selectedStage is
     * drawn at this x and y 180.
     */
    public static int panelOffsetX;
    public static int panelTargetOffsetX;
    /**
     * Reset to true whenever phase 3 is entered from phase 1 or 2, and when the back key leaves
     * phase 3.
     */
    public static boolean confirmYes;
    /**
     * Eased toward sideTargetX up to frameSkip times per paint.
     */
    public static int sideX;
    /**
     * singleUnit - oneHalfUnit is about -metrics[1] / 2. sideX rests there and targets singleUnit in
     * phase 1.
     */
    public static final int sideBaseX = singleUnit - oneHalfUnit;
    public static final int sideTargetBase = singleUnit;
    public static int sideTargetX;
    /**
     * Top of the 180 px map strip used in phases 1 to 3. mapMiddleY, 90 px lower, is the centre
     * line of the phase 3 banner.
     */
    public static final int mapTop = bottomY + oneHalfUnit / 3;
    public static final short mapMiddleY = (short) (mapTop + 90);

    /**
     * Map paths indexed [stage][side][point] = {x, y}, relative to the map art: when drawn, x gets
     * mapBaseX + 144 added and y gets mapTop. Point 0 carries the race marker and each inner point
     * one cleared marker. The last point only ends the line, so selectedDepth stops at length - 2.
     * Stages 0 and 1 have 4 points per side, 2 and 3 have 5, and 4 has 6.
     */
    public static final int[][][][] branchPoints = {
        {{{177, 36},{145,60},{130,97},{90,90}},{{228,51},{225,85},{232,113},{213,156}}},
        {{{146,27},{132,49},{163,99},{98,144}},{{196,21},{214,37},{194,71},{230,135}}},
        {{{52,45},{59,115},{139,123},{148,141},{198,162}},{{244,42},{235,76},{279,100},{308,131},{214,163}}},
        {{{113,27},{98,54},{42,76},{26,130},{45,177}},{{177,14},{193,71},{218,118},{146,143},{73,160}}},
        {{{182,37},{141,70},{141,89},{125,116},{147,151},{200,173}},{{256,17},{282,57},{272,81},{300,124},{259,151},{217,175}}},
    };
    /**
     * mapX and mapY ease toward the chosen branch point in quarter steps and snap once within 4
     * px. mapBaseX slides the whole strip in from 640 to 0, and back out to -640 when returning to
     * phase 0.
     */
    public static int mapX, mapY, mapTargetX, mapTargetY, mapBaseX, mapBaseTargetX;
    public static int noticeLines;
    public static int noticeHeight;
    /**
     * Player 0 to 3 on state 14. It picks playerNames, preview sprite 11 + rider and the large
     * picture 28 + rider.
     */
    public static int selectedRider = 0;
    /**
     * 0 is the plain sprite. From 1 up, loadRecoloredSprite gets entry 2 + outfit + rider * 4, so
     * rider 1 with outfit 2 uses 8.
     */
    public static int selectedOutfit = 0;
    /**
     * Count of outfits the cycle allows. It starts at 0 here, and resetGame sets it to maxOutfits.
     */
    public static int outfitCount;
    public static int choiceIndex;
    public static int maxOutfits = 5;
    /**
     * Switches state 14 between the three-row setup and the nine-cell name editor. enterScreen
     * clears it.
     */
    public static boolean editingName;
    /**
     * Distance of the editor's cursor sprites above and below the letter row.
     */
    public static final int rowOffsetY = Renderer.metrics[0];
    /**
     * Editor cursor from 0 to 8, wrapping at both ends.
     */
    public static int cellIndex;
    /**
     * Signed count of ticks that bit 0 (positive) or bit 1 (negative) has been held. A tick with
     * neither key resets it to 0.
     */
    public static int cellDelta;

    /**
     * Preset names, one per player, padded with spaces. playerName takes one of them when the
     * player changes, and the editor's trimmed text replaces it.
     */
    public static final String[] playerNames = {"杰仔   ", "猎人   ", "塞巴斯蒂安", "风速男孩 "};
    public static final String[] playerLetters = {"A", "B", "C", "D"};
    public static String playerName = playerNames[0];
    public static String playerLetter = playerLetters[0];
    /**
     * 30 slots filled by the static block. nameChars keeps one alphabet index for each of the 9
     * name cells, with 0 meaning blank.
     */
    public static char[] alphabet = new char[30];
    public static int[] nameChars = new int[9];

    // Name-entry characters: blank, A-Z, then punctuation.
    static {
        // Slot 0 is a space and slots 1 to 26 are 'A' to 'Z' (65 + i - 1). After them, 27 is '?',
        // 28 is '!' and 29 is '-'.
        alphabet[0] = ' ';
        int i;
        for (i = 1; i < 27; i++) {
            alphabet[i] = (char) (65 + (i - 1));
        }
        alphabet[i++] = '?';
        alphabet[i++] = '!';
        alphabet[i] = '-';
    }

    /**
     * State that state 99 passes on to. The splash sets it to 3.
     */
    public static int returnScreen;
    /**
     * Countdown that finishes switching music on after the options screen changed it. update
     * handles it.
     */
    public static int pendingTicks;

    /**
     * Label and value store shared by list states 16 to 19. initList allocates it once with 16
     * slots, and each list refills it from index 0, so a list holds at most 16 rows.
     */
    public static String[] listLabels;
    public static String[] listValues;
    public static int listCount;
    /**
     * Rows that fit listHeight, computed as height divided by the label plus value font heights.
     */
    public static int visibleItems;
    public static int listTop, listX, listWidth, listHeight, listFirstRow;
    public static int listLabelFont, listValueFont;
    public static int listRowHeight;

    // Game statistics.
    public static boolean[] unlocked = new boolean[3];
    /**
     * Shown as they are on list state 16. unlocked holds three flags shown on list 18: state 22
     * sets unlocked[0], and while it is false state 5 builds the open-items notice.
     */
    public static int longestCombo;
    public static int bestComboScore;
    public static int playTicks;

    /**
     * Metrics of sprite 32 that size the book panel: the text width is 620 minus this inset, and
     * the text block is padded to at least half of spriteInfo[32][6].
     */
    public static final int bookIconInset = Renderer.spriteInfo[32][5];
    public static final int bookMinHeight = Renderer.spriteInfo[32][6] / 2;

    // Derived text width for book pages.
    public static final int bookTextWidth = 620 - bookIconInset;

    /**
     * Book 0 to 3 in bookPages and bookIcons.
     */
    public static int bookIndex;
    public static int bookPageLines;
    /**
     * Book panel geometry set by layoutBookPage: the top, the centre, the full height including 40
     * px of padding above and below, and the text y.
     */
    public static int panelStartY;
    public static int panelCenterY;
    public static int panelHeight;
    public static int panelTextY;
    public static int panelPadding;
    /**
     * Height of the tallest page in the book, so the panel keeps one size across pages.
     */
    public static int textBlockHeight;
    /**
     * Part of panelHeight still hidden while the book opens. It starts at the full height and
     * shrinks to 0.
     */
    public static int panelSlideOffset;
    public static int pageIndexInBook;
    /**
     * Horizontal slide of the speaker icon and the text. It is 640 after layout, halves each frame
     * while the book is open, and doubles from 0 (via 1) up to 640 while it closes.
     */
    public static int panelEaseX;
    public static boolean panelOpening;
    public static boolean panelClosing;

    // Book dialog pages and icon strips (info screens 20-22).
    public static short[][][] bookPages = {
        {{250}, {251}, {252}, {253}, {254}, {255}},
        {{257}, {258}, {259}, {260}},
        {{262}, {263}, {264}, {265}},
        {{267}, {268}, {269}, {270}, {271}, {272}},
    };
    /**
     * Speaker icon of each page, 0 to 3, giving sprite 32 + icon and the name texts[218 + icon].
     * Each row has as many entries as the matching bookPages row.
     */
    public static short[][] bookIcons = {
        {2, 2, 0, 0, 3, 1},
        {3, 1, 2, 0},
        {2, 0, 0, 3},
        {3, 1, 0, 2, 0, 1},
    };

    // Up/down/left/right key sequence that unlocks everything on the text pages.
    public static final int[] codeSequence = new int[]{
        0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3
    };
    /**
     * codeIndex counts correct steps through codeSequence. Only resetGame sets codeArmed.
     */
    public static int codeIndex;
    public static boolean codeEnabled = true;
    public static boolean codeArmed = false;

    // Word-wrap work buffers.
    public static final short[] textIds = new short[1];
    /**
     * Per-paragraph flags passed to drawParagraph. openBook, the help screens and state 11 clear
     * all 15 entries, while initDialog clears only entry 0.
     */
    public static final byte[] drawFlags = new byte[15];

    /**
     * Taken from SaveManager.load(0) at startup and set when book 0 opens. Together with
     * profileSaved it lets state 4 skip setup screen 14.
     */
    public static boolean careerSaved;
    /**
     * Set while update reloads the map sprites for phase 1. handleInput ignores left and right
     * during that time.
     */
    public static boolean busy = false;
    // RGB steps the background gradient cycles through.
    public static int bgFrame = 80;
    public static int bgIndex = 0;
    /**
     * Nine RGB stops. Each fade takes 80 frames, and the index wraps to 0 after the last stop.
     */
    public static final short[][] colorSteps = {
        {0, 80, 150}, {40, 40, 150}, {80, 0, 150}, {150, 0, 80},
        {150, 40, 40}, {150, 80, 0}, {80, 150, 0}, {40, 150, 40},
        {0, 150, 80}
    };
    // Current, outgoing and incoming RGB.
    public static short bgR;
    public static short bgG;
    public static short bgB;
    public static short bgFromR;
    public static short bgFromG;
    public static short bgFromB;
    public static short bgToR;
    public static short bgToG;
    public static short bgToB;
    // Bubble particle spawn counter and cadence.
    public static int spawnTimer;
    /**
     * A particle needs (360 + spriteInfo[18][4]) / 2 frames to cross. Dividing by 8 more spreads the
     * 8 slots over one crossing. A value of 40 gives 400 / 8 / 2 = 25, and spawns come every 26
     * ticks because the test is strictly greater.
     */
    public static final byte spawnInterval = (byte) ((360 + Renderer.spriteInfo[18][4]) / 8 / 2);
    // Floating background particles: x, y.
    public static final int[][] bubbles = new int[8][2];
    /**
     * Raised on each drawDecorations call. It drives the position in the wobble tables.
     */
    public static int animTick;
    /**
     * Index into decorationPositions for the current state, from decorationSets.
     */
    public static int decorationSet;

    /**
     * Decoration set for each state. Set 0 draws nothing, since decorationPositions[0] is null.
     */
    public static final byte[] decorationSets = {
        0, 1, 2, 3, 4, 0, 0, 0, 7, 4, 5, 5, 6, 6, 7, 1, 6, 6, 6, 6, 0, 0, 0, 4, 0, 0, 9, 0, 0, 9, 0, 0, 0, 0,0,0,0
    };

    // Per-page positions of the floating decoration sprites.
    public static final short[][][] decorationPositions = {
        null,
        {{0, 270}, {64, 306}, {416, 316}, {480, 331}, {608, 288}, {32, 0}, {588, 18}, {620, 36}},
        {{64, 90}, {128, 72}, {192, 90}, {384, 108}, {512, 90}, {64, 295}, {128, 324}, {224,320}, {576, 324}, {608, 295}},
        {{96, 54}, {128, 90}, {64, 144}, {512, 252}, {544, 234}, {608, 270}, {192, 288}, {320, 324}},
        {{32, 54}, {128, 72}, {576, 72}, {320, 144}, {448, 154}, {512, 288}, {480, 324}, {96, 270}},
        {{64, 18}, {576, 36}},
        {{96, 316}, {192, 331}, {128,72}},
        {{32, 72}, {576, 64}, {-32, 273}, {64, 302}, {608, 288}, {544, 306}},
        new short[0][],
        {{64, 90},{128, 72},{192, 90}, {384, 108}, {512, 90},{64, 295}, {160, 324}, {256, 320},{576, 324}, {608, 295}},
    };

    // Idle-sway offsets (x and y) for the decoration sprites.
    public static final byte[] wobbleX = {
        0, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0,
        0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 6, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 0, 0, 0
    };
    /**
     * Vertical sway table, read the same way as wobbleX but with its own length, so the two cycles
     * drift apart.
     */
    public static final byte[] wobbleY = {
        0, 1, 1, 1, 2, 2, 3, 3, 4, 3, 3, 2, 2, 1, 1, 1, 0, 0, 0,
        1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0
    };

    // Fewer, wider gradient bands on 4096-colour displays.
    public static final int bgBands = GameCanvas.numColors == 4096 ? 5 : 20;
    /**
     * Brightness step per band. 20 bands of 19 px step by 4 and end 76 above the base colour. 5
     * bands of 73 px step by 16 and end 64 above it.
     */
    public static final int bgBandStep = GameCanvas.numColors == 4096 ? 16 : 4;

    // Prepared page colour.
    public static int bgColor;

    /**
     * Layout and choice state of the two-choice dialog handled by initDialog, toggleDialogChoice
     * and paintDialog.
     */
    public static int dialogTop;
    public static int dialogRowY;
    public static int dialogFont;
    public static int dialogRowFont;
    public static int dialogHeight;
    public static boolean dialogConfirmed;
    public static boolean dialogDefaultYes;
    public static boolean dialogChoice;

    /**
     * Label and value text id pairs for list state 19. Rows 0 to 8 are the fixed rows and 9 to 12
     * the bonus rows. The last list row uses texts 101 and 102 directly, the same pair as row 13.
     */
    public static final int[][] moveTextIds = {
        {310, 311}, {312, 313}, {314, 315}, {316, 317},
        {85, 86}, {87, 88}, {89, 90}, {99, 100}, {103, 104},
        {91, 92}, {93, 94}, {95, 96}, {97, 98}, {101, 102}
    };

    // Stage stats box layout.
    public static final int statRowHeight = Math.max(Renderer.metrics[1], Renderer.spriteInfo[49][4] + 6);
    /**
     * The body holds three font-1 lines or tick sprite 49 plus 6 px, whichever is taller.
     * statsBarY centres the three lines within it, raised by 3 px.
     */
    public static final int statsBodyHeight = Math.max(Renderer.metrics[1] * 3, Renderer.spriteInfo[49][4] + 6);
    public static final int statsHeight = statRowHeight + statsBodyHeight;
    public static final int statsBarY = statRowHeight + (statsBodyHeight - Renderer.metrics[1] * 3) / 2 - 3;
    /**
     * Centres the box vertically within the 180 px map strip.
     */
    public static final int statsTop = mapTop + (180 - statsHeight) / 2;

    // Init the menu for a flat state: set panel art, build items, wrap text.
    public static void enterScreen(int flatState) {
        // Default values 1 and 2 for GameCanvas.leftSpriteIndex and rightSpriteIndex. Cases that
        // set neither, such as 8, 10, 15 and the stage screens, keep them.
        GameCanvas.leftSpriteIndex = 1;
        GameCanvas.rightSpriteIndex = 2;
        highlightDelay = 0;
        moving = false;

        // loadAssets runs for every state, 99 included, so the track that belongs to the screen is
        // started before the layout.
        loadAssets(flatState);
        // levelLayout, decorationSets, titleIds and nextScreen cover states 0 to 36. State 99 skips
        // this step and keeps the previous level art, frameCounter and highlightDelay.
        if (flatState < 99) {
            setLevelData(flatState);
        }

        // SaveManager.setState(1) runs only when the requested state is above 99, such as 117, which
        // handleInput uses to start a race.
        if (GameLoop.targetState > 99) {
            SaveManager.setState((byte) 1);
        }

        switch (flatState) {
            case 0:
                GameCanvas.leftSpriteIndex = 0;
                GameCanvas.rightSpriteIndex = 0;

                // State 0 loads the splash sprite set and measures the logo picked by splashIndex.
                // It then probes vibration, loads the track layouts and the four save slots, and
                // starts the 2000 ms logo timer.
                Renderer.setSprites(new short[]{4, 5, 6, 0, 1, 3, 8, 9, 40});
                Renderer.refresh();
                splashHalfWidth = Renderer.sprites[splashOrder[splashIndex]][0].getWidth() / 2;
                splashHalfHeight = Renderer.sprites[splashOrder[splashIndex]][0].getHeight() / 2;
                try {
                    // Probe haptics once at startup.
                    GameCanvas.feedbackEnabled = false;
                    DeviceControl.startVibra(1, 1L);
                    GameCanvas.feedbackEnabled = true;
                    DeviceControl.stopVibra();
                } catch (Exception e) {
                    // feedbackEnabled ends true only if startVibra returned normally. A failure
                    // there leaves it false and also turns vibrationEnabled off. A failure in
                    // stopVibra leaves both flags as they were.
                    if (!GameCanvas.feedbackEnabled) {
                        GameCanvas.vibrationEnabled = false;
                    }
                }
                RaceGame.loadTrackLayouts();
                // The result of slot 0 decides careerSaved. Slots 1 to 3 are loaded with their
                // result ignored.
                careerSaved = SaveManager.load(0);
                SaveManager.load(1);
                SaveManager.load(2);
                SaveManager.load(3);
                splashStart = System.currentTimeMillis();
                return;
            case 1:
                // Language menu: SaveManager state 0, a full redraw, and right sprite 0.
                SaveManager.setState((byte) 0);
                Renderer.screenDirty = true;
                buildMenu(flatState);
                GameCanvas.rightSpriteIndex = 0;
                return;
            case 2:
                buildMenu(flatState);
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 0;
                return;
            case 3:
                buildMenu(flatState);
                // State 3 writes save slot 2 every time it is entered.
                SaveManager.save(2);
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 0;
                return;
            case 4:
            case 9:
                buildMenu(flatState);
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 2;
                return;
            case 5:
            case 6:
            case 7:
                // Stage screens start in phase 0: the stage name low at y 270, the panel centred,
                // the map and the stats box parked off screen at x 640, and side and depth at 0.
                phase = 0;
                scrollY = phaseNameY[phase];
                panelTargetX = panelCenterX;
                panelTargetOffsetX = 320;
                panelX = panelTargetX;
                panelOffsetX = panelTargetOffsetX;
                sideX = sideBaseX;
                sideTargetX = sideBaseX;
                stageTimer = 0;
                slideTarget = 640;
                slideX = 640;
                selectedSide = 0;
                selectedDepth = 0;
                if (introPending) {
                    introPending = false;
                    panelTargetX = 360;
                    panelTargetOffsetX = panelHideX;
                    panelX = panelTargetX;
                    panelOffsetX = panelTargetOffsetX;
                    sideTargetX = sideTargetBase;
                    stageTimer = 0;
                    selectedSide = 1 - selectedSide;
                    // Loads the map sprites and picture 50 + stage now, the same steps update
                    // takes when phase 0 is confirmed. selectedStage keeps its previous value on
                    // this path.
                    loadGameSprites();
                    Renderer.showSprite(50 + selectedStage);
                    Renderer.refresh();
                    phase = 1;
                    mapX = 640; mapY = 90;
                    mapTargetX = branchPoints[selectedStage][selectedSide][selectedDepth][0];
                    mapTargetY = branchPoints[selectedStage][selectedSide][selectedDepth][1];
                    mapBaseTargetX = 0;
                    mapBaseX = 640;
                } else if (flatState == 5) {
                    // Without an intro, state 5 opens on the latest opened stage, capped at 2.
                    // States 6 and 7 open on the stage of stageIndex, so index 4 gives 4 / 2 = 2.
                    selectedStage = Math.min(RaceGame.worldBonusLevel, 2);
                } else {
                    selectedStage = RaceGame.stageIndex / 2;
                }
                // The current state picks RaceGame.gameMode: 0 for state 5, 1 for 6 and 2 for 7.
                // Only state 5 shows the total score in the message bar from the start.
                if (GameLoop.state == 5) {
                    if (!unlocked[0]) {
                        // Builds string 217 from 215, the count of open branch items on both sides
                        // of the stage, and 216. It then wraps the string to 580 px through
                        // textIds to size the notice.
                        GameLoop.texts[217] = GameLoop.texts[215] + countMissing() + GameLoop.texts[216];
                        textIds[0] = 217;
                        noticeLines = Renderer.wrapLines(textIds, 580);
                        noticeHeight = noticeLines * Renderer.metrics[1];
                    }
                    RaceGame.gameMode = 0;
                    setMessage(GameLoop.texts[222] + " " + totalScore());
                } else if (GameLoop.state == 6) {
                    RaceGame.gameMode = 1;
                } else if (GameLoop.state == 7) {
                    RaceGame.gameMode = 2;
                }
                Renderer.refresh();
                return;
            case 8:
            case 10:
            case 15:
                buildMenu(flatState);
                return;
            case 11:
                pageIndex = 0;
                // drawFlags is a shared work buffer of drawParagraph and is cleared before each new
                // text.
                for (int i = 0; i < drawFlags.length; i++) {
                    drawFlags[i] = 0;
                }
                pageLineCount = Renderer.wrapLines(pageTexts[pageIndex], 580);
                // Centres the block, which is lines * (metrics[1] + 1) - 1 high because the last
                // line gets no gap. 5 lines at 23 px give 114, so with contentTop 75 and
                // contentHeight 255 the text starts at 75 + 70 = 145.
                pageTextY = contentTop + (contentHeight - (pageLineCount * (Renderer.metrics[1] + 1) - 1)) / 2;
                if(pageTexts.length>1) {
                    GameCanvas.leftSpriteIndex = 4;
                }else{
                    GameCanvas.leftSpriteIndex = 0;
                }
                GameCanvas.rightSpriteIndex = 2;
                return;
            case 12:
                return;
            case 13:
                // The final image is loaded only once. A later entry finds it set and changes
                // nothing.
                if (lastImage == null) {
                    ResourceLoader.getInstance();
                    lastImage = ResourceLoader.loadImage("last.png");
                    return;
                }
                break;
            case 14:
                loadGameSprites();
                // Shows preview sprite 11 + rider, recoloured when the outfit is not 0. update
                // repeats the same steps after each change.
                Renderer.showSprite(11 + selectedRider);
                if (selectedOutfit > 0) {
                    Renderer.loadRecoloredSprite(11 + selectedRider, new byte[]{(byte) (2 + selectedOutfit + (selectedRider << 2))});
                }
                Renderer.refresh();
                editingName = false;
                choiceIndex = 0;
                GameCanvas.leftSpriteIndex = 0;
                GameCanvas.rightSpriteIndex = 2;
                return;
            case 16: {
                int playTime = playTicks / 30;
                // Each list sits in a 514 x 198 box at 106, 120, with label font 0 and value font
                // 1.
                initList(106, 120, 514, 198, 0, 1);
                // playTicks counts 30 per second here. For example, 405000 gives 13500 s, shown
                // as 03:45:00. Each field gets a leading 0 below 10, and hours from 100 up show
                // three digits.
                int totalHours = playTime / 3600;
                int totalMinutes = (playTime % 3600) / 60;
                int totalSeconds = playTime % 60;
                String timeHours = "";
                String timeMinutes = "";
                String timeSeconds = "";
                if (totalHours<10){timeHours="0";}
                if (totalMinutes<10){timeMinutes="0";}
                if (totalSeconds<10){timeSeconds="0";}
                addListItem(GameLoop.texts[183], timeHours + totalHours + ":" + timeMinutes + totalMinutes + ":" + timeSeconds + totalSeconds);
                addListItem(GameLoop.texts[184], String.valueOf(totalScore()));
                addListItem(GameLoop.texts[185], String.valueOf(countCollected()));
                addListItem(GameLoop.texts[186], String.valueOf(longestCombo));
                addListItem(GameLoop.texts[187], String.valueOf(bestComboScore));
                GameCanvas.leftSpriteIndex = 0;
                return;
            }
            case 17:
                initList(106, 120, 514, 198, 0, 1);
                for (int i = 0; i < 4; i++) {
                    // attributeLevels[i] picks one of the strings from 229 onward.
                    addListItem(GameLoop.texts[232 + i], GameLoop.texts[229 + RaceGame.attributeLevels[i]]);
                }
                GameCanvas.leftSpriteIndex = 0;
                return;
            case 18:
                // One row less than the other lists' 198, so that the 3 entries fill the box.
                initList(106, 120, 514, 158, 0, 1);
                for (int i = 0; i < 3; i++) {
                    if (unlocked[i]) {
                        // Unlocked entry i uses strings 190 + 2i and 191 + 2i, e.g. 194 and 195
                        // for i 2. Locked entries show texts[164] with no value.
                        addListItem(GameLoop.texts[190 + i * 2], GameLoop.texts[191 + i * 2]);
                    } else {
                        addListItem(GameLoop.texts[164], "");
                    }
                }
                GameCanvas.leftSpriteIndex = 0;
                return;
            case 19:
                initList(106, 120, 514, 198, 0, 1);
                buildMenuItems();
                GameCanvas.leftSpriteIndex = 0;
                return;
            case 20:
                GameCanvas.leftSpriteIndex = 4; // skip
                GameCanvas.rightSpriteIndex = 2;
                // Opens book 0. careerSaved is set and slot 0 saved at once, so later visits to
                // state 4 go straight to state 5.
                openBook(0);
                careerSaved = true;
                SaveManager.save(0);
                return;
            case 21:
                GameCanvas.leftSpriteIndex = 4;
                GameCanvas.rightSpriteIndex = 0;
                // The book number equals worldBonusLevel, so reaching stage 1 shows book 1 and
                // stage 2 shows book 2.
                openBook(RaceGame.worldBonusLevel);
                SaveManager.save(0);
                break;
            case 22:
                GameCanvas.leftSpriteIndex = 4;
                GameCanvas.rightSpriteIndex = 0;
                // Marks the first entry of list 18 as unlocked and opens book 3. update sends this
                // state back to 3 when the book closes.
                unlocked[0] = true;
                openBook(3);
                return;
            case 33:
            case 34:
            case 35:
            case 36:
                // Every help topic starts on its first page, with the unlock sequence count at 0.
                codeIndex = 0;
                helpPageIndex = 0;
                switch (flatState) {
                    case 33:
                        helpPages = helpTopic1;
                        break;
                    case 34:
                        helpPages = helpTopic2;
                        break;
                    case 35:
                        helpPages = helpTopic3;
                        break;
                    case 36:
                        helpPages = helpTopic4;
                        break;
                    default:
                        break;
                }
                codeIndex = 0;
                helpPageIndex = 0;

                for (int i = 0; i < drawFlags.length; i++) {
                    drawFlags[i] = 0;
                }
                helpLineCount = Renderer.wrapLines(helpPages[helpPageIndex], 580);
                helpLineSpacing = Renderer.metrics[1] + 1;
                if (helpLineSpacing == 0) {
                    helpLineSpacing = 20;
                }
                // Shrink the line spacing until the page fits above the bottom bar.
                while (true) {
                    helpTextY = contentTop + (contentHeight - helpLineCount * helpLineSpacing) / 2;
                    // Example: metrics[1] 22, contentTop 75, contentHeight 255 and 12 lines. At 23
                    // px the block is 276 high, y is 65 and the bottom 341 exceeds 338, so spacing
                    // drops to 22. That gives 264 px, y 75 + (-9 / 2) = 71 and bottom 335, which
                    // fits.
                    if (helpTextY + helpLineCount * helpLineSpacing <= 360 - Renderer.metrics[1]) {
                        break;
                    }
                    helpLineSpacing--;
                }
                GameCanvas.leftSpriteIndex = 4;
                GameCanvas.rightSpriteIndex = 2;
                return;
            case 99:
                // Loads the game sprite set for the state that follows, with both side sprites at
                // 0.
                loadGameSprites();
                GameCanvas.leftSpriteIndex = 0;
                GameCanvas.rightSpriteIndex = 0;
                return;
            default:
                break;
        }
    }

    // Build the menu items + panel layout for a flat state.
    private static void buildMenu(int flatState) {

        // Branches on GameLoop.state while the tables are indexed by flatState, so the layout
        // chosen depends on both agreeing when this runs.
        if (GameLoop.state == 3){
            // Main menu: menuItems[3] has 8 entries. The list keeps entries 0 to 5, inserts entry
            // 7 after entry 2 when GameLoop.extraSlot is set, and never lists entry 6. 8 - 1 - 1
            // gives 6 rows, or 7 with extraSlot.
            currentItemCount = (byte) (menuItems[flatState].length-1);
            if(GameLoop.extraSlot){
                currentItemCount++;
            }
            currentItemCount--;
            currentItems = new short[currentItemCount][];
            currentStates = new short[currentItemCount];
            int idx = 0;
            currentItems[idx] = menuItems[flatState][0];
            currentStates[idx] = menuStates[flatState][0];
            idx++;
            currentItems[idx] = menuItems[flatState][1];
            currentStates[idx] = menuStates[flatState][1];
            idx++;
            currentItems[idx] = menuItems[flatState][2];
            currentStates[idx] = menuStates[flatState][2];
            if(GameLoop.extraSlot){
                idx++;
                currentItems[idx] = menuItems[flatState][7];
                currentStates[idx] = menuStates[flatState][7];
            }
            idx++;
            currentItems[idx] = menuItems[flatState][3];
            currentStates[idx] = menuStates[flatState][3];
            idx++;
            currentItems[idx] = menuItems[flatState][4];
            currentStates[idx] = menuStates[flatState][4];
            idx++;
            currentItems[idx] = menuItems[flatState][5];
            currentStates[idx] = menuStates[flatState][5];
            // colWidth is the negative change to metrics[0] that lets count + 1 rows fit 266 px,
            // the value of levelShapes[3][23][0]. With metrics[0] 40 and 7 items, 8 * 40 = 320 is
            // too tall, and the loop stops at -7, where 8 * 33 = 264.
            int colWidth;
            // Shrink the row height until all items fit the panel.
            for (colWidth = 0;(Renderer.metrics[0] + colWidth) * (currentItemCount + 1) > levelShapes[3][23][0]; colWidth--){}
            // Width taken from the eighth shape of set 3: x from 64 to 262 over y from 266 to 39,
            // scaled to one row. With metrics[0] 40 this is -198 * 40 / 227 = -34, since integer
            // division truncates toward zero.
            int srcW = levelShapes[3][22][0] - levelShapes[3][22][2];
            int srcH = levelShapes[3][23][0] - levelShapes[3][23][2];
            int dstW = (srcW * Renderer.metrics[0]) / srcH;
            SelectionMenu.initWithItems(currentItems, menuPositions[flatState][0], menuPositions[flatState][1], dstW, Renderer.metrics[0] + colWidth, 0, -1, 0, 1, 1, 0);
            return;
        }
        if (GameLoop.state == 8){
            // Stats menu: menuItems[8] has 5 entries, and only the first 4 are listed, so entry 4,
            // which leads to state 25, is dropped.
            currentItemCount = (byte) (menuItems[8].length-1);
            currentItems = new short[currentItemCount][];
            currentStates = new short[currentItemCount];
            for (int j = 0; j < currentItemCount; j++) {
                currentItems[j] = menuItems[flatState][j];
                currentStates[j] = menuStates[flatState][j];
            }
            SelectionMenu.initWithItems(currentItems, menuPositions[flatState][0], menuPositions[flatState][1], 0, Renderer.metrics[0], 0, -1, 0, 1, 1, 0);
            return;
        }
        if (GameLoop.state == 10){
            // Help menu: all 4 entries, leading to help states 33 to 36.
            currentItemCount = (byte) (menuItems[10].length);
            currentItems = new short[currentItemCount][];
            currentStates = new short[currentItemCount];
            for (int j = 0; j < currentItemCount; j++) {
                currentItems[j] = menuItems[flatState][j];
                currentStates[j] = menuStates[flatState][j];
            }
            SelectionMenu.initWithItems(currentItems, menuPositions[flatState][0], menuPositions[flatState][1], 0, Renderer.metrics[0], 0, -1, 0, 1, 1, 0);
            return;
        }
        // Options: the music row is always listed, and the vibration row only when the startup
        // probe found feedback. The rows are centred on y 270, so each extra row moves the top up
        // by half a row.
        if (GameLoop.state == 9){
            currentItemCount = 0;
            currentItemCount++;
            if(GameCanvas.feedbackEnabled){
                currentItemCount++;
            }
            currentItems = new short[currentItemCount][];
            currentStates = new short[currentItemCount];
            currentItems[0] = menuItems[flatState][0];
            currentStates[0] = menuStates[flatState][0];
            if(GameCanvas.feedbackEnabled){
                currentItems[1] = menuItems[flatState][1];
                currentStates[1] = menuStates[flatState][1];
            }
            SelectionMenu.initWithItems(currentItems, menuPositions[flatState][0], 270 - currentItemCount * Renderer.metrics[0] / 2, 0, Renderer.metrics[0], 0, -1, 0, 1, 1, 0);
            SelectionMenu.setSelection(0, MusicManager.enabled ? 1 : 0);
            if(GameCanvas.feedbackEnabled){
                SelectionMenu.setSelection(1, GameCanvas.vibrationEnabled ? 0 : 1);
            }
            return;
        }
        // The remaining menus take the table rows as they are.
        currentItems = menuItems[flatState];
        currentStates = menuStates[flatState];
        SelectionMenu.initWithItems(currentItems, menuPositions[flatState][0], menuPositions[flatState][1], 0, Renderer.metrics[0], 0, -1, 0, 1, 1, 0);
    }

    private static void setLevelData(int flatState) {
        // Picks the art and decoration sets for the state and restarts the build-up.
        // highlightDelay becomes the shape count, for example 9 for the 27 rows of set 3.
        levelIndex = levelLayout[flatState];
        decorationSet = decorationSets[flatState];
        frameCounter = 0;
        if (levelShapes[levelIndex] != null) {
            highlightDelay = levelShapes[levelIndex].length / 3;
        }
    }

    public static void update() {
        switch (GameLoop.state) {
            case 0:
                // The splash ends once splashIndex passes 3: SaveManager state 0, then state 99
                // shows one frame and returns to state 3.
                if (splashIndex > splashColorCount) {
                    SaveManager.setState((byte) 0);
                    returnScreen = 3;
                    GameLoop.requestState(99);
                    return;
                }
                nowMillis = System.currentTimeMillis();
                // Every 2000 ms the next entry starts. Logo sizes are read only while the index
                // still names a logo.
                if (nowMillis - splashStart > 2000L) {
                    splashIndex++;
                    if(splashIndex<splashColorCount) {
                        splashHalfWidth = Renderer.sprites[splashOrder[splashIndex]][0].getWidth() / 2;
                        splashHalfHeight = Renderer.sprites[splashOrder[splashIndex]][0].getHeight() / 2;
                    }
                    splashStart = System.currentTimeMillis();
                }
                break;

            case 5:
            case 6:
            case 7:
                // Confirming phase 0 with bit 5 or 4 opens the map. busy is held across the sprite
                // reload, the map starts at point 0 on the left side and slides in from x 640, and
                // the stage panel moves off.
                if (phase == 0 && (
                GameCanvas.consumeKeyBit((byte) 5, true) || GameCanvas.consumeKeyBit((byte) 4, true))) {
                    busy = true;
                    loadGameSprites();
                    Renderer.showSprite(50 + selectedStage);
                    Renderer.refresh();
                    phase = 1;
                    stageTimer = 0;
                    busy = false;
                    selectedSide = 0;
                    selectedDepth = 0;
                    mapX = 640; mapY = 90;
                    mapTargetX = branchPoints[selectedStage][selectedSide][selectedDepth][0];
                    mapTargetY = branchPoints[selectedStage][selectedSide][selectedDepth][1];
                    sideTargetX = sideTargetBase;
                    // States 6 and 7 put the chosen race's challenge best or star count in the
                    // bar. A star count of 0 shows '-'.
                    if (GameLoop.state == 6){setMessage(GameLoop.texts[224] + RaceGame.challengeBest[selectedStage][selectedSide]);}
                    if (GameLoop.state == 7) {
                        if (RaceGame.stageStars[selectedStage * 2 + selectedSide] == 0) {
                            setMessage(GameLoop.texts[228] + "-");
                        } else {
                            setMessage(GameLoop.texts[228] + RaceGame.stageStars[selectedStage * 2 + selectedSide]);
                        }
                    }
                    panelTargetX = 360;
                    panelTargetOffsetX = panelHideX;
                    mapBaseTargetX = 0;
                    mapBaseX = 640;
                }
                // With codeArmed, bit 1 on state 5 opens the next stage book. worldBonusLevel 1 or 2
                // goes to state 21. Past 2 it is held at 2 and state 22 shows book 3.
                if (codeArmed && GameLoop.state == 5 && GameCanvas.consumeKeyBit((byte) 1, true)) {
                    RaceGame.worldBonusLevel++;
                    if(RaceGame.worldBonusLevel > 2){
                        RaceGame.worldBonusLevel = 2;
                        GameLoop.requestState(22);
                        break;
                    }
                    GameLoop.requestState(21);
                }
                break;
            case 11:
                if (pageTexts.length > 1) {
                    if (GameCanvas.consumeKeyBit((byte) 4, true) || GameCanvas.consumeKeyBit((byte) 5, true) || GameCanvas.consumeKeyBit((byte) 3, true)) {
                        // leftSpriteIndex is 0 on the last page and 4 otherwise. With a single page it
                        // stays at the 0 that enterScreen set.
                        if (pageIndex + 1 < pageTexts.length) {
                            pageIndex++;
                            pageLineCount = Renderer.wrapLines(pageTexts[pageIndex], 580);
                            pageTextY = contentTop + (contentHeight - (pageLineCount * (Renderer.metrics[1] + 1) - 1)) / 2;
                        }
                        if (pageIndex + 1 >= pageTexts.length) {
                            GameCanvas.leftSpriteIndex = 0;
                        }
                    } else if (GameCanvas.consumeKeyBit((byte) 2, true)) {
                        if (pageIndex > 0) {
                            pageIndex--;
                            pageLineCount = Renderer.wrapLines(pageTexts[pageIndex], 580);
                            pageTextY = contentTop + (contentHeight - (pageLineCount * (Renderer.metrics[1] + 1) - 1)) / 2;
                        }
                        GameCanvas.leftSpriteIndex = 4;
                    }
                }
                break;
            case 12:
                // Exit prompt, reached by the back key on state 3. Bit 5 returns to 3 and bit 6
                // moves on to the final image on state 13.
                if (GameCanvas.consumeKeyBit((byte) 5, true)) {
                    GameLoop.requestState(3);
                } else if (GameCanvas.consumeKeyBit((byte) 6, true)) {
                    GameLoop.requestState(13);
                }
                break;
            case 13:
                // On the final image, bit 5 opens GameLoop.portalUrl and sets exitRequested, and
                // bit 6 only sets exitRequested. Both bits are read with false.
                if (GameCanvas.consumeKeyBit((byte) 5, false)) {
                    GameLoop.openUrl(GameLoop.portalUrl);
                    GameLoop.exitRequested = true;
                } else if (GameCanvas.consumeKeyBit((byte) 6, false)) {
                    GameLoop.exitRequested = true;
                }
                break;
            case 14: {
                if (editingName) {
                    // Bit 16 clears the current cell to blank. It is checked before the arrows, so
                    // it wins on a tick where both are down.
                    if (GameCanvas.consumeKeyBit((byte) 16, true)) {
                        nameChars[cellIndex] = 0;
                    } else if (GameCanvas.consumeKeyBit((byte) 0, false)) {
                        cellDelta++;
                    } else if (GameCanvas.consumeKeyBit((byte) 1, false)) {
                        cellDelta--;
                    } else {
                        cellDelta = 0;
                    }
                    // Step once on press, then repeat every third tick while held.
                    if (cellDelta == 1 || (cellDelta > 10 && GameLoop.tickCount % 3 == 0)) {
                        // Bit 0 steps back through the alphabet and bit 1 steps forward, both
                        // wrapping. From blank, back gives index 29 ('-') and forward gives 'A'.
                        nameChars[cellIndex] = (nameChars[cellIndex] + (alphabet.length - 1)) % alphabet.length;
                    } else if (cellDelta == -1 || (cellDelta < -10 && GameLoop.tickCount % 3 == 0)) {
                        nameChars[cellIndex] = (nameChars[cellIndex] + 1) % alphabet.length;
                    }
                    // Any non-blank cell sets leftSpriteIndex 1. An all-blank name switches it to 0 or 4,
                    // chosen by profileSaved, but only when it was 1, so another value set elsewhere
                    // is kept.
                    boolean blank = true;
                    for (int i = 0; i < 9; i++) {
                        if (nameChars[i] != 0) {
                            GameCanvas.leftSpriteIndex = 1;
                            blank = false;
                            break;
                        }
                    }
                    if (blank && GameCanvas.leftSpriteIndex == 1) {
                        GameCanvas.leftSpriteIndex = profileSaved ? (byte) 0 : (byte) 4;
                    }
                    break;
                }
                if (GameCanvas.consumeKeyBit((byte) 0, true)) {
                    // Three rows wrap with up and down: 0 is the player, 1 is selectedOutfit, 2 is
                    // the action row.
                    choiceIndex = (choiceIndex + 3 - 1) % 3;
                } else if (GameCanvas.consumeKeyBit((byte) 1, true)) {
                    choiceIndex = (choiceIndex + 3 + 1) % 3;
                }
                boolean redraw = false;
                if (choiceIndex == 0) {
                    if (GameCanvas.consumeKeyBit((byte) 3, true)) {
                        redraw = true;
                        // Changing player resets selectedOutfit and the name to that player's
                        // preset.
                        selectedRider = (selectedRider + 1) % 4;
                        playerName = playerNames[selectedRider];
                        selectedOutfit = 0;
                    } else if (GameCanvas.consumeKeyBit((byte) 2, true)) {
                        redraw = true;
                        selectedRider = (selectedRider + 4 - 1) % 4;
                        playerName = playerNames[selectedRider];
                        selectedOutfit = 0;
                    }
                } else if (choiceIndex == 1) {
                    if (GameCanvas.consumeKeyBit((byte) 2, true)) {
                        redraw = true;
                        selectedOutfit--;
                        if (selectedOutfit < 0) {
                            // selectedOutfit wraps within 0 to outfitCount - 1.
                            selectedOutfit = outfitCount - 1;
                        }
                    } else if (GameCanvas.consumeKeyBit((byte) 3, true)) {
                        redraw = true;
                        selectedOutfit++;
                        if (selectedOutfit > outfitCount - 1) {
                            selectedOutfit = 0;
                        }
                    }
                }
                if (redraw) {
                    // SaveManager.reloading is held across the sprite reload, so nothing paints meanwhile.
                    SaveManager.reloading = true;
                    loadGameSprites();
                    Renderer.showSprite(11 + selectedRider);
                    if (selectedOutfit > 0) {
                        Renderer.loadRecoloredSprite(11 + selectedRider, new byte[]{(byte) (2 + selectedOutfit + (selectedRider << 2))});
                    }
                    Renderer.refresh();
                    SaveManager.reloading = false;
                }
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
                // The list states only scroll here. Leaving them is the back key, which nextScreen
                // maps to state 8.
                moveListSelection();
                break;
            case 20:
            case 21:
            case 22:
                // Confirm advances a page, or on the last page starts the closing animation.
                // paintBookPanel shrinks panelHeight, and once it reaches 0 the book ends: state
                // 22 goes to 3, and 20 and 21 go to 5.
                if (GameCanvas.consumeKeyBit((byte) 5, true) || GameCanvas.consumeKeyBit((byte) 4, true)) {
                    if(pageIndexInBook + 1 >= bookPages[bookIndex].length){
                        panelClosing = true;
                    }else{
                        pageIndexInBook++;
                        layoutBookPage(bookIndex, false);
                    }
                }
                if (panelHeight <= 0) {
                    if (GameLoop.state == 22) {
                        GameLoop.requestState(3);
                        break;
                    }
                    GameLoop.requestState(5);
                }
                break;
            case 33:
            case 34:
            case 35:
            case 36:
                if (GameCanvas.consumeKeyBit((byte) 4, true) || GameCanvas.consumeKeyBit((byte) 5, true) || GameCanvas.consumeKeyBit((byte) 3, true)) {
                    // Same paging and fitting as in enterScreen. Going forward on the last page
                    // changes nothing.
                    if (helpPageIndex + 1 < helpPages.length) {
                        helpPageIndex++;
                        helpLineCount = Renderer.wrapLines(helpPages[helpPageIndex], 580);
                        helpLineSpacing = Renderer.metrics[1] + 1;
                        helpTextY = contentTop + (contentHeight - helpLineCount * helpLineSpacing) / 2;
                        while (helpTextY + helpLineCount * helpLineSpacing > 360 - Renderer.metrics[1]) {
                            helpLineSpacing--;
                            helpTextY = contentTop + (contentHeight - helpLineCount * helpLineSpacing) / 2;
                        }
                        // leftSpriteIndex is 0 on the last page and set back to 4 after going back.
                        if (helpPageIndex + 1 == helpPages.length) {
                            GameCanvas.leftSpriteIndex = 0;
                        }
                    }
                } else if (GameCanvas.consumeKeyBit((byte) 2, true)) {
                    if (helpPageIndex > 0) {
                        helpPageIndex--;
                        helpLineCount = Renderer.wrapLines(helpPages[helpPageIndex], 580);
                        helpLineSpacing = Renderer.metrics[1] + 1;
                        helpTextY = contentTop + (contentHeight - helpLineCount * helpLineSpacing) / 2;
                        while (helpTextY + helpLineCount * helpLineSpacing > 360 - Renderer.metrics[1]) {
                            helpLineSpacing--;
                            helpTextY = contentTop + (contentHeight - helpLineCount * helpLineSpacing) / 2;
                        }
                    }
                    GameCanvas.leftSpriteIndex = 4;
                }
                break;
            case 99:
                // State 99 shows one frame of texts[40] on black, then goes to returnScreen.
                Renderer.refresh();
                GameLoop.requestState(returnScreen);
                break;
            default:
                break;
        }
        // Counts every update in every state, after the state's own step.
        frameCounter++;
        // Delayed music restart after the music option was switched on.
        if (pendingTicks > 0) {
            pendingTicks--;
            // From 10, music is marked enabled when the count reaches 1, and loadAssets runs at 0
            // to start the screen's track if its player slot is empty.
            if (pendingTicks == 1) {
                MusicManager.enabled = true;
            }
            if (pendingTicks == 0) {
                loadAssets(GameLoop.state);
            }
        }
    }

    public static void paint(Graphics g) {
        switch (GameLoop.state) {
            case 0:
                // Logo on a full-screen fill of splashColors[splashIndex], centred with the half
                // sizes. Nothing is drawn once the index reaches 3.
                if (splashIndex < splashColorCount) {
                    if (splashIndex <= splashColorCount - 1) {
                        g.setColor(splashColors[splashIndex]);
                        g.fillRect(0, 0, 640, 360);
                    } else {
                        paintBackground(g);
                        paintWorld(g);
                        paintMenu(g);
                        drawDecorations();
                    }
                    Renderer.drawSprite(splashOrder[splashIndex], 320 - splashHalfWidth, 180 - splashHalfHeight, 0, 0);
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 15:
                // Menu screens: background, frame art, the menu once the art is complete, then
                // decorations on top.
                paintBackground(g);
                paintWorld(g);
                paintMenu(g);
                drawDecorations();
                return;
            case 5:
            case 6:
            case 7: {
                paintBackground(g);
                if (scrollY < phaseNameY[phase]) {
                    // scrollY eases toward phaseNameY[phase] by half the gap plus 1 px, so
                    // integer division never stalls it. From 270 to 109 it goes 189, 148, 128 and
                    // on, and never passes the target. moving stays true until it lands, which
                    // holds off handleInput.
                    scrollY += (phaseNameY[phase] - scrollY) / 2 + 1;
                    moving = true;
                } else if (scrollY > phaseNameY[phase]) {
                    scrollY += (phaseNameY[phase] - scrollY) / 2 - 1;
                    moving = true;
                } else {
                    moving = false;
                }
                if (panelX != panelTargetX) {
                    // panelX and panelOffsetX halve their remaining gap once per paint.
                    panelX = (panelX + panelTargetX) / 2;
                }
                if (panelOffsetX != panelTargetOffsetX) {
                    panelOffsetX = (panelOffsetX + panelTargetOffsetX) / 2;
                }
                // The easing step runs GameLoop.frameSkip times per frame, so the slide keeps its
                // pace when that count is above 1.
                for (int i = 0; i < GameLoop.frameSkip; i++) {
                    if (sideX != sideTargetX) {
                        sideX = (sideTargetX + sideX) / 2;
                    }
                }
                if(mapBaseX != mapBaseTargetX){
                    mapBaseX = (mapBaseX + mapBaseTargetX) / 2;
                }
                // The map is painted from phase 1 on, or while anything is still easing. mapX and
                // mapY take quarter steps toward the target point frameSkip times and snap once
                // both are within 4 px. From 640 toward 177, the first step gives 640 + (-463 / 4)
                // = 525.
                if (phase >= 1 || moving) {
                    for (int step = 0; step < GameLoop.frameSkip; step++) {
                        if (mapX != mapTargetX) { mapX += (mapTargetX - mapX) / 4;  }
                        if (mapY != mapTargetY) { mapY += (mapTargetY - mapY) / 4; }
                        if (Math.abs(mapX - mapTargetX) <= 4 && Math.abs(mapY - mapTargetY) <= 4) {
                            mapX = mapTargetX; mapY = mapTargetY;
                        }
                    }
                    paintMap(g);
                }
                // The stage panel and its titles appear only once GameLoop.tickCount passes 3.
                if (GameLoop.tickCount > 3) {
                    Renderer.drawSprite(22 + selectedStage, panelOffsetX, 180, 0, 0);
                    // Stage name texts[6 + stage] at scrollY, with texts[214] and the stage number
                    // one unit above it.
                    Renderer.drawString(g, 0, GameLoop.texts[6 + selectedStage], 320, scrollY, 3);
                    Renderer.drawString(g, 1, GameLoop.texts[214] + " " + (selectedStage + 1), 320, scrollY - singleUnit, 3);
                    // An unlocked stage on state 5 gets sprite 444 + stage over its panel, plus
                    // particles every third frame spread up to 52 px to either side, since
                    // nextInt() % 53 runs from -52 to 52.
                    if(RaceGame.stageUnlocked[selectedStage] == 1 && GameLoop.state == 5){
                        Renderer.drawSprite(444 + selectedStage, panelOffsetX + (Renderer.spriteInfo[22][4] >> 1), 180 - (Renderer.spriteInfo[22][4] >> 1), 0, 0);
                        if(GameLoop.frameCount % 3 == 0) {
                            Renderer.addParticle(panelOffsetX + (Renderer.spriteInfo[22][4] >> 1) + GameCanvas.random.nextInt() % 53, 180 - (Renderer.spriteInfo[22][4] >> 1) + 40 + GameCanvas.randomModulo(40), (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 6, (byte) 6,
                                    (byte) -1, (byte) -1, (byte) 30, 0xffffff, (byte) 3);
                        }
                        Renderer.drawOverlay(g, true);
                    }
                }
                // Sprites 14 and 15 beside the stage name blink, visible 4 frames in every 6. They
                // show only when worldBonusLevel offers more than one stage.
                if (phase == 0 && RaceGame.worldBonusLevel > 0 && GameLoop.frameCount % 6 >= 2){
                    Renderer.drawSprite(14, 160, scrollY, 0, 0);
                    Renderer.drawSprite(15, 480, scrollY, 0, 0);
                }
                paintWorld(g);
                // Phase heading texts[172 + phase], shown from the third frame.
                if (frameCounter >= 3) {
                    Renderer.drawString(g, 1, GameLoop.texts[172 + phase], 320, 11 + (Renderer.offsets[1] >> 2) + Renderer.metrics[0], 17);
                }
                if (phase >= 1){
                    // slideX halves its gap to slideTarget and snaps within 2 px, and moving stays
                    // true meanwhile, which blocks input. The stats box is drawn only on state 5,
                    // since states 6 and 7 skip phase 2.
                    if (Math.abs(slideX - slideTarget) > 2) {
                        slideX = (slideTarget + slideX) / 2;
                        moving = true;
                    } else {
                        slideX = slideTarget;
                        moving = false;
                    }
                    if (GameLoop.state == 5) {
                        paintStats(g, slideX, statsTop);
                    }
                }
                // Phase 3 lays a black banner across the middle of the map with the question
                // texts[227] and the two choices at x 213 and 426.
                if (phase == 3){
                    g.setColor(0);
                    g.fillRect(0, mapMiddleY - Renderer.metrics[0] - 2, 640, Renderer.metrics[0] * 2 + 3);
                    Renderer.drawString(g, 0, GameLoop.texts[227], 320, mapMiddleY - (Renderer.offsets[1] >> 2), 65);
                    Renderer.drawString(g, 0, GameLoop.texts[43], 213, mapMiddleY + (Renderer.offsets[1] >> 2), 17);
                    Renderer.drawString(g, 0, GameLoop.texts[42], 426, mapMiddleY + (Renderer.offsets[1] >> 2), 17);
                    // confirmYes places the blinking sprites at x 426, under texts[42], when
                    // true, or at 213, under texts[43], when false. handleInput starts the race
                    // only when it is true.
                    int dx = confirmYes?426:213;
                    if (GameLoop.frameCount % 6 >= 2) {Renderer.drawSprite(14, dx - 80, mapMiddleY + (Renderer.offsets[0] >> 1) + (Renderer.offsets[1] >> 2), 0, 0);Renderer.drawSprite(15, dx + 80, mapMiddleY + (Renderer.offsets[0] >> 1) + (Renderer.offsets[1] >> 2), 0, 0);}
                }
                stageTimer += 2;
                // States 6 and 7 draw no message bar in phase 0, because their message is set only
                // when the map opens.
                if(phase == 0&&GameLoop.state != 5){break;}
                paintMessageBar(g);
                return;
            }
            case 11:
                paintBackground(g);
                paintWorld(g);
                drawDecorations();
                if(pageTexts.length > 1) {
                    Renderer.drawString(g, 0, (pageIndex + 1) + "/" + (pageTexts.length), 320, 360, 65);
                    if (GameLoop.frameCount % 10 < 8) {Renderer.drawSprite(14, 240, 359 - Renderer.spriteInfo[14][6] - 3, 0, 0);Renderer.drawSprite(15, 400, 359- Renderer.spriteInfo[14][6]-3, 0, 0);}
                }
                if (frameCounter >= 6) {
                    Renderer.drawParagraph(g, pageTexts[pageIndex], drawFlags, 320, pageTextY, 580, 1, -1, Renderer.metrics[1] + 1, 0x11, false);
                    return;
                }
                break;
            case 12:
            case 13:
                // States 12 and 13 paint a plain full-screen fill. 13 then centres the final
                // image, and 12 centres texts[144] with GameLoop.font.
                g.setColor(1);
                g.fillRect(0, 0, 640, 360);
                if (GameLoop.state == 13) {
                    g.drawImage(lastImage, 320, 180, 3);
                    return;
                }
                GameLoop.font.drawString(g,GameLoop.texts[144],320,180,3);
                return;
            case 14:
                paintBackground(g);
                paintWorld(g);
                // The large picture 28 + rider appears once the frame art is complete.
                if(frameCounter > highlightDelay) {
                    Renderer.drawSprite(28 + selectedRider, 160, 202 , 0, 3);
                }
                drawDecorations();
                if (!editingName) {
                    // Rows sit 2 * metrics[0] apart around menuPositions[14][1]. That y is 138 + 2
                    // * metrics[0], so row 1 always lands at y 138, row 2 at 138 + 2 * metrics[0],
                    // and the action row 2 * metrics[0] lower again. Rows without focus get flag
                    // 256.
                    short colLeftX = menuPositions[14][0];
                    int colRowY = menuPositions[14][1] - Renderer.metrics[0] * 3;
                    String overlayLabel = "";
                    if(frameCounter > highlightDelay) {
                        int row1Y = colRowY + Renderer.metrics[0];
                        if (choiceIndex == 0) {
                            overlayLabel = playerName;
                        }
                        Renderer.drawString(g, 1, GameLoop.texts[147], colLeftX, row1Y - 3, 0x44 | (choiceIndex == 0 ? 0 : 256));
                        Renderer.drawString(g, 1, playerName, colLeftX, row1Y + 3, 0x14 | (choiceIndex == 0 ? 0 : 256));
                        int row2Y = row1Y + Renderer.metrics[0] * 2;
                        if (choiceIndex == 1) {
                            overlayLabel = String.valueOf(selectedOutfit + 1);
                        }
                        Renderer.drawString(g, 1, GameLoop.texts[150], colLeftX, row2Y - 3, 0x44 | (choiceIndex == 1 ? 0 : 256));
                        Renderer.drawString(g, 1, String.valueOf(selectedOutfit + 1), colLeftX, row2Y + 3, 0x14 | (choiceIndex == 1 ? 0 : 256));
                        int row3Y = row2Y + Renderer.metrics[0] * 2;
                        Renderer.drawString(g, 1, !profileSaved ? GameLoop.texts[149] : GameLoop.texts[148], colLeftX, row3Y, 6 | (choiceIndex == 2 ? 0 : 256));
                        // Two arrows around the focused value are visible 3 frames in 8. The right
                        // one moves by the width of overlayLabel, the value of the focused row.
                        // Their y formula follows the same row spacing, centred on row 2.
                        if (choiceIndex != 2 && (GameLoop.frameCount & 7) <= 2) {
                            Renderer.drawSprite(14, colLeftX - 4, menuPositions[14][1] + Renderer.offsets[0] / 2 + Renderer.metrics[0] * 2 * (choiceIndex - 1) + 3, 0, 0);
                            Renderer.drawSprite(15, colLeftX + 4 + Renderer.stringWidth(overlayLabel), menuPositions[14][1] + Renderer.offsets[0] / 2 + Renderer.metrics[0] * 2 * (choiceIndex - 1) + 3, 0, 0);
                        }
                    }
                    if (choiceIndex == 2) {
                        Renderer.drawSprite(15, colLeftX - 8, menuPositions[14][1] + Renderer.offsets[0] / 2 + Renderer.metrics[0] * 2 * (choiceIndex - 1) - 8, 0, 0);
                        // leftSpriteIndex follows the focused row: 4 or 1 on the action row, chosen by
                        // profileSaved, and 0 elsewhere.
                        GameCanvas.leftSpriteIndex = !profileSaved? (byte)4: (byte)1;
                        break;
                    }
                    GameCanvas.leftSpriteIndex = 0;
                    return;
                }
                if (editingName) {
                    // Name editor: a black band 4 rows high centred on y 180 with a 9 px
                    // background-coloured strip below it. Cursor sprites 16 and 17 sit above and
                    // below the current cell, hidden one frame in 6. The 9 letters are 58 px apart
                    // from x 89, each underlined at the width of 'W'.
                    g.setColor(0);
                    g.fillRect(0, 180 - Renderer.metrics[0] * 2, 640, Renderer.metrics[0] * 4);
                    applyBackgroundColor();
                    g.fillRect(0, 180 + Renderer.metrics[0] * 2, 640, 9);
                    if (GameLoop.frameCount % 6 != 1) {
                        Renderer.drawSprite(16, 88 + 58 * cellIndex, 180 - rowOffsetY, 0, 0);
                    }
                    if (GameLoop.frameCount % 6 != 1) {
                        Renderer.drawSprite(17, 88 + 58 * cellIndex, 180 + rowOffsetY, 0, 0);
                    }
                    g.setColor(0xffffff);
                    int underlineW = Renderer.stringWidth("W");
                    for (int i = 0; i < 9; i++) {
                        Renderer.drawString(g, 0, String.valueOf(alphabet[nameChars[i]]), 89 + 58 * i, 180, 3);
                        g.fillRect(89 + 58 * i - underlineW / 2, 180 + Renderer.metrics[0] / 2 + 1, underlineW, 1);
                    }
                    return;
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                // The list appears from the sixth frame. State 19 adds a black footer with the
                // upgrade percentage.
                paintBackground(g);
                paintWorld(g);
                drawDecorations();
                if (frameCounter >= 6) {
                    paintList(g);
                }
                if (GameLoop.state == 19){
                    g.setColor(0);
                    g.fillRect(0,360-Renderer.metrics[1],640,Renderer.metrics[1]);
                    // Percent from upgradeLevel out of 5, so 3 shows 60.
                    Renderer.drawString(g, 1, (RaceGame.upgradeLevel * 100 / 5) + GameLoop.texts[106], 320, 360, 321);
                    return;
                }
                break;
            case 20:
            case 21:
            case 22:
                paintBackground(g);
                paintWorld(g);
                drawDecorations();
                paintBookPanel(g);
                return;
            case 25:
                paintBackground(g);
                paintWorld(g);
                paintMenu(g);
                drawDecorations();
                paintMessageBar(g);
                break;
            case 33:
            case 34:
            case 35:
            case 36:
                paintBackground(g);
                paintWorld(g);
                drawDecorations();
                if (frameCounter >= 6) {
                    // Text appears from the sixth frame. The page counter 'n/total' sits at the
                    // bottom, between arrows visible 8 frames in 10.
                    Renderer.drawParagraph(g, helpPages[helpPageIndex], drawFlags, 320, helpTextY, 580, 1, -1, helpLineSpacing, 3, false);
                }
                Renderer.drawString(g, 0, (helpPageIndex + 1) + "/" + (helpPages.length), 320, 360, 65);
                if (GameLoop.frameCount % 10 < 8) {Renderer.drawSprite(14, 240, 359 - Renderer.spriteInfo[14][6] - 3, 0, 0);Renderer.drawSprite(15, 400, 359- Renderer.spriteInfo[14][6]-3, 0, 0); return;}
                break;
            case 99:
                g.setColor(0);
                g.fillRect(0, 0, 640, 360);
                if (GameLoop.font != null) {
                    // Shows texts[40] near the bottom only once GameLoop.font exists. Otherwise
                    // the screen is plain black.
                    Renderer.drawString(g, 0, GameLoop.texts[40], 320, 338, 3);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static void updateBackground() {
        // Each call advances the fade by one frame. Past 80, the current stop becomes the start,
        // bgIndex moves on (wrapping after 9 stops) and the frame restarts at 0, leaving bgR, bgG
        // and bgB as they were. Frames 1 to 79 interpolate: from R 0 to 40, frame 40 gives 40 * 40
        // / 80 = 20. Frame 80 changes nothing, so one fade spans 81 calls.
        bgFrame++;
        if (bgFrame > 80) {
            bgFromR = colorSteps[bgIndex][0];
            bgFromG = colorSteps[bgIndex][1];
            bgFromB = colorSteps[bgIndex][2];
            bgIndex++;
            if (bgIndex >= colorSteps.length) {
                bgIndex = 0;
            }
            bgToR = colorSteps[bgIndex][0];
            bgToG = colorSteps[bgIndex][1];
            bgToB = colorSteps[bgIndex][2];
            bgFrame = 0;
            return;
        }
        if (bgFrame < 80) {
            bgR = (short) (bgFromR + (bgToR - bgFromR) * bgFrame / 80);
            bgG = (short) (bgFromG + (bgToG - bgFromG) * bgFrame / 80);
            bgB = (short) (bgFromB + (bgToB - bgFromB) * bgFrame / 80);
        }
    }

    public static void applyBackgroundColor() {
        // Inverts each channel from 205, so bgR 0 gives 205 and 150 gives 55. The result is stored
        // in bgColor and set on Renderer.graphics, and serves as the shadow colour under frame
        // shapes, bars and panels.
        bgColor = (205- bgR) << 16 |(205-bgG) << 8 | (205-bgB);
        Renderer.graphics.setColor(bgColor);
    }

    private static void paintBackground(Graphics g) {
        // Advances the fade and the bubbles once per call, so both move at paint rate on every
        // screen that uses this background.
        updateBackground();
        for (int i = 0; i < bgBands; i++) {
            // Bands get lighter downward by bgBandStep each. 20 bands of 19 px cover 380 px, which
            // runs past the 360 px screen.
            g.setColor((bgR + i * bgBandStep), (bgG + i * bgBandStep), (bgB + i * bgBandStep));
            g.fillRect(0, i * (360 / bgBands + 1), 640, 360 / bgBands + 1);
        }
        spawnTimer++;
        // After spawnInterval ticks, the first slot whose x is 0 gets a random x from 0 to 639 and
        // y -36. A slot with x 0 counts as free, and when all 8 slots are in use the spawn is
        // skipped.
        if (spawnTimer > spawnInterval) {
            for (int i = 0; i < bubbles.length; i++) {
                if (bubbles[i][0] == 0) {
                    bubbles[i][0] = Math.abs(random.nextInt() % 640);
                    bubbles[i][1] = -36;
                    break;
                }
            }
            spawnTimer = 0;
        }
        // Bubbles move and draw only in states above 0: 2 px down per paint, sprite 18 or 19 by
        // slot parity. A slot is freed once its bubble passes y 360.
        if(GameLoop.state>0) {
            for (int i = 0; i < bubbles.length; i++) {
                if (bubbles[i][0] != 0) {
                    bubbles[i][1] += 2;
                    Renderer.drawSprite(18 + i % 2, bubbles[i][0], bubbles[i][1], 0, 0);
                    if (bubbles[i][1] > 360) {
                        bubbles[i][0] = 0;
                    }
                }
            }
        }
    }

    private static void drawDecorations() {
        // Decoration i appears at frame highlightDelay + i, as sprite 21 on that first frame and
        // sprite 20 afterwards. Its sway reads wobbleX and wobbleY at (animTick + 10 * i) modulo
        // length - 1, so neighbouring decorations are 10 ticks apart in the cycle.
        animTick++;
        if (decorationPositions[decorationSet] != null) {
            for (int i = 0; i < decorationPositions[decorationSet].length; i++) {
                if (frameCounter >= highlightDelay + i) {
                    Renderer.drawSprite(frameCounter == highlightDelay + i ? 21 : 20, decorationPositions[decorationSet][i][0] + wobbleX[(animTick + i * 10) % (wobbleX.length - 1)], decorationPositions[decorationSet][i][1] + wobbleY[(animTick + i * 10) % (wobbleY.length - 1)], 0, 0);
                }
            }
        }
    }

    // Level frame art: a shadow pass first, then the coloured shapes.
    private static void paintWorld(Graphics g) {
        // Each shape takes three rows: {type, colour, shadow}, then its x values, then its y
        // values. Type 0 is a round rectangle and type 1 a rectangle, both as x, width / y,
        // height. Type 2 passes three points to Renderer.fillTriangle. Shape n appears once
        // frameCounter passes n, so the frame builds up one shape per frame.
        if (levelShapes[levelIndex] != null) {
            // The first pass draws shadows in the background colour, only for shapes whose third
            // header value is 1. They are shifted 9 px down, and rectangles get a 9 px strip under
            // their bottom edge. The second pass fills every visible shape in its own colour on
            // top.
            for (int i = 0; i < levelShapes[levelIndex].length; i += 3) {
                if (frameCounter > i / 3 && levelShapes[levelIndex][i][2] == 1) {
                    applyBackgroundColor();
                    // Round rectangles pass their own y and height again as the arc width and
                    // height.
                    if (levelShapes[levelIndex][i][0] == 0) { g.fillRoundRect(levelShapes[levelIndex][i + 1][0], levelShapes[levelIndex][i + 2][0] + 9, levelShapes[levelIndex][i + 1][1], levelShapes[levelIndex][i + 2][1], levelShapes[levelIndex][i + 2][0], levelShapes[levelIndex][i + 2][1]);
                    } else if(levelShapes[levelIndex][i][0]==1){g.fillRect(levelShapes[levelIndex][i + 1][0], levelShapes[levelIndex][i + 2][0]  + levelShapes[levelIndex][i + 2][1], levelShapes[levelIndex][i + 1][1], 9);}
                    else if(levelShapes[levelIndex][i][0]==2){
                        Renderer.fillTriangle(g, levelShapes[levelIndex][i + 1][0], levelShapes[levelIndex][i + 2][0] + 9, levelShapes[levelIndex][i + 1][1], levelShapes[levelIndex][i + 2][1]+9, levelShapes[levelIndex][i + 1][2], levelShapes[levelIndex][i + 2][2] + 9);
                    }
                }
            }
            for (int i = 0; i < levelShapes[levelIndex].length; i += 3) {
                if (frameCounter > i / 3) {
                    g.setColor(levelShapes[levelIndex][i][1]);
                    if(levelShapes[levelIndex][i][0]==1) {
                        g.fillRect(levelShapes[levelIndex][i + 1][0], levelShapes[levelIndex][i + 2][0],  levelShapes[levelIndex][i + 1][1], levelShapes[levelIndex][i + 2][1]);
                    }
                    else if(levelShapes[levelIndex][i][0] == 2){
                        Renderer.fillTriangle(g, levelShapes[levelIndex][i + 1][0], levelShapes[levelIndex][i + 2][0],  levelShapes[levelIndex][i + 1][1], levelShapes[levelIndex][i + 2][1],  levelShapes[levelIndex][i + 1][2], levelShapes[levelIndex][i + 2][2]);
                    }
                    else if(levelShapes[levelIndex][i][0] == 0) {
                        g.fillRoundRect(levelShapes[levelIndex][i + 1][0], levelShapes[levelIndex][i + 2][0], levelShapes[levelIndex][i + 1][1], levelShapes[levelIndex][i + 2][1], levelShapes[levelIndex][i + 2][0], levelShapes[levelIndex][i + 2][1]);
                        g.setColor(0); g.fillRoundRect(-10,-5,-10,-5,5,5);
                    }
                }
            }
        }
        // Header text, upper-cased, from frame 9. On the stage screens it is raised by half of
        // offsets[1].
        if (titleIds[GameLoop.state] != -1 && frameCounter >= 9) {
            if(GameLoop.state == 5 || GameLoop.state == 7 || GameLoop.state == 6){
                Renderer.drawString(g, 0, GameLoop.texts[titleIds[GameLoop.state]].toUpperCase(), 320, titleY + (rowHeight >> 1) - 11-(Renderer.offsets[1] >> 1), 3);
                return;
            }
            Renderer.drawString(g, 0, GameLoop.texts[titleIds[GameLoop.state]].toUpperCase(), 320, titleY + (rowHeight >> 1) - 11, 3);
        }
    }

    private static void paintMenu(Graphics g) {
        // The menu is drawn only over a non-null art set and after its build-up, so state 0's null
        // set never shows one.
        if (levelShapes[levelIndex] != null && frameCounter > highlightDelay) {
            SelectionMenu.drawMenu(g);
        }
    }

    public static void handleInput() {
        // No key is read until the frame art is complete and nothing is easing. The back key, bit
        // 6, follows nextScreen first where the state has an entry. States 3, 5 to 7 and 14 have
        // -1 there and handle bit 6 themselves.
        if (frameCounter > highlightDelay && !moving) {
            if (nextScreen[GameLoop.state] != -1 && GameCanvas.consumeKeyBit((byte) 6, true)) {
                GameLoop.requestState(nextScreen[GameLoop.state]);
                return;
            }
            switch (GameLoop.state) {
                case 1:
                    // Confirming a language stores its row, sets SaveManager state 1, moves to
                    // state 2 and writes slot 2.
                    SelectionMenu.handleInput();
                    if (SelectionMenu.inputLocked) {
                        selectedLanguage = SelectionMenu.selectedRow;
                        SaveManager.setState((byte) 1);
                        GameLoop.requestState(2);
                        SaveManager.save(2);
                        return;
                    }
                    break;
                case 2:
                    SelectionMenu.handleInput();
                    SelectionMenu.handleInput();
                    if (SelectionMenu.inputLocked) {
                        // Row 0 turns music off and any other row turns it on. Both rows lead to
                        // state 3 through currentStates.
                        MusicManager.enabled = SelectionMenu.selectedRow != 0;
                        if (currentStates[SelectionMenu.selectedRow] != -1) {
                            GameLoop.requestState(currentStates[SelectionMenu.selectedRow]);
                            return;
                        }
                    }
                    break;
                case 3:
                    SelectionMenu.handleInput();
                    if (SelectionMenu.inputLocked && currentStates[SelectionMenu.selectedRow] != -1) {
                        // An entry targeting 13 does not enter it. It unlocks the menu and
                        // opens GameLoop.portalUrl instead.
                        if (currentStates[SelectionMenu.selectedRow] == 13) {
                            SelectionMenu.inputLocked = false;
                            GameLoop.openUrl(GameLoop.portalUrl);
                        } else {
                            GameLoop.requestState(currentStates[SelectionMenu.selectedRow]);
                        }
                    }
                    // Bit 6 on the main menu opens the exit prompt, state 12.
                    if (GameCanvas.consumeKeyBit((byte) 6, true)) {
                        GameLoop.requestState(12);
                        return;
                    }
                    break;
                case 4:
                    SelectionMenu.handleInput();
                    if (SelectionMenu.inputLocked && currentStates[SelectionMenu.selectedRow] != -1) {
                        // Entries leading to state 5 pass through state 14 first unless careerSaved or
                        // profileSaved is set.
                        if (currentStates[SelectionMenu.selectedRow] == 5) {
                            if (careerSaved || profileSaved) {
                                GameLoop.requestState(5);
                            } else {
                                GameLoop.requestState(14);
                            }
                        } else {
                            GameLoop.requestState(currentStates[SelectionMenu.selectedRow]);
                        }
                        return;
                    }
                    break;
                case 5:
                case 6:
                case 7: {
                    if (GameCanvas.consumeKeyBit((byte) 6, true)) {
                        // Back steps one phase: 0 returns to the main menu, 1 returns to stage
                        // choice with the map sliding out left, 2 returns to 1 with the stats box
                        // sent right, and 3 returns to 1 with confirmYes reset. Messages for
                        // states 6 and 7 are refreshed on the way.
                        switch (phase) {
                            case 0:
                                GameLoop.requestState(3);
                                break;
                            case 1:
                                phase = 0;
                                stageTimer = 0;
                                panelTargetX = panelCenterX;
                                panelTargetOffsetX = 320;
                                sideTargetX = sideBaseX;
                                mapBaseX = 0;
                                mapBaseTargetX = -640;
                                break;
                            case 2:
                                phase = 1;
                                stageTimer = 0;
                                if (GameLoop.state == 6) {
                                    setMessage(GameLoop.texts[224] + RaceGame.challengeBest[selectedStage][selectedSide]);
                                }
                                if (GameLoop.state == 7) {
                                    if(RaceGame.stageStars[selectedStage*2+selectedSide] == 0){
                                        setMessage(GameLoop.texts[228] + " -");
                                    }else {
                                        setMessage(GameLoop.texts[228] + RaceGame.stageStars[selectedStage * 2 + selectedSide]);
                                    }
                                }
                                slideTarget = 640;
                                break;
                            case 3:
                                phase = 1;
                                stageTimer = 0;
                                confirmYes = true;
                                if (GameLoop.state == 6) {
                                    setMessage(GameLoop.texts[224] + RaceGame.challengeBest[selectedStage][selectedSide]);
                                }
                                if (GameLoop.state == 7) {
                                    if(RaceGame.stageStars[selectedStage*2+selectedSide] == 0){
                                        setMessage(GameLoop.texts[228] + " -");
                                    }else {
                                        setMessage(GameLoop.texts[228] + RaceGame.stageStars[selectedStage * 2 + selectedSide]);
                                    }
                                }
                                break;
                            default:
                                phase--;
                                stageTimer = 0;
                                break;
                        }
                    }
                    if (phase == 0) {
                        if (GameCanvas.consumeKeyBit((byte) 2, true) && !busy) {
                            // Cycles through the stages opened so far. With worldBonusLevel 2 there
                            // are 3, and left from 0 gives (0 - 1 + 3) % 3 = 2. busy blocks this
                            // while update reloads the map sprites.
                            selectedStage = (selectedStage - 1 + (RaceGame.worldBonusLevel + 1)) % (RaceGame.worldBonusLevel + 1);
                        } else if (GameCanvas.consumeKeyBit((byte) 3, true) && !busy) {
                            selectedStage = (selectedStage + 1 + (RaceGame.worldBonusLevel + 1)) % (RaceGame.worldBonusLevel + 1);
                        } else if (GameCanvas.consumeKeyBit((byte) 6, true)) {
                            GameLoop.requestState(4);
                        }
                    } else if (phase == 1) {
                        // Left and right pick side 0 or 1 and keep selectedDepth, so the point at
                        // the same depth on the other side becomes the target. Both sides of a
                        // stage have the same point count.
                        if (GameCanvas.consumeKeyBit((byte) 2, true)) {
                            selectedSide = 0; // left side
                            mapTargetX = branchPoints[selectedStage][selectedSide][selectedDepth][0]; mapTargetY = branchPoints[selectedStage][selectedSide][selectedDepth][1];
                            if (GameLoop.state == 6) {
                                setMessage(GameLoop.texts[224] + RaceGame.challengeBest[selectedStage][selectedSide]);
                            }
                            if (GameLoop.state == 7) {
                                if(RaceGame.stageStars[selectedStage*2+selectedSide] == 0){
                                    setMessage(GameLoop.texts[228] + " -");
                                }else {
                                    setMessage(GameLoop.texts[228] + RaceGame.stageStars[selectedStage * 2 + selectedSide]);
                                }
                            }
                        } else if (GameCanvas.consumeKeyBit((byte) 3, true)) {
                            selectedSide = 1; // right side
                            mapTargetX = branchPoints[selectedStage][selectedSide][selectedDepth][0]; mapTargetY = branchPoints[selectedStage][selectedSide][selectedDepth][1];
                            if (GameLoop.state == 6) {
                                setMessage(GameLoop.texts[224] + RaceGame.challengeBest[selectedStage][selectedSide]);
                            }
                            if (GameLoop.state == 7) {
                                if(RaceGame.stageStars[selectedStage*2+selectedSide] == 0){
                                    setMessage(GameLoop.texts[228] + " -");
                                }else {
                                    setMessage(GameLoop.texts[228] + RaceGame.stageStars[selectedStage * 2 + selectedSide]);
                                }
                            }
                        } else if (GameCanvas.consumeKeyBit((byte) 0, true)) {
                            // Up moves toward point 0, and down toward the last selectable point,
                            // length - 2.
                            if (selectedDepth > 0) { selectedDepth--; mapTargetX = branchPoints[selectedStage][selectedSide][selectedDepth][0]; mapTargetY = branchPoints[selectedStage][selectedSide][selectedDepth][1];}
                        } else if (GameCanvas.consumeKeyBit((byte) 1, true)) {
                            if (selectedDepth < branchPoints[selectedStage][selectedSide].length-2) { selectedDepth++; mapTargetX = branchPoints[selectedStage][selectedSide][selectedDepth][0]; mapTargetY = branchPoints[selectedStage][selectedSide][selectedDepth][1];}
                        } else if (GameCanvas.consumeKeyBit((byte) 5, true)||GameCanvas.consumeKeyBit((byte) 4, true)) {
                            // States 6 and 7 skip the phase 2 stats slide and go straight to the
                            // phase 3 confirmation, with confirmYes preset to true.
                            if (GameLoop.state == 6||GameLoop.state == 7) {phase = 3;  slideX = 0; slideTarget = -640;confirmYes = true;
                            } else {
                                phase = 2; stageTimer = 0; slideX = 640; slideTarget = 0;
                            }
                        }
                    }else if (phase == 2) {
                        if (GameCanvas.consumeKeyBit((byte) 5, true)||GameCanvas.consumeKeyBit((byte) 4, true)) { phase = 3;  slideX = 0; slideTarget = -640;confirmYes = true;}
                    }else if (phase == 3) {
                        if (GameCanvas.consumeKeyBit((byte) 2, true) ||GameCanvas.consumeKeyBit((byte) 3, true)) {
                            confirmYes = !confirmYes;
                        }else if (GameCanvas.consumeKeyBit((byte) 5, true)||GameCanvas.consumeKeyBit((byte) 4, true)) {
                            if(confirmYes) {
                                // The race index is stage * 2 + side, the same layout stageStars,
                                // stageBest and stageCleared use. Stage 1, right side gives 3.
                                RaceGame.stageIndex = selectedStage * 2 + selectedSide;
                                GameLoop.requestState(117);
                            }else{
                                phase = 1; stageTimer = 0;
                            }
                        }
                    }
                    return;
                }
                case 8:
                case 10:
                    SelectionMenu.handleInput();
                    if (SelectionMenu.inputLocked) {
                        // A row whose state is -1 unlocks the menu and stays on this screen.
                        if (menuStates[GameLoop.state][SelectionMenu.selectedRow] == -1) {
                            SelectionMenu.inputLocked = false;
                        } else {
                            GameLoop.requestState(menuStates[GameLoop.state][SelectionMenu.selectedRow]);
                        }
                        return;
                    }
                    break;
                case 9:
                    SelectionMenu.handleInput();
                    if (SelectionMenu.inputLocked) {
                        // Confirming row currentItemCount - 1 opens state 15. The other changes
                        // take effect as soon as the selection moves.
                        if (SelectionMenu.selectedRow == currentItemCount-1) {
                            GameLoop.requestState(15);
                        }
                    } else if (SelectionMenu.selectionChanged) {
                        if (SelectionMenu.selectedRow == 0) {
                            // Music uses index 0 for off, while vibration uses index 0 for on.
                            // This matches the initial selections set in buildMenu.
                            MusicManager.enabled = SelectionMenu.selectedIndices[0] != 0;
                            if (MusicManager.enabled) {
                                // Switching music on is delayed: enabled is cleared again, the
                                // players are recreated, and update sets enabled back as
                                // pendingTicks counts down.
                                pendingTicks = 10;
                                MusicManager.enabled = false;
                            }
                            MusicManager.createPlayers();
                        } else if (GameCanvas.feedbackEnabled && SelectionMenu.selectedRow == 1) {
                            GameCanvas.vibrationEnabled = SelectionMenu.selectedIndices[1] == 0;
                            if (GameCanvas.vibrationEnabled) {
                                // Turning vibration on pulses once through
                                // GameCanvas.vibrate(150).
                                GameCanvas.vibrate(150);
                            }
                        }
                    }
                    break;
                case 14:
                    if (editingName) {
                        if (GameCanvas.consumeKeyBit((byte) 5, true)||GameCanvas.consumeKeyBit((byte) 4, true)) {
                            // Confirm copies the 9 cells through alphabet and trims blanks at both
                            // ends, so cells ' ', 'J', 'O', ' ' give "JO", and an all-blank name
                            // gives an empty string. Back leaves the editor and keeps the old
                            // name.
                            char[] typed = new char[9];
                            for (int i = 0; i < 9; i++) {
                                typed[i] = alphabet[nameChars[i]];
                            }
                            playerName = new String(typed).trim();
                            editingName = false;
                        } else if (GameCanvas.consumeKeyBit((byte) 6, true)) {
                            editingName = false;
                        } else if (GameCanvas.consumeKeyBit((byte) 2, true)) {
                            cellIndex--;
                            if (cellIndex < 0) {
                                cellIndex = 8;
                            }
                        } else if (GameCanvas.consumeKeyBit((byte) 3, true)) {
                            cellIndex++;
                            if (cellIndex > 8) {
                                cellIndex = 0;
                            }
                        }
                    } else {
                        if (GameCanvas.consumeKeyBit((byte) 6, true)){
                            GameLoop.requestState(3);
                        }else if (GameCanvas.consumeKeyBit((byte) 4, true)||GameCanvas.consumeKeyBit((byte) 5, true)) {
                            // Only the action row reacts to confirm. Without a saved profile it
                            // opens book state 20, otherwise it returns to 3, and slot 1 is saved
                            // in both cases.
                            if (choiceIndex == 2) {
                                GameLoop.requestState(!profileSaved?20:3);
                                SaveManager.save(1);
                            }
                        }
                    }
                    return;
                case 15:
                    SelectionMenu.handleInput();
                    if (SelectionMenu.inputLocked){
                        // Language picked again from the options: it is stored as on state 1, then
                        // the screen returns to options state 9.
                        selectedLanguage = SelectionMenu.selectedRow;
                        SaveManager.setState((byte) 1);
                        GameLoop.requestState(9);
                        return;
                    }
                    break;
                case 33:
                case 34:
                case 35:
                case 36:
                    if (codeEnabled) {
                        // Progress advances only on a tick where the expected direction bit of
                        // codeSequence is reported. Any other tick, including one with no key,
                        // resets it to 0. All 12 steps in a row call resetGame and start the count
                        // again.
                        if ((GameCanvas.consumeKeyBit((byte) 0, false) && codeSequence[codeIndex] == 0) || (GameCanvas.consumeKeyBit((byte) 1, false) && codeSequence[codeIndex] == 1) || (GameCanvas.consumeKeyBit((byte) 2, false) && codeSequence[codeIndex] == 2) || (GameCanvas.consumeKeyBit((byte) 3, false) && codeSequence[codeIndex] == 3)) {
                            codeIndex++;
                        } else {
                            codeIndex = 0;
                        }
                        if (codeIndex == codeSequence.length) {
                            resetGame();
                            codeIndex = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void initList(int x, int top, int width, int height, int labelFont, int valueFont) {
        // Sets the box and fonts and resets the row count and scroll. visibleItems is the height
        // divided by the row height, so fonts of 20 and 22 in a 198 px box give 4 rows, with (198
        // - 168) / 2 = 15 px left above them.
        listTop = top;
        listX = x;
        listWidth = width;
        listHeight = height;
        listLabelFont = labelFont;
        listValueFont = valueFont;
        listCount = 0;
        listFirstRow = 0;
        listRowHeight = Renderer.metrics[labelFont] + Renderer.metrics[valueFont];
        visibleItems = height / listRowHeight;
        listTop = top;
        if (listLabels == null) {
            listLabels = new String[16];
        }
        if (listValues == null) {
            listValues = new String[16];
        }
    }

    private static void addListItem(String label, String value) {
        // Appends at listCount with no bound check, relying on the 16 slots of initList.
        listLabels[listCount] = label;
        listValues[listCount] = value;
        listCount++;
    }

    public static void moveListSelection() {
        // Up stops at row 0.
        if (GameCanvas.consumeKeyBit((byte) 0, true)) {
            listFirstRow--;
            if (listFirstRow < 0) {
                listFirstRow = 0;
                return;
            }
        } else if (GameCanvas.consumeKeyBit((byte) 1, true)) {
            listFirstRow++;
            // Down stops once the last entry is in view: listFirstRow never goes past listCount -
            // visibleItems.
            if (listFirstRow >= listCount - visibleItems) {
                listFirstRow = listCount - visibleItems;
            }
        }
    }

    public static void paintList(Graphics g) {
        // Draws visibleItems rows from listFirstRow, so the list must hold at least listFirstRow +
        // visibleItems entries.
        int row = listFirstRow;
        int offset = (listHeight - visibleItems * listRowHeight) / 2;
        int y = listTop + offset;
        for (int i = 0; i < visibleItems; i++) {
            // An empty label pulls y up by one label line before the value is drawn, so the value
            // sits on the label's line and the row takes only the value font's height.
            if (listLabels[row].equals("")) {
                y -= Renderer.metrics[listLabelFont];
            } else {
                Renderer.drawString(g, listLabelFont, listLabels[row], listX - 25, y, 20);
            }
            // Values are right-aligned at listX + listWidth, one label line lower. Rows from 8 on
            // whose value is texts[105], the locked rows of buildMenuItems, get flag 256.
            Renderer.drawString(g, listValueFont, listValues[row], listX + listWidth, y + Renderer.metrics[listLabelFont], 24 | (row >= 8 && listValues[row].equals(GameLoop.texts[105]) ? 256 : 0));
            y += listRowHeight;
            row++;
        }
        // Arrows above and below the list are visible 4 frames in 6, each only when rows are
        // hidden in its direction.
        if (GameLoop.frameCount % 6 >= 2) {
            if (listFirstRow > 0) {
                Renderer.drawSprite(16, listX + listWidth / 2, listTop + 3, 0, 0);
            }
            if (listFirstRow + visibleItems < listCount) {
                Renderer.drawSprite(17, listX + listWidth / 2, listTop + listHeight - 3, 0, 0);
            }
        }
    }

    public static void initDialog(int centerY, int textId, int lineFont, int rowFont, boolean defaultYes, boolean choice) {
        // Stores the choice settings and wraps text id textId at 560 px through the shared textIds
        // buffer.
        dialogFont = lineFont;
        dialogRowFont = rowFont;
        dialogConfirmed = false;
        dialogChoice = choice;
        dialogDefaultYes = defaultYes;
        textIds[0] = (short) textId;
        // Only the first flag is cleared, since the dialog text is a single id.
        drawFlags[0] = 0;
        byte lines = Renderer.wrapLines(textIds, 560);
        // The height is a 44 px top margin, the wrapped lines, one row of the button font and 45 px below.
        // For example, 2 lines, fonts 20 px high and centre 180 give height 149, top 106 and
        // button row 213.
        dialogHeight = 44 + Renderer.metrics[lineFont] * lines + Renderer.metrics[rowFont] + 45;
        dialogTop = centerY - dialogHeight / 2;
        dialogRowY = dialogTop + dialogHeight - 22 - Renderer.metrics[dialogRowFont];
    }

    public static void toggleDialogChoice() {
        // Left or right flips dialogChoice. Bit 4 or 5 sets dialogConfirmed, which stays set until
        // the next initDialog.
        if (GameCanvas.consumeKeyBit((byte) 2, true) || GameCanvas.consumeKeyBit((byte) 3, true)) {
            dialogChoice = !dialogChoice;
            return;
        }
        if (GameCanvas.consumeKeyBit((byte) 4, true) || GameCanvas.consumeKeyBit((byte) 5, true)) {
            dialogConfirmed = true;
        }
    }

    public static void paintDialog(Graphics g) {
        // Draws the bar behind the dialog, then its text 22 px below the top, then the two labels
        // at x 160 and 480: texts[42] on the left when dialogDefaultYes, texts[43] otherwise.
        paintBar(g, dialogTop, dialogHeight);
        Renderer.wrappedLines = GameLoop.font.wrapText(textIds, 560);
        int textY = dialogTop + 22 + (Renderer.offsets[1] >> 2);
        Renderer.drawParagraph(g, textIds, drawFlags, 320, textY, 560, dialogFont, -1, Renderer.metrics[dialogFont], 17, false);
        // leftChosen is 1 when dialogChoice equals dialogDefaultYes. It picks which label gets
        // flag 256 and where the blinking sprites go.
        int leftChosen = dialogDefaultYes && dialogChoice || !dialogDefaultYes && !dialogChoice ? 1 : 0;
        Renderer.drawString(g, dialogRowFont, GameLoop.texts[dialogDefaultYes ? 42 : 43].toUpperCase(), 160, dialogRowY + Renderer.offsets[dialogRowFont], 3 | (leftChosen != 0 ? 256 : 0));
        Renderer.drawString(g, dialogRowFont, GameLoop.texts[!dialogDefaultYes ? 42 : 43].toUpperCase(), 480, dialogRowY + Renderer.offsets[dialogRowFont], 3 | (leftChosen == 0 ? 256 : 0));
        if (GameLoop.frameCount % 6 >= 2) {
            Renderer.drawSprite(14, 160 + (leftChosen == 0 ? 320 : 0) - 80, dialogRowY + Renderer.offsets[dialogRowFont], 0, 0);
            Renderer.drawSprite(15, 160 + (leftChosen == 0 ? 320 : 0) + 80, dialogRowY + Renderer.offsets[dialogRowFont], 0, 0);
        }
    }

    public static void paintBar(Graphics g, int y, int height) {
        // Background-coloured shadow 9 px lower with a slanted tail, then the black bar with a
        // wedge rising to 22 px at the right edge above it and one falling to 11 px below it.
        applyBackgroundColor();
        g.fillRect(0, y + 9, 640, height);
        Renderer.fillTriangle(g, 0, y + height + 9, 640, y + height + 11 + 9, 640, y + height + 9);
        g.setColor(0);
        Renderer.fillTriangle(g, 0, y, 640, y - 22, 640, y);
        g.fillRect(0, y, 640, height);
        Renderer.fillTriangle(g, 0, y + height, 640, y + height + 11, 640, y + height);
    }

    /**
     * RaceGame calls this last in every paint, over its panels. The menus keep no fade of their own to
     * lay over a race; the race's particles are stepped and drawn with its scene (RaceGame.drawScene).
     */
    public static void drawFade() {
    }

    public static void buildMenuItems() {
        // 14 rows in all, within the 16 list slots: 9 fixed rows, 4 bonus rows shown once
        // upgradeLevel passes their index, and a last row needing upgradeLevel 5. Locked rows show
        // texts[105].
        for (int i = 0; i < 9; i++) {
            addListItem(GameLoop.texts[moveTextIds[i][0]], GameLoop.texts[moveTextIds[i][1]]);
        }
        for (int i = 0; i < 4; i++) {
            // Bonus row i opens at upgradeLevel i + 1, so level 3 opens three bonus rows and the
            // fourth stays locked.
            if (RaceGame.upgradeLevel > i) {
                addListItem(GameLoop.texts[moveTextIds[9 + i][0]], GameLoop.texts[moveTextIds[9 + i][1]]);
            } else {
                addListItem(GameLoop.texts[moveTextIds[9 + i][0]], GameLoop.texts[105]);
            }
        }
        if (RaceGame.upgradeLevel > 4) {
            addListItem(GameLoop.texts[101], GameLoop.texts[102]);
            return;
        }
        addListItem(GameLoop.texts[101], GameLoop.texts[105]);
    }

    private static void loadGameSprites() {
        // Game sprite set used by the stage map, the setup preview and state 99, with sprite 5
        // recoloured. Callers then showSprite the picture they need and refresh.
        Renderer.setSprites(new short[]{4, 5, 6, 8, 9, 10, 53, 40, 34});
        Renderer.loadRecoloredSprite(5, new byte[]{0, 1, -1});
    }

    private static void paintMap(Graphics g){
        // Black 640 x 180 strip at mapBaseX, the backdrop, and stage art 25 + stage at x + 144.
        // Then both sides' paths are drawn as 2 px lines made of four offset single lines.
        g.setColor(0);
        g.fillRect(mapBaseX, mapTop, 640, 180);
        Renderer.drawBackdrop(g, mapBaseX,mapTop, 640, 180);
        Renderer.drawSprite(25 + selectedStage, mapBaseX + 120 + 24, mapTop, 0, 0);
        for (int side = 0; side < 2; side++) {
            for (int branch = 0; branch < branchPoints[selectedStage][side].length - 1; branch++) {
                // Segments of the selected side blend white toward red by ((frameCount + 6 -
                // branch) & 7) * 32, from 0 to 224, so the pulse runs along the path. The other
                // side stays white.
                g.setColor(side == selectedSide ? Renderer.blendColor(0x00FFFFFF, 0x00FF0000, ((GameLoop.frameCount + ((6-branch) ) & 7) * 32)) : 0x00FFFFFF);
                g.drawLine(branchPoints[selectedStage][side][branch][0] + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch][1],
                        branchPoints[selectedStage][side][branch + 1][0] + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch + 1][1]);
                g.drawLine(branchPoints[selectedStage][side][branch][0] + 1 + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch][1],
                        branchPoints[selectedStage][side][branch + 1][0] + 1 + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch + 1][1]);
                g.drawLine(branchPoints[selectedStage][side][branch][0] + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch][1] + 1,
                        branchPoints[selectedStage][side][branch + 1][0] + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch + 1][1] + 1);
                g.drawLine(branchPoints[selectedStage][side][branch][0] + 1 + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch][1] + 1,
                        branchPoints[selectedStage][side][branch + 1][0] + 1 + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch + 1][1] + 1);
            }
        }
        // One-pixel white edges at the top and bottom of the strip, each with a black line just
        // inside it.
        g.setColor(0x00FFFFFF); g.fillRect(mapBaseX, mapTop, 640, 1);g.fillRect(mapBaseX, mapTop+180-1, 640, 1);g.setColor(0x0); g.fillRect(mapBaseX, mapTop+1, 640, 1); g.fillRect(mapBaseX, mapTop+180-2, 640, 1);
        for (int side = 0; side < 2; side++) {
            for (int branch = 0; branch < branchPoints[selectedStage][side].length; branch++) {
                // Point 0 shows a twin star, black shadow then yellow, when the race counts as
                // done. On state 7 that means a star count of 1. Elsewhere it means best at least
                // the goal, and the right side also needs stageUnlocked. Otherwise sprite 46 is
                // drawn.
                if (branch == 0) {
                    boolean completed = false;
                    if (GameLoop.state == 7) {
                        if(RaceGame.stageStars[selectedStage*2+side] == 1) {
                            completed = true;
                        }
                    } else if (RaceGame.stageBest[selectedStage * 2 + side] >= RaceGame.stageGoals[selectedStage * 2 + side]) {
                        completed = true;
                        if (side == 1 && RaceGame.stageUnlocked[selectedStage] == 0) { completed = false; }
                    }
                    if(completed){
                        Renderer.drawStar(g, branchPoints[selectedStage][side][branch][0] + mapBaseX + 120 + 24 + 1, mapTop+branchPoints[selectedStage][side][branch][1] + 1, 40, 20, 5, GameLoop.frameCount, 0);
                        Renderer.drawStar(g, branchPoints[selectedStage][side][branch][0] + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch][1], 40, 20, 5, GameLoop.frameCount, 0x00FFFF00);
                    } else {
                        Renderer.drawSprite(46, branchPoints[selectedStage][side][branch][0] + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch][1], 0, 0);
                    }
                } else if (branch != branchPoints[selectedStage][side].length - 1 && GameLoop.state == 5) {
                    if (RaceGame.stageCleared[selectedStage * 2 + side][branch - 1]) {
                        Renderer.drawSprite(45, branchPoints[selectedStage][side][branch][0] + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch][1], 0, 0);
                    } else {
                        Renderer.drawSprite(44, branchPoints[selectedStage][side][branch][0] + mapBaseX + 120 + 24, mapTop+branchPoints[selectedStage][side][branch][1], 0, 0);
                    }
                }
            }
        }
    }

    private static void openBook(int book) {
        // Clears the paragraph flags, starts the opening animation on page 0 and hides the whole
        // panel height at first.
        for (int i = 0; i < drawFlags.length; i++) {
            drawFlags[i] = 0;
        }
        panelOpening = true;
        panelClosing = false;
        bookIndex = book;
        pageIndexInBook = 0;
        layoutBookPage(book, true);
        panelSlideOffset = panelHeight;
    }

    private static void layoutBookPage(int book, boolean first) {
        int mostLines = -1;
        // On the first call every page is measured, from last to first, which leaves bookPageLines
        // at page 0, the page shown first.
        if(first) {
            for (int i1 = bookPages[book].length - 1; i1 >= 0; i1--) {
                bookPageLines = Renderer.wrapLines(bookPages[book][i1], bookTextWidth);
                if (bookPageLines > mostLines) {
                    mostLines = bookPageLines;
                }
            }
            // Lines times (metrics[1] - 2) plus 2. For example, 3 lines at metrics[1] 22 give 62 px.
            textBlockHeight = mostLines * (Renderer.metrics[1] - 2) + 2;
            // Shorter text is padded up to bookMinHeight, with the padding split evenly above and
            // below.
            if (textBlockHeight < bookMinHeight) {
                panelHeight = bookMinHeight;
                panelPadding = (bookMinHeight - textBlockHeight) / 2;
            } else {
                panelHeight = textBlockHeight;
                panelPadding = 0;
            }
            panelHeight += 40 * 2;
            // Centres the panel in the space under the header. With rowHeight 42 and panelHeight
            // 150: 53 + (307 - 150) / 2 = 131.
            panelStartY = 11 + rowHeight + (360 - (11 + rowHeight) - panelHeight) / 2;
            panelCenterY = panelStartY + panelHeight / 2;
            panelEaseX = 640;
        }else{
            bookPageLines = Renderer.wrapLines(bookPages[book][pageIndexInBook], bookTextWidth);
        }
        int pageHeight = bookPageLines * (Renderer.metrics[1] - 2) + 2;
        // Each page is centred inside the tallest page's block, after the 40 px top padding and
        // any padding up to bookMinHeight.
        panelTextY = panelStartY + 40 + panelPadding + (textBlockHeight - pageHeight) / 2;
    }

    private static void paintBookPanel(Graphics g) {
        int visibleHeight = panelHeight;
        int iconY;
        // Opening: the visible height grows as panelSlideOffset shrinks by 7/8 per frameSkip step.
        // From 150 the offset goes 131, 114 and on until it reaches 0.
        if (panelOpening) {
            visibleHeight = panelHeight - panelSlideOffset;
            for (int i = 0; i < GameLoop.frameSkip; i++) {
                panelSlideOffset = panelSlideOffset * 7 / 8;
            }
            if (panelSlideOffset <= 0) {
                panelOpening = false;
            }
            iconY = panelCenterY + visibleHeight / 2;
        } else if (panelClosing) {
            visibleHeight = panelHeight;
            if (panelEaseX >= 320) {
                for (int i = 0; i < GameLoop.frameSkip; i++) {
                    panelHeight = panelHeight * 7 / 8;
                }
            }
            iconY = panelCenterY + visibleHeight / 2;
            if (panelEaseX == 0) {
                panelEaseX = 1;
            } else {
                panelEaseX = Math.min(640, panelEaseX * 2);
            }
        } else {
            // Open: panelEaseX halves from 640 toward 0, bringing the icon in from the right and
            // the text in from the left.
            iconY = panelCenterY + visibleHeight / 2;
            panelEaseX /= 2;
            if (panelEaseX < 0) {
                panelEaseX = 0;
            }
        }
        g.setColor(0);
        g.fillRect(0, panelCenterY - visibleHeight / 2, 640, visibleHeight);
        applyBackgroundColor();
        g.fillRect(0, panelCenterY + (visibleHeight >> 1), 640, 9);
        int iconSprite = 32 + bookIcons[bookIndex][pageIndexInBook];
        Renderer.drawSprite(iconSprite, 640 + panelEaseX, iconY, 0, 0);
        String speaker = GameLoop.texts[218 + bookIcons[bookIndex][pageIndexInBook]];
        // bookIcons values 0 to 3 line up with selectedRider. A page spoken by the chosen player
        // shows playerName instead of texts[218 + icon].
        if (iconSprite - 32 == selectedRider) {
            speaker = playerName;
        }
        Renderer.drawString(g, 1, speaker, 640 + panelEaseX - 1, iconY - 1, 584);
        // Page text is drawn only once opening has finished, wrapped again into
        // Renderer.wrappedLines just before drawParagraph.
        if (!panelOpening) {
            Renderer.wrappedLines = GameLoop.font.wrapText(bookPages[bookIndex][pageIndexInBook], bookTextWidth);
            Renderer.drawParagraph(g, bookPages[bookIndex][pageIndexInBook], drawFlags, 20 - panelEaseX, panelTextY, bookTextWidth, 1, -1, Renderer.metrics[1] - 2, 20, false);
        }
    }

    private static void setMessage(String text) {
        message = text;
        Renderer.stringWidth(message);
    }

    private static void paintMessageBar(Graphics g) {
        // Black bar at the bottom with the message centred. 20 px black blocks are filled at both
        // ends after the text.
        g.setColor(0);
        g.fillRect(0, 360 - messageBarHeight, 640, messageBarHeight);
        Renderer.drawString(g, 1, message, 320, 360 - (messageBarHeight >> 1), 3);
        g.fillRect(0, 360 - messageBarHeight, 20, messageBarHeight);
        g.fillRect(620, 360 - messageBarHeight, 20, messageBarHeight);
    }

    private static int totalScore() {
        // Sum of stageBest over races 0 to 5, the stage * 2 + side index for stages 0 to 2.
        int total = 0;
        for (int i = 0; i < 6; i++) {
            total += RaceGame.stageBest[i];
        }
        return total;
    }

    private static int countCollected() {
        // Counts cleared entries across all 6 races, each bounded by that race's trackLayouts
        // length.
        int count = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < RaceGame.trackLayouts[i].length; j++) {
                if (RaceGame.stageCleared[i][j]) {
                    count++;
                }
            }
        }
        return count;
    }

    public static int countStars(int stage, int side) {
        // Cleared entries of one race, bounded by its trackLayouts length. paintStats shows it as
        // the numerator of 'n/count'.
        int count = 0;
        for (int i = 0; i < RaceGame.trackLayouts[stage * 2 + side].length; i++) {
            if (RaceGame.stageCleared[stage * 2 + side][i]) {
                count++;
            }
        }
        return count;
    }

    private static int countMissing() {
        // Uncleared entries on both sides of selectedStage, bounded by the stageCleared array
        // lengths.
        int count = 0;
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < RaceGame.stageCleared[selectedStage * 2 + side].length; i++) {
                if (!RaceGame.stageCleared[selectedStage * 2 + side][i]) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void paintStats(Graphics g, int off, int top) {
        // The box is 560 px wide at 40 + off, with a 70 px right column whose values are
        // right-aligned at 513 + off. count comes from trackLayouts and is compared with countStars
        // for the first tick sprite.
        int count = RaceGame.trackLayouts[selectedStage * 2 + selectedSide].length;
        g.setColor(0);
        g.fillRect(40 + off, top, 560, statsHeight);
        Renderer.drawString(g, 1, GameLoop.texts[80], 57 + off, top + statRowHeight / 2, 6);
        Renderer.drawString(g, 1, countStars(selectedStage, selectedSide) + "/" + count, 40 + off + 560 - 70 - 17, top + statRowHeight / 2, 10);
        int row2Y = statsBarY + (Renderer.offsets[1] >> 2);
        Renderer.drawString(g, 1, GameLoop.texts[81], 57 + off, top + row2Y, 20);
        int row3Y = row2Y + Renderer.metrics[1];
        Renderer.drawString(g, 1, GameLoop.texts[83], 57 + off, top + row3Y, 20);
        Renderer.drawString(g, 1, String.valueOf(RaceGame.stageGoals[selectedStage * 2 + selectedSide]), 40 + off + 560 - 70 - 17, top + row3Y, 24);
        int row4Y = row3Y + Renderer.metrics[1];
        Renderer.drawString(g, 1, GameLoop.texts[84], 57 + off, top + row4Y, 20);
        Renderer.drawString(g, 1, String.valueOf(RaceGame.stageBest[selectedStage * 2 + selectedSide]), 40 + off + 560 - 70 - 17, top + row4Y, 24);

        // Sprite 49 marks the header row when every entry is cleared, and the body when best
        // reaches the goal.
        if (countStars(selectedStage, selectedSide) == count) {
            Renderer.drawSprite(49, 565 + off, top + statRowHeight / 2, 0, 0);
        }
        if (RaceGame.stageBest[selectedStage * 2 + selectedSide] >= RaceGame.stageGoals[selectedStage * 2 + selectedSide]) {
            Renderer.drawSprite(49, 565 + off, top + statRowHeight + statsBodyHeight / 2, 0, 0);
        }
        // 8421504 is 0x808080: a grey outline, plus the row and column dividers.
        g.setColor(8421504);
        g.drawRect(40 + off, top, 559, statsHeight - 1);
        g.fillRect(40 + off, top + statRowHeight, 560, 1);
        g.fillRect(40 + off + 560 - 70, top, 1, statsHeight);
    }

    private static void resetGame() {
        // Sets the values the text-page sequence unlocks: worldBonusLevel 0, upgradeLevel 5 (100 % on
        // screen 19 and every bonus row), outfitCount to maxOutfits, and codeArmed. codeArmed lets bit 1
        // on state 5 skip stages.
        RaceGame.worldBonusLevel = 0;
        // Also clears careerSaved, profileSaved and every stageUnlocked flag, so the next stage
        // entry from state 4 goes through setup screen 14 again.
        careerSaved = false;
        profileSaved = false;
        RaceGame.upgradeLevel = 5;
        outfitCount = maxOutfits;
        codeArmed = true;
        for (int i = 0; i < RaceGame.stageUnlocked.length; i++) {
            RaceGame.stageUnlocked[i] = 0;
        }
    }

    // Start the music track that belongs to the target screen, if not loaded yet.
    public static void loadAssets(int state) {
        // States not listed here, such as 33 to 36 or 117, start no track.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 39:
            case 99:
                // Menu screens share track 0 and stage screens track 8. A track is loaded and
                // scheduled only while its players slot is null, so re-entering a screen does
                // not restart it.
                if (MusicManager.players[0] == null) {
                    MusicManager.createPlayers();
                    MusicManager.schedule((byte) 0, true, 0);
                    return;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                if (MusicManager.players[8] == null) {
                    MusicManager.createPlayers();
                    MusicManager.schedule((byte) 8, true, 0);
                }
                break;
            default:
                break;
        }
    }
}
