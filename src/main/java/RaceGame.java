/*
 * Runs one pseudo-3D race as static state. Track data comes from resources: loadTrackLayouts reads
 * the events text and loadSegments reads one stage's segments, objects and stripes. advanceTrack
 * keeps a ten-slot ring buffer of cross-sections ahead of trackPosition, and drawScene walks it
 * from the farthest ring to the nearest, with drawSegment filling ground, walls, objects, stripes
 * and opponents through the fixed-point project functions. GameLoop drives it through
 * GameLoop.state: enterState prepares a state once, update moves the race and reads keys through
 * updateRace, paint draws, and keyPressed handles menus. checkCollisions scans a 20-slot object
 * ring filled by advanceTrack, and the combo functions move trick points into score and
 * stageScore. loadTrackLayouts must run before a stage starts, because advanceTrack, startEvent
 * and every panel read trackLayouts, stageGoals and bestScores.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so only one race exists at a time, and other classes read and write
 * these fields directly. Most methods use projX and projY as shared scratch outputs.
 */
public final class RaceGame
{
    /**
     * loadSegments opens the resource named by this prefix, an underscore and the stage number;
     * stage 3 gives "/track_3".
     */
    public static String resourcePrefix = "/track";
    /**
     * Indexes the six-entry per-stage tables. stageIndex / 2 indexes stageUnlocked and
     * challengeBest and stageIndex % 2 picks the side, so stages pair up as 0-1, 2-3 and 4-5.
     */
    public static int stageIndex;
    /**
     * Width of the ground tile sprite; drawScene takes the scroll value modulo this width so the
     * tile row repeats without gaps.
     */
    public static int tileWidth;
    /**
     * Set to 2^30 - 1 when a stage starts and reduced by curve-driven amounts each frame.
     * drawScene divides it by 24 and takes it modulo tileWidth, so only its changes move the
     * tiles.
     */
    public static int backgroundScroll;
    // Screen offset of the race view; GameLoop zeroes it at start-up.
    public static int offsetX, offsetY;
    /**
     * RGB triplets for the top of the sky, one row per sky palette. drawScene steps each channel a
     * sixth of the way towards skyColorsBottom per band: red in row 0 goes 70, 83, 96 and so on,
     * because (150 - 70) / 6 is 13.
     */
    public static int[][] skyColorsTop = {{70, 80, 110}, {40, 110, 220}, {60, 60, 140}};
    public static int[][] skyColorsBottom = {{150, 160, 180}, {170, 210, 250}, {250, 170, 90}};
    /**
     * Maps each stage to a sky palette row. That row also picks the sky sprite 15 + value, loaded
     * in state 117, and the skyTints entry used by buildPalettes.
     */
    public static final byte[] skyPalette = {0, 1, 1, 0, 2, 0};
    /**
     * Maps each stage to a ground tile. drawScene draws sprite 39 + value, while loading and
     * tileWidth use sprite 46 + value.
     */
    public static final byte[] tileIndexByStage = {2, 2, 0, 0, 1, 1};
    /**
     * For stages marked true, rain particles are seeded when the race state starts and two more
     * are added every other frame in updateRace.
     */
    public static final boolean[] hasRainByStage = {true, false, false, true, false, true};
    /**
     * Per-segment data filled by loadSegments. These 100-entry arrays are replaced by arrays of
     * exactly segmentCount entries, and advanceTrack reads curve, climb step and climb limits for
     * every sub-step of a ring.
     */
    public static int[] segmentStart = new int[100];
    public static int[] segmentLength = new int[100];
    public static int[] segmentMaxClimb = new int[100];
    public static int[] segmentMinClimb = new int[100];
    public static int[] segmentClimbStep = new int[100];
    public static int[] segmentCurve = new int[100];
    /**
     * Two shorts per segment, one per road side; side 0 is drawn with leftSide true. advanceTrack
     * maps the high byte to the upper roadside piece and the low byte to the lower piece.
     */
    public static short[][] segmentFlags = new short[100][2];
    public static int segmentCount;
    /**
     * Sum of all segment lengths, recomputed when the race state starts. Ring lap positions are
     * reduced modulo this value.
     */
    public static int trackLength;
    public static final int[] stageStartOffsets = {0, 3, 6, 8, 10, 12};
    /**
     * Ten ring slots form a circular buffer of cross-sections 8192 distance units apart. ringHead
     * is the newest and farthest ring, and the slot before it is the next ring towards the camera.
     */
    public static int[] ringHeight = new int[10];
    public static int[] ringPosition = new int[10];
    public static int[] ringSegment = new int[10];
    public static int[] ringCenterX = new int[10];
    public static int[] ringDeltaX = new int[10];
    /**
     * Ring centre X after the heading correction, written by advanceTrack for the head ring and by
     * drawSegment for each nearer ring as it is drawn.
     */
    public static int[] ringOffset = new int[10];
    /**
     * Roadside wall types per ring and side, indexes into wallShapes; 255 means nothing is drawn
     * on that side.
     */
    public static int[][] ringTopType = new int[10][2];
    public static int[][] ringBottomType = new int[10][2];
    /**
     * Up to four stripe lanes per ring. Unused lane slots hold X 321, and drawSegment only
     * connects lanes whose X is at most 320, so 321 marks an empty slot.
     */
    public static int[][] ringLaneX = new int[10][4];
    public static int[][] ringLaneY = new int[10][4];
    public static int[][] ringLaneIndex = new int[10][4];
    /**
     * Bit 1 marks the ring at an event's start position, bit 2 the ring four spacings later, and
     * bit 4 every ring of that stretch up to the last. With gameMode 0, bits 1 and 2 make
     * drawSegment draw tick sprites.
     */
    public static byte[] ringFlags = new byte[10];
    /**
     * Index of the event whose stretch this ring lies in, or -1.
     */
    public static byte[] ringTargetIndex = new byte[10];
    public static int ringHead;
    /**
     * Generator position: the segment that the next ring comes from and the distance already
     * covered inside it.
     */
    public static int segmentCursor;
    public static int segmentPhase;
    /**
     * Climb and curve integrators kept between calls, so height and lateral offset stay continuous
     * from ring to ring.
     */
    public static int climbRate;
    public static int heightAccum;
    public static int curveOffset;
    public static int curveAccum;
    /**
     * Heading correction carried from the head ring towards the camera: advanceTrack seeds it and
     * drawSegment subtracts segmentSlope for every nearer ring.
     */
    public static int cameraOffset;
    /**
     * Four levels raised one step at a time by reward type 2 in state 112.
     */
    public static int[] attributeLevels = new int[4];
    /**
     * Screen Y of the player's road plane; updateRace sets it to 180 minus the ground height, so
     * rising ground moves the view up.
     */
    public static int horizonY;
    /**
     * Pitch in 8.8 fixed point. The project functions use pitch >> 8 to tilt points by depth, and
     * updateRace moves pitch towards targetPitch.
     */
    public static int targetPitch;
    public static int pitch;
    /**
     * Outputs of the project functions. Every projection overwrites them, so callers copy them
     * right after each call.
     */
    public static int projX;
    public static int projY;
    /**
     * Depth below which drawSegment treats the near ring as behind the clip plane and interpolates
     * or uses projectFar.
     */
    public static int nearClip;
    /**
     * Camera distance along the track. Stage start puts it one lap plus 2000 in, and restartAt one
     * lap plus the restart position, so ring positions from advanceTrack's reset, which begin at
     * trackLength - 8192, already lie behind it.
     */
    public static int trackPosition;
    public static int currentSegment;
    /**
     * The two rings around trackPosition: prev is the last ring at or behind it and next the ring
     * after it, found by advanceTrack.
     */
    public static int prevRingIndex;
    public static int nextRingIndex;
    /**
     * Track centre X under the camera, interpolated between prevRingIndex and nextRingIndex.
     */
    public static int playerX;
    /**
     * X subtracted from every world X before projection; updateRace sets it from playerX and three
     * quarters of the player's lateral offset.
     */
    public static int viewCenterX;
    /**
     * Interpolated change in lateral offset per ring spacing at the camera (segmentSlope) and the
     * height difference between the bracketing rings (segmentDelta).
     */
    public static int segmentSlope;
    public static int segmentDelta;
    /**
     * Base colours for the fourteen paletteFar rows. buildPalettes derives every shade of row n
     * from entry n.
     */
    public static final int[] colorSource = {9203792, 3158064, 11579576, 13144144, 8409128, 13639712, 15790320, 7368824,
            4235328, 2121760, 15255600, 2642120, 14737632, 9474200};
    /**
     * Fourteen shades per base colour, indexed [colour][fog]. The fog index is derived from
     * distance, and advanceTrack's generation limit keeps it between 0 and 13.
     */
    public static final int[][] paletteFar = new int[colorSource.length][14];
    public static final int[] skyBaseColors = {10526880};
    /**
     * One row of 24 shades, used for the ground bands and the lit top faces of stripes. Its length
     * follows skyBaseColors, but buildPalettes fills it from colorSource.
     */
    public static final int[][] paletteNear = new int[skyBaseColors.length][24];
    /**
     * Vertices {x, y, depth} of polygon track objects, indexed by object type. Depth is a fraction
     * of the 8192 spacing between rings, so 3072 lies three eighths of the way to the next ring.
     */
    public static final int[][][] objectShapes = {null,
            // ramps: low launch 1-3, high launch 4-6, each narrow, medium and wide
            {{-80, 0, 0}, {80, 0, 0}, {-80, -50, 3072}, {80, -50, 3072}, {-80, 0, 3072}, {80, 0, 3072}},
            {{-140, 0, 0}, {140, 0, 0}, {-140, -50, 3072}, {140, -50, 3072}, {-140, 0, 3072}, {140, 0, 3072}},
            {{-200, 0, 0}, {200, 0, 0}, {-200, -50, 3072}, {200, -50, 3072}, {-200, 0, 3072}, {200, 0, 3072}},
            {{-80, 0, 0}, {80, 0, 0}, {-80, -100, 4096}, {80, -100, 4096}, {-80, 0, 4096}, {80, 0, 4096}},
            {{-140, 0, 0}, {140, 0, 0}, {-140, -100, 4096}, {140, -100, 4096}, {-140, 0, 4096}, {140, 0, 4096}},
            {{-200, 0, 0}, {200, 0, 0}, {-200, -100, 4096}, {200, -100, 4096}, {-200, 0, 4096}, {200, 0, 4096}},
            // time gate and event gate: two posts and a banner
            {{-300, 0, 0}, {-300, 0, 256}, {-284, 0, 0}, {-284, -200, 0}, {-300, -200, 0}, {-284, 0, 256},
            {-284, -200, 256}, {300, 0, 0}, {284, 0, 0}, {284, -200, 0}, {300, -200, 0}, {284, 0, 256}, {284, -200, 256},
            {-300, -240, 0}, {300, -240, 0}},
            {{-300, 0, 0}, {-300, 0, 256}, {-284, 0, 0}, {-284, -200, 0}, {-300, -200, 0}, {-284, 0, 256},
            {-284, -200, 256}, {300, 0, 0}, {284, 0, 0}, {284, -200, 0}, {300, -200, 0}, {284, 0, 256}, {284, -200, 256},
            {-300, -240, 0}, {300, -240, 0}},
            // bars: duck under 9, hop over 10
            {{-300, 0, 0}, {-300, 0, 256}, {-288, 0, 0}, {-288, -110, 0}, {-300, -110, 0}, {300, 0, 0}, {288, 0, 0},
            {288, -110, 0}, {300, -110, 0}, {-300, -98, 0}, {300, -98, 0}},
            {{-300, 0, 0}, {-300, 0, 256}, {-288, 0, 0}, {-288, -40, 0}, {-300, -40, 0}, {300, 0, 0}, {288, 0, 0},
            {288, -40, 0}, {300, -40, 0}, {-300, -28, 0}, {300, -28, 0}}};
    /**
     * For each object type, one or two faces, each a list of triangles {vertex, vertex, vertex,
     * paletteFar row}. Types with two faces get back-face ordering in drawTrackObject.
     */
    public static final int[][][][] objectShapeFaces = {null,
            {{{0, 4, 2, 4}, {1, 5, 3, 4}, {0, 1, 3, 3}, {0, 3, 2, 3}}},
            {{{0, 4, 2, 4}, {1, 5, 3, 4}, {0, 1, 3, 3}, {0, 3, 2, 3}}},
            {{{0, 4, 2, 4}, {1, 5, 3, 4}, {0, 1, 3, 3}, {0, 3, 2, 3}}},
            {{{0, 4, 2, 4}, {1, 5, 3, 4}, {0, 1, 3, 3}, {0, 3, 2, 3}}},
            {{{0, 4, 2, 4}, {1, 5, 3, 4}, {0, 1, 3, 3}, {0, 3, 2, 3}}},
            {{{0, 4, 2, 4}, {1, 5, 3, 4}, {0, 1, 3, 3}, {0, 3, 2, 3}}},
            {{{7, 8, 9, 11}, {7, 9, 10, 11}, {8, 11, 12, 1}, {8, 12, 9, 1}, {4, 10, 14, 10}, {4, 14, 13, 10}},
            {{0, 2, 3, 11}, {0, 3, 4, 11}, {2, 5, 6, 1}, {2, 6, 3, 1}}},
            {{{7, 8, 9, 5}, {7, 9, 10, 5}, {8, 11, 12, 1}, {8, 12, 9, 1}, {4, 10, 14, 6}, {4, 14, 13, 6}},
            {{0, 2, 3, 5}, {0, 3, 4, 5}, {2, 5, 6, 1}, {2, 6, 3, 1}}},
            {{{5, 6, 7, 7}, {5, 7, 8, 7}, {4, 8, 10, 5}, {4, 10, 9, 5}},
            {{0, 2, 3, 7}, {0, 3, 4, 7}}},
            {{{5, 6, 7, 7}, {5, 7, 8, 7}, {4, 8, 10, 10}, {4, 10, 9, 10}},
            {{0, 2, 3, 7}, {0, 3, 4, 7}}},
            null, null, null, null, null, null,
            null};
    /**
     * Vertices {x, y, depth} of roadside pieces for the left side; drawWall mirrors x for the
     * right side. Null entries mean the type has no shape, and advanceTrack never assigns those
     * types.
     */
    public static final int[][][] wallShapes = {null, null,
            // 2-4: hay bale, tyre stack, bush, then a gap
            {{-90, -40, 256}, {-20, 0, 256}, {-20, -40, 256}},
            {{-70, -50, 256}, {-30, 0, 256}, {-30, -50, 256}},
            {{-100, 0, 256}, {-20, 0, 256}, {-60, -70, 256}}, null,
            // 6 grass bank, 7 its first ring
            {{-160, -60, 0}, {-160, -60, 1024}},
            {{-160, -60, 1024}},
            // 8 flag pole, 9 concrete barrier, 10 kerb, 11 hedge
            {{-28, -200, 0}, {-20, 0, 0}, {-100, -185, 0}, {-28, -170, 0}},
            {{-10, -70, 0}, {-10, -70, 1024}, {-10, 0, 0}, {-10, 0, 1024}},
            {{-40, 0, 0}, {-40, 0, 1024}},
            {{-10, -50, 0}, {-10, -50, 1024}, {-10, 0, 0}, {-10, 0, 1024}},
            // 12 fence start, 13-16 fence boards
            {{-20, 0, 0}, {-20, -60, 1024}, {-20, 0, 1024}},
            {{-20, -60, 0}, {-20, -60, 1024}, {-20, 0, 0}, {-20, 0, 1024}},
            {{-20, -60, 0}, {-20, -60, 1024}, {-20, 0, 0}, {-20, 0, 1024}},
            {{-20, -60, 0}, {-20, -60, 1024}, {-20, 0, 0}, {-20, 0, 1024}},
            {{-20, -60, 0}, {-20, -60, 1024}, {-20, 0, 0}, {-20, 0, 1024}},
            // 17 tree
            {{-70, -60, 512}, {-60, 0, 512}, {-130, -60, 512}, {0, -60, 512}, {-65, -220, 512}}};
    /**
     * Drawing ops per wall type, as listed in drawWall. Point indexes 0 and 1 are the far and near
     * road edge, and 2 upward are the wall's projected vertices in order. The last number of each
     * op is the paletteFar row.
     */
    public static final int[][][] wallShapeOps;
    /**
     * Scratch screen points reused by every wall and object. 25 slots cover the largest object
     * shape of 15 vertices, and the largest wall of 5 vertices plus the two edge points.
     */
    public static final int[][] shapePoints;
    public static int activeCars;
    /**
     * cars[0] is always the player; cars[1..3] are opponents in gameMode 2 or the single rival of
     * event types 9 and 10.
     */
    public static Racer[] cars;
    /**
     * Sprite size level for each 1024-unit depth bucket, 56 entries, built once by
     * buildPerspectiveTable.
     */
    public static int[] perspectiveTable;
    /**
     * Apparent-size ratios in thousandths; each entry is about four fifths of the one before, so
     * each level is roughly 20% smaller.
     */
    public static final int[] perspectiveBreaks;
    /**
     * Nine ints per stripe: [0] lap start, [1] length, [2] and [3] X at start and end, [4] and [5]
     * height at start and end, [6] full width, and [8] drawing style 0, 1 or 2.
     */
    public static int[][] segmentStripes;
    public static int[] laneLastY;
    public static int[] laneLastX;
    public static boolean inEventZone;
    /**
     * Sprite per object type; -1 means the type is drawn as a polygon or sprite by its own branch
     * in drawSegment.
     */
    public static final short[] spriteIds;
    /**
     * Half-width in X and height used by checkCollisions for every type except 0, whose sizes come
     * from obstacleWidths and obstacleHeights by variant.
     */
    public static final int[] objectRadiusX;
    public static final int[] objectRadiusY;
    /**
     * Height added on each step of a type-12 hop. The twelve values sum to zero, so the object
     * returns to its starting height after a full hop.
     */
    public static final int[] bumpLengths;
    /**
     * Sprite frame and X speed per type-12 animation state in objectTable field 6: states 0 and 1
     * are idle, and states 2 and 3 slide 4 units left or right during a hop.
     */
    public static final int[] wallFrames;
    public static final int[] wallSpeeds;
    /**
     * Per-variant sprite, half-width, height and scale base for type-0 objects.
     */
    public static final short[] pickupSprites;
    public static final short[] obstacleWidths;
    public static final short[] obstacleHeights;
    public static final short[] pickupScaleBase;
    /**
     * Eight ints per placed object: [0] type, [1] variant, [2] lap position, [3] X as a percentage
     * of the track width, [4] owning event, and [5] height above the ring. [6] and [7] are
     * animation state, zeroed on load.
     */
    public static int[][] objectTable;
    /**
     * Next objectTable row to spawn. advanceTrack consumes rows in table order and only when a
     * row's position equals the new ring's lap position, so rows must be sorted by position and
     * lie on the ring grid.
     */
    public static int nextObjectIndex;
    /**
     * Twenty live object slots. objectHead moves backwards as objects spawn, so walking forward
     * from the head visits objects from farthest to nearest, the order that checkCollisions and
     * drawSegment both rely on.
     */
    public static int[] objectTypeAt;
    /**
     * World distance of each live object: the position of the ring generated at the same time, so
     * drawSegment finds the object on its far ring.
     */
    public static int[] objectDistance;
    public static int[] objectX;
    public static int[] objectY;
    public static byte[] objectOwner;
    /**
     * Set once an event object has been collected or scored, so a later pass neither counts it
     * again nor draws it.
     */
    public static boolean[] objectDone;
    public static int objectHead;
    public static int objectCursor;
    /**
     * Points per trick index. addTrick also shows text 52 + trick as the trick's name.
     */
    public static final int[] trickPoints;
    public static final int[] trickLabelIds;
    /**
     * Height of the first score digit sprite; used for the particle band and the split point when
     * digits flash.
     */
    public static final int digitHeight;
    public static String[] messageLines;
    /**
     * scoreGain is the unbanked raw combo total, and comboMultiplier is in tenths (10 means 1.0x).
     * bankCombo multiplies them into score and stageScore.
     */
    public static int scoreGain;
    public static int scoreDisplay;
    public static int comboMultiplier;
    public static int comboCount;
    public static boolean messageShowing;
    public static boolean comboEnded;
    /**
     * Time in milliseconds when the current combo ended; updateRace hides the combo text 1750 ms
     * later.
     */
    public static long lastComboTime;
    public static int score;
    /**
     * trackLayouts[stage][event] = {type, reward, fields...} from loadTrackLayouts. Field 2 is a
     * time in seconds, field 3 the start position in distance units, and field 4 a goal.
     */
    public static int[][][] trackLayouts;
    public static int[][] bestScores;
    public static int[] stageBest;
    /**
     * Score goal per stage, read from the events text; drawProgressMeter divides by it, so it must
     * be positive.
     */
    public static int[] stageGoals;
    /**
     * One flag per stage pair, set by a type 15-17 collectible.
     */
    public static byte[] stageUnlocked;
    /**
     * Best placing plus one per stage in gameMode 2; 0 means no placing recorded.
     */
    public static byte[] stageStars;
    public static boolean[][] stageCleared;
    /**
     * Event indexes into trackLayouts[stageIndex]; -1 means none. selectedEvent is the running
     * event, and selectedTrack is the one briefed or being replayed.
     */
    public static int selectedTrack;
    public static int selectedEvent;
    public static int[] currentEvent;
    public static int eventType;
    /**
     * Frames left in the running event; startEvent sets seconds times 30, and updateRace resolves
     * the event when it reaches zero.
     */
    public static int eventTimer;
    public static int eventProgress;
    /**
     * Per-event counters. Each event type uses its own counter and goal pair, set up in startEvent
     * and tested in updateRace or checkCollisions.
     */
    public static int eventCountA;
    public static int eventCountB;
    public static int eventCountC;
    public static int eventCountD;
    public static int eventCountE;
    public static int eventGoal;
    public static int goalB;
    public static int goalC;
    public static int goalA;
    public static int goalD;
    /**
     * Trick bits that count towards a type-1 event: trick n counts when bit n is set.
     */
    public static int eventTrickMask;
    public static int eventLabelId;
    /**
     * Type-1 progress earned in the running combo but not yet banked; drawEventBar shows it behind
     * the banked eventProgress.
     */
    public static int pendingProgress;
    /**
     * Best challenge score per stage pair and side, indexed [stageIndex / 2][stageIndex % 2].
     */
    public static int[][] challengeBest;
    public static int rivalMaxHealth;
    public static int rivalHealth;
    public static int finishDelay;
    /**
     * Six shots for the type-10 duel: [0] active, [1] age, [2] X, [3] Y, [4] distance, [5] and [6]
     * velocity, and [7] previous distance.
     */
    public static final int[][] projectiles;
    /**
     * Picks the fail text 339 + failReason shown in state 104.
     */
    public static int failReason;
    public static final int[] trickMasks;
    public static final int lineHeight;
    public static int gameMode;
    public static int countdownValue;
    public static int countdownTick;
    /**
     * Panel layout derived from the two font metrics and centred in a 360-pixel-high screen. With
     * metrics 30 and 20, panelTop is 110, panelBottom 140, panelHeight 200 and panelOffset 80.
     */
    public static final int headerGap;
    public static final int panelTop;
    public static final int panelBottom;
    public static final int padHalf;
    public static final int panelHeight;
    public static final int panelOffset;
    public static final int doubleLine;
    public static final int halfLine;
    public static final int failPanelHeight;
    public static final int failPanelOffset;
    public static final int halfLine2;
    public static final int barBodyHeight;
    public static final int barTotal;
    public static final int barOffset;
    public static int bestScoreForEvent;
    /**
     * Text ids for pause menu rows; rows with two ids are two-choice toggles.
     */
    public static final short[] resumeItem;
    public static final short[] soundItem;
    public static final short[] vibrationItem;
    public static final short[] quitItem;
    public static final short[] restartItem;
    public static final short[] helpItem;
    /**
     * Row of each item in the current pause menu, or -1 when buildPauseMenu left it out.
     */
    public static int resumeIndex;
    public static int soundIndex;
    public static int vibrationIndex;
    public static int quitIndex;
    public static int restartIndex;
    public static int helpIndex;
    public static int menuTotalHeight;
    public static int menuTop;
    public static short[][] retryMenuItems;
    /**
     * Gauge sprite sizes; the markers are one and a half times the gauge's narrow dimension.
     */
    public static final int verticalGaugeHeight;
    public static final int verticalMarkerWidth;
    public static final int horizontalGaugeWidth;
    public static final int horizontalMarkerHeight;
    public static final int hudRowY;
    /**
     * HUD slide-in offsets, halved every frame by drawHud until they reach zero.
     */
    public static int slideX;
    public static int eventSlideX;
    public static int eventBarSlideY;
    public static final int rewardGap;
    public static int rewardLines;
    public static int rewardHeight;
    public static int rewardTop;
    /**
     * Upgrade level, capped at 5 by reward type 1 and shown as a percentage in state 113.
     */
    public static int upgradeLevel;
    public static int worldBonusLevel;
    /**
     * One-entry paragraph buffer that the panels pass to Renderer.wrapLines and drawParagraph.
     */
    public static final short[] textIds;
    public static final byte[] textFlags;
    /**
     * Current yes/no choice on the briefing and fail panels; true selects the left option.
     */
    public static boolean confirmYes;
    public static final int resultHeight;
    public static final int resultTop;
    public static int previousBest;
    public static int loadingLines;
    public static int loadingTextY;
    public static int stageScore;
    public static int stageBaseScore;
    public static final int stripTop;
    public static final int stripBottom;
    public static final int stripTotal;
    public static final int stripMid;
    public static final int stripSpan;
    public static final int stripOffset;
    /**
     * paletteStops and the sparkle fields drive drawSparkles. A sparkle lives 24 frames and its
     * tip starts moving at age 12.
     */
    public static final int[] paletteStops;
    public static byte sparkleCount;
    public static int sparkleLife;
    public static int sparkleMid;
    public static int sparkleRadius;
    public static int sparkleOffset;
    public static boolean[] sparkleActive;
    public static int[] sparkleAge;
    /**
     * Screen geometry of the photo viewfinder and the duel crosshair, recomputed each frame by
     * drawHud.
     */
    public static int popupX;
    public static int popupBoxX;
    public static int popupBarX;
    public static int popupTop;
    public static int popupMidY;
    public static int popupBarY;
    public static int popupTimer;
    public static boolean popupAlert;
    /**
     * Codes used in the events text: letter 'A' + n is event type n, trackFieldCounts[n] is how
     * many numbers follow it, and 'a' to 'd' are the rewards 0 to 3.
     */
    public static final char[] trackCodeChars;
    public static final int[] trackFieldCounts;
    public static final char[] trackFieldChars;
    /**
     * Why the last isStageComplete check failed: 1 for a locked odd stage, 0 for a missed goal. It
     * picks the retry menu title.
     */
    public static int lastUnlockReason;
    public static final int[] barColors;
    /**
     * Nine shockwave slots {kind, x, y, radius, colour}; kind 0 marks a free slot.
     */
    public static int[][] shockwaves;
    /**
     * Per sky palette tint mixed into every palette shade by buildPalettes; 0 means no tint.
     */
    public static final int[] skyTints;

    static {
        // wall depths are stored in eighths
        for (int shape = 0; shape < wallShapes.length; shape++) {
            // The class initialiser runs once, so the shift is applied exactly once. A depth of
            // 1024 becomes 8192, the full ring spacing, which drawWall places on the far ring.
            if (wallShapes[shape] != null) {
                for (int vertex = 0; vertex < wallShapes[shape].length; vertex++) {
                    wallShapes[shape][vertex][2] <<= 3;
                }
            }
        }
        // Built after the shift. Point indexes count the two road edge points first, so index 2 is
        // the wall's first vertex.
        wallShapeOps = new int[][][]{null, null,
                {{1, 2, 3, 10}, {0, 2, 4, 4}},
                {{1, 2, 3, 1}, {0, 2, 4, 7}},
                {{2, 2, 3, 4, 8}}, null,
                {{2, 1, 0, 3, 8}, {2, 1, 3, 2, 8}, {0, 2, 3, 9}},
                {{2, 1, 0, 2, 8}},
                {{1, 2, 3, 7}, {2, 2, 4, 5, 5}},
                {{2, 4, 5, 3, 7}, {2, 4, 3, 2, 7}, {0, 2, 3, 6}},
                {{2, 1, 0, 3, 5}, {2, 1, 3, 2, 5}},
                {{2, 4, 5, 3, 9}, {2, 4, 3, 2, 9}, {0, 2, 3, 8}}, {{2, 4, 2, 3, 6}},
                {{2, 4, 5, 3, 6}, {2, 4, 3, 2, 6}, {0, 2, 3, 1}, {3, 2, 4, 1}},
                {{2, 4, 5, 3, 5}, {2, 4, 3, 2, 5}, {0, 2, 3, 1}, {3, 2, 4, 1}},
                {{2, 4, 5, 3, 6}, {2, 4, 3, 2, 6}, {0, 2, 3, 1}, {3, 2, 4, 1}},
                {{2, 4, 5, 3, 5}, {2, 4, 3, 2, 5}, {0, 2, 3, 1}, {3, 2, 4, 1}},
                {{1, 2, 3, 4}, {2, 4, 5, 6, 9}}, null};
        shapePoints = new int[25][2];
        activeCars = 0;
        cars = new Racer[4];
        // Ratio thresholds for buildPerspectiveTable: a depth whose apparent width falls to or
        // below entry n + 1 gets at least level n + 1.
        perspectiveBreaks = new int[]{1000, 800, 640, 512, 410, 328, 262, 210, 168, 134, 107, 86};
        laneLastY = new int[4];
        laneLastX = new int[4];
        // Types 11 to 17 have sprites; the lower types are drawn as type-0 sprites or as polygons.
        spriteIds = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 332, 270, 338, 350, 408, 420, 432};
        objectRadiusX = new int[]{40, 80, 140, 200, 80, 140, 200, 320, 320, 320, 320, 40, 60, 40, 40, 48, 48, 48};
        objectRadiusY = new int[]{1, 1, 1, 1, 1, 1, 1, 150, 150, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        // Twelve bump steps; drawSegment compares the step with half the length to pick the second
        // hop frame.
        bumpLengths = new int[]{12, 10, 8, 6, 4, 2, -2, -4, -6, -8, -10, -12};
        wallFrames = new int[]{0, 2, 0, 2};
        wallSpeeds = new int[]{0, 0, -4, 4};
        pickupSprites = new short[]{273, 274, 275, 276};
        obstacleWidths = new short[]{40, 40, 40, 52};
        obstacleHeights = new short[]{72, 72, 72, 96};
        pickupScaleBase = new short[]{600, 600, 600, 800};
        objectTypeAt = new int[20];
        objectDistance = new int[20];
        objectX = new int[20];
        objectY = new int[20];
        objectOwner = new byte[20];
        objectDone = new boolean[20];
        // Twenty-eight trick values indexed by trick number, the same index used for the
        // trick-name texts.
        trickPoints = new int[]{250, 250, 400, 300, 150, 300, 500, 800, 350, 350, 700, 700, 1000, 50, 200, 250, 250,
                700, 800, 1500, 1500, 600, 500, 450, 450, 1200, 100, 100};
        trickLabelIds = new int[]{85, 55, 54};
        // Index 4 of a spriteInfo row is used as a height throughout this class, and index 3 as a
        // width.
        digitHeight = Renderer.spriteInfo[383][4];
        messageLines = new String[2];
        stageBest = new int[6];
        stageGoals = new int[6];
        stageUnlocked = new byte[3];
        stageStars = new byte[6];
        challengeBest = new int[3][2];
        projectiles = new int[6][8];
        trickMasks = new int[]{33554672, 131080, 2097156};
        lineHeight = Renderer.metrics[0];
        headerGap = Renderer.metrics[1] / 2;
        panelTop = Renderer.metrics[1] * 5 + headerGap;
        panelBottom = Renderer.metrics[0] + panelTop;
        padHalf = Renderer.metrics[1] / 2;
        panelHeight = panelBottom + padHalf + Renderer.metrics[0] + Renderer.metrics[1];
        // Centres the panel vertically: (360 - panelHeight) / 2.
        panelOffset = (360 - panelHeight) / 2;
        doubleLine = Renderer.metrics[1] * 2;
        halfLine = Renderer.metrics[1] / 2;
        failPanelHeight = Renderer.metrics[0] + doubleLine + halfLine + Renderer.metrics[0] + Renderer.metrics[1];
        failPanelOffset = (360 - failPanelHeight) / 2;
        halfLine2 = Renderer.metrics[1] / 2;
        barBodyHeight = Renderer.metrics[1] * 2 + Renderer.metrics[0] + halfLine2;
        barTotal = Renderer.metrics[0] + barBodyHeight;
        barOffset = (360 - barTotal) / 2;
        resumeItem = new short[]{321};
        soundItem = new short[]{47, 46};
        vibrationItem = new short[]{44, 45};
        quitItem = new short[]{322};
        restartItem = new short[]{372};
        helpItem = new short[]{128};
        retryMenuItems = new short[][]{{323}, {322}};
        verticalGaugeHeight = Renderer.spriteInfo[393][4];
        // The vertical marker is one and a half times the gauge sprite's width, so it sticks out
        // on both sides.
        verticalMarkerWidth = Renderer.spriteInfo[393][3] + Renderer.spriteInfo[393][3] / 2;
        horizontalGaugeWidth = Renderer.spriteInfo[394][3];
        horizontalMarkerHeight = Renderer.spriteInfo[394][4] + Renderer.spriteInfo[394][4] / 2;
        hudRowY = Renderer.metrics[1] * 2;
        rewardGap = Renderer.metrics[1] / 2;
        textIds = new short[1];
        textFlags = new byte[1];
        // Result panel: 88 pixels of fixed spacing, plus two lines of each font.
        resultHeight = 88 + Renderer.metrics[0] * 2 + Renderer.metrics[1] * 2;
        resultTop = (360 - resultHeight) / 2;
        stripTop = Math.max(Renderer.metrics[1], Renderer.spriteInfo[49][4] + 6);
        stripBottom = Math.max(Renderer.metrics[1] * 4, Renderer.spriteInfo[49][4] + 6);
        stripTotal = stripTop + stripBottom;
        // Centres the four small-font summary rows inside the lower strip.
        stripMid = stripTop + (stripBottom - Renderer.metrics[1] * 4) / 2;
        stripSpan = stripTotal + Renderer.metrics[0] + 44;
        stripOffset = (360 - stripSpan) / 2;
        paletteStops = new int[]{13421772, 14540253, 15658734};
        sparkleCount = 3;
        sparkleLife = 24;
        sparkleMid = sparkleLife / 2;
        sparkleRadius = sparkleLife / 2;
        sparkleOffset = 18;
        sparkleActive = new boolean[sparkleCount];
        sparkleAge = new int[sparkleCount];
        // Letters 'A' to 'K' give the eleven event types, and each type's field count is in
        // trackFieldCounts.
        trackCodeChars = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K'};
        trackFieldCounts = new int[]{3, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3};
        trackFieldChars = new char[]{'a', 'b', 'c', 'd'};
        barColors = new int[]{16711680, 16744448, 16776960, 16744448};
        shockwaves = new int[9][5];
        skyTints = new int[]{6711005, 0, 16750848};
    }

    /**
     * Sets up a state once, on entry. The switch prepares data and picks the soft-key sprites;
     * states 115, 116, 119 and 120 break to the shared tail, which restarts music 1, and all other
     * states return early.
     */
    public static void enterState() {
        switch (GameLoop.state) {
            case 100:
                {
                    // Segments load first, because the trackLength sum and advanceTrack below both
                    // read the new arrays.
                    loadSegments(stageIndex);
                    Renderer.sprites[15 + skyPalette[stageIndex]][0].getWidth();
                    Renderer.sprites[15 + skyPalette[stageIndex]][0].getHeight();
                    tileWidth = Renderer.sprites[46 + tileIndexByStage[stageIndex]][0].getWidth();
                    Renderer.sprites[46 + tileIndexByStage[stageIndex]][0].getHeight();
                    backgroundScroll = 1073741823;
                    messageShowing = false;
                    selectedEvent = -1;
                    stageScore = 0;
                    horizonY = 180;
                    targetPitch = 0;
                    pitch = 0;
                    inEventZone = false;
                    for (int lane = 0; lane < 4; lane++) {
                        laneLastY[lane] = 0;
                        laneLastX[lane] = 0;
                    }
                    currentSegment = 0;
                    trackLength = 0;
                    for (int segment = 0; segment < segmentCount; segment++) {
                        trackLength += segmentLength[segment];
                    }
                    // Starts the camera one lap plus 2000 in. With trackLength 100000,
                    // trackPosition is 102000 and ring 0 sits at 91808, so generation runs until a
                    // ring reaches 156904.
                    trackPosition = trackLength + 2000;
                    playerX = 0;
                    for (int slot = 0; slot < objectTypeAt.length; slot++) {
                        objectTypeAt[slot] = 0;
                    }
                    for (int slot = 0; slot < objectDistance.length; slot++) {
                        objectDistance[slot] = 0;
                    }
                    // The object ring starts empty at slot 19, so the first spawn goes to slot 18
                    // and later walks forward from the head.
                    objectHead = 19;
                    objectDistance[objectHead] = 0;
                    nextObjectIndex = 0;
                    score = 0;
                    // One racer in normal modes and four in gameMode 2. Each cars slot used here
                    // was created in state 117.
                    activeCars = 1;
                    if (gameMode == 2) {
                        activeCars = 4;
                    }
                    for (int car = 0; car < activeCars; car++) {
                        cars[car].reset(car);
                    }
                    clearShockwaves();
                    buildPalettes();
                    // The table depends only on the projection math, so it is built once and kept
                    // across stages.
                    if (perspectiveTable == null) {
                        buildPerspectiveTable();
                    }
                    // Seeds the ring buffer before the first frame, so drawScene and the player's
                    // ground height have rings to read.
                    advanceTrack(true);
                    // gameMode 2 passes through the countdown state 101; the other modes start
                    // running at once.
                    if (gameMode == 2) {
                        GameLoop.requestState(101);
                    } else {
                        GameLoop.requestState(102);
                    }
                    resetCombo(true);
                    Renderer.clearParticles();
                    if (hasRainByStage[stageIndex]) {
                        // Seeds two particles for every 5-pixel row from 0 to 265, 108 in all.
                        // nextInt() % 640 can be negative, from -639 to 639. The byte argument 72
                        // - y * 72 / 180 is 72 at the top and falls to 0 at y 180.
                        for (int y = 0; y < 270; y += 5) {
                            Renderer.addParticle(GameCanvas.random.nextInt() % 640, y, (byte) 2, (byte) 3, (byte) 0, (byte) 0,
                                    (byte) 2, (byte) 3, (byte) -106, (byte) -106, (byte) (72 - y * 72 / 180),
                                    16777215, (byte) 2);
                            Renderer.addParticle(GameCanvas.random.nextInt() % 640, y, (byte) 1, (byte) 4, (byte) 0, (byte) 0,
                                    (byte) 1, (byte) 2, (byte) -106, (byte) -106, (byte) (72 - y * 72 / 180),
                                    16777215, (byte) 2);
                        }
                    }
                    GameLoop.setTargetFps(30);
                    GameCanvas.leftSpriteIndex = 0;
                    GameCanvas.rightSpriteIndex = 3;
                    return;
                }
            case 101:
                // Counts 4, 3, 2, 1, 0 with one step every 31 ticks. paint shows only 3 down to 0,
                // and updateRace leaves the countdown when the value drops below 0.
                countdownValue = 4;
                countdownTick = 0;
                GameCanvas.leftSpriteIndex = 0;
                GameCanvas.rightSpriteIndex = 3;
                return;
            case 102:
                GameCanvas.leftSpriteIndex = 0;
                GameCanvas.rightSpriteIndex = 3;
                return;
            case 103:
                {
                    // a combo that already ended was banked then
                    if (!comboEnded) {
                        endCombo(true, true);
                    }
                    // Briefing text for the selected track's event type, wrapped at 600 pixels.
                    textIds[0] = (short) (352 + trackLayouts[stageIndex][selectedTrack][0]);
                    textFlags[0] = 0;
                    confirmYes = true;
                    Renderer.wrapLines(textIds, 600);
                    // Remembers the stage score at the briefing; startEvent restores stageScore to
                    // it whenever an event starts or restarts.
                    stageBaseScore = stageScore;
                    GameCanvas.leftSpriteIndex = 1;
                    GameCanvas.rightSpriteIndex = 0;
                    return;
                }
            case 104:
                {
                    textIds[0] = (short) (339 + failReason);
                    textFlags[0] = 0;
                    confirmYes = true;
                    Renderer.wrapLines(textIds, 600);
                    GameCanvas.leftSpriteIndex = 1;
                    GameCanvas.rightSpriteIndex = 0;
                    return;
                }
            case 105:
                // Keeps the old best for the success panel, then stores the new best, using the
                // metric that suits the event type: score, banked trick progress, or one of the
                // counters.
                bestScoreForEvent = bestScores[stageIndex][selectedEvent];
                switch (eventType) {
                    case 0:
                    case 6:
                    case 7:
                    case 10:
                        if (score > bestScores[stageIndex][selectedEvent]) {
                            bestScores[stageIndex][selectedEvent] = score;
                        }
                        break;
                    case 1:
                        if (eventProgress > bestScores[stageIndex][selectedEvent]) {
                            bestScores[stageIndex][selectedEvent] = eventProgress;
                        }
                        break;
                    case 2:
                    case 8:
                        if (eventCountA > bestScores[stageIndex][selectedEvent]) {
                            bestScores[stageIndex][selectedEvent] = eventCountA;
                        }
                        break;
                    case 3:
                    case 4:
                        if (eventCountB > bestScores[stageIndex][selectedEvent]) {
                            bestScores[stageIndex][selectedEvent] = eventCountB;
                        }
                        break;
                    case 5:
                        if (eventCountD > bestScores[stageIndex][selectedEvent]) {
                            bestScores[stageIndex][selectedEvent] = eventCountD;
                        }
                        break;
                    case 9:
                        if (eventCountE > bestScores[stageIndex][selectedEvent]) {
                            bestScores[stageIndex][selectedEvent] = eventCountE;
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 0;
                return;
            case 106:
                buildPauseMenu();
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 2;
                return;
            case 107:
                GameScreen.initDialog(180, 371, 0, 1, false, false);
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 2;
                return;
            case 111:
                GameScreen.initDialog(180, 370, 0, 1, false, false);
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 2;
                return;
            case 112:
                // Reward panel: text 366 + reward, with one extra line for reward 1, which paint
                // uses for the upgrade name.
                textIds[0] = (short) (366 + currentEvent[1]);
                textFlags[0] = 0;
                rewardLines = Renderer.wrapLines(textIds, 600);
                rewardHeight = Renderer.metrics[0] + rewardGap + rewardLines * Renderer.metrics[1];
                if (currentEvent[1] == 1) {
                    rewardHeight += Renderer.metrics[1];
                }
                rewardTop = (360 - rewardHeight) / 2;
                switch (currentEvent[1]) {
                    case 0:
                        GameScreen.outfitCount++;
                        if (GameScreen.outfitCount > GameScreen.maxOutfits) {
                            GameScreen.outfitCount = GameScreen.maxOutfits;
                        }
                        break;
                    case 1:
                        if (upgradeLevel < 5) {
                            upgradeLevel++;
                        }
                        break;
                    case 2:
                        {
                            // Raises the first of levels 1 to 3 that is below the one before it;
                            // only when all are equal does level 0 rise, up to 3. {2,2,1,0}
                            // becomes {2,2,2,0}, {2,2,2,2} becomes {3,2,2,2}, and an array that
                            // never increases stays that way.
                            int level;
                            for (level = 1; level < 4; level++) {
                                if (attributeLevels[level] < attributeLevels[level - 1]) {
                                    attributeLevels[level]++;
                                    break;
                                }
                            }
                            if (level == 4 && attributeLevels[0] < 3) {
                                attributeLevels[0]++;
                            }
                            break;
                        }
                    default:
                        break;
                }
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 0;
                return;
            case 113:
                GameScreen.initList(64, 60, 548, 240, 0, 1);
                GameScreen.buildMenuItems();
                GameCanvas.leftSpriteIndex = 0;
                GameCanvas.rightSpriteIndex = 2;
                return;
            case 115:
                // Keeps the best stage score, then saves with SaveManager.save(0) and save(1)
                // before the shared tail.
                if (stageScore > stageBest[stageIndex]) {
                    stageBest[stageIndex] = stageScore;
                }
                SaveManager.save(0);
                SaveManager.save(1);
                break;
            case 116:
                // previousBest lets the result panel compare the run with the old challenge best
                // after it has been overwritten.
                previousBest = challengeBest[stageIndex / 2][stageIndex % 2];
                if (score > challengeBest[stageIndex / 2][stageIndex % 2]) {
                    challengeBest[stageIndex / 2][stageIndex % 2] = score;
                }
                SaveManager.save(0);
                SaveManager.save(1);
                break;
            case 117:
                {
                    // Loading state: loads the stage's sprites, creates a fresh player Racer for
                    // the chosen rider, and lays out a random tip and the progress bar.
                    GameCanvas.leftSpriteIndex = 0;
                    GameCanvas.rightSpriteIndex = 0;
                    Renderer.beginLoading();
                    Renderer.loadSprite(4);
                    Renderer.loadSprite(5);
                    Renderer.loadSprite(6);
                    Renderer.loadSprite(7);
                    Renderer.loadRecoloredSprite(4, new byte[]{0, 1, -1});
                    Renderer.loadRecoloredSprite(5, new byte[]{0, 1, -1});
                    Renderer.refresh();
                    Renderer.beginLoading();
                    Renderer.loadSprite(4);
                    Renderer.loadSprite(5);
                    Renderer.loadSprite(6);
                    Renderer.loadSprite(7);
                    Renderer.loadRecoloredSprite(4, new byte[]{0, 1, -1});
                    Renderer.loadRecoloredSprite(5, new byte[]{0, 1, -1});
                    Renderer.loadSprite(15 + skyPalette[stageIndex]);
                    Renderer.loadSprite(46 + tileIndexByStage[stageIndex]);
                    cars[0] = null;
                    cars[0] = new Racer();
                    // The player racer uses the selected rider; its first two sprites are flagged
                    // persistent, while opponents' sprites are flagged 0.
                    cars[0].character = GameScreen.selectedRider;
                    Renderer.spritePersistent[Racer.spriteBase[cars[0].character]] = 1;
                    Renderer.spritePersistent[Racer.spriteBase[cars[0].character] + 1] = 1;
                    Renderer.loadSprite(Racer.spriteBase[cars[0].character]);
                    Renderer.loadSprite(Racer.spriteBase[cars[0].character] + 1);
                    Renderer.loadSprite(Racer.spriteBase[cars[0].character] + 2);
                    if (gameMode == 2) {
                        // Opponents take the next three riders in turn: rider 2 gives opponents 3,
                        // 0 and 1, so all four riders differ.
                        for (int car = 1; car < 4; car++) {
                            cars[car] = null;
                            cars[car] = new Racer();
                            cars[car].character = (GameScreen.selectedRider + car) % 4;
                            Renderer.spritePersistent[Racer.spriteBase[cars[car].character]] = 0;
                            Renderer.spritePersistent[Racer.spriteBase[cars[car].character] + 1] = 0;
                            Renderer.loadSprite(Racer.spriteBase[cars[car].character]);
                            Renderer.loadSprite(Racer.spriteBase[cars[car].character] + 1);
                        }
                    }
                    Renderer.loadSprite(39);
                    Renderer.loadSprite(40);
                    Renderer.loadSprite(49);
                    Renderer.loadSprite(18);
                    Renderer.loadSprite(19);
                    Renderer.loadSprite(20);
                    Renderer.loadSprite(38);
                    // load the sprites needed by this stage's events
                    for (int event = 0; event < trackLayouts[stageIndex].length; event++) {
                        if (trackLayouts[stageIndex][event][0] == 8) {
                            Renderer.loadSprite(44);
                        } else if (trackLayouts[stageIndex][event][0] == 5) {
                            Renderer.loadSprite(35);
                        } else if (trackLayouts[stageIndex][event][0] == 7) {
                            Renderer.loadSprite(42);
                            Renderer.loadSprite(43);
                        } else if (trackLayouts[stageIndex][event][0] == 2) {
                            Renderer.loadSprite(41);
                        } else if (trackLayouts[stageIndex][event][0] == 9) {
                            Renderer.loadSprite(45);
                        } else if (trackLayouts[stageIndex][event][0] == 10) {
                            // Type-10 events race rider (selectedRider + 1) % 4, the same
                            // character startEvent gives the duel rival.
                            Renderer.spritePersistent[Racer.spriteBase[(GameScreen.selectedRider + 1) % 4]] = 0;
                            Renderer.spritePersistent[Racer.spriteBase[(GameScreen.selectedRider + 1) % 4] + 1] = 0;
                            Renderer.loadSprite(Racer.spriteBase[(GameScreen.selectedRider + 1) % 4]);
                            Renderer.loadSprite(Racer.spriteBase[(GameScreen.selectedRider + 1) % 4] + 1);
                        }
                    }
                    // Odd stages load the extra sprite 54 + stageIndex / 2.
                    if (stageIndex % 2 == 1) {
                        Renderer.loadSprite(54 + stageIndex / 2);
                    }
                    Renderer.loadSprite(8);
                    Renderer.loadRecoloredSprite(8, new byte[]{0, 1, -1});
                    // Outfits above 0 recolour the rider's three sprites with palette 2 + outfit +
                    // rider * 4; rider 1 with outfit 2 uses palette 8.
                    if (GameScreen.selectedOutfit > 0) {
                        Renderer.loadRecoloredSprite(Racer.spriteBase[GameScreen.selectedRider],
                                new byte[]{(byte) (2 + GameScreen.selectedOutfit + (GameScreen.selectedRider << 2))});
                        Renderer.loadRecoloredSprite(Racer.spriteBase[GameScreen.selectedRider] + 1,
                                new byte[]{(byte) (2 + GameScreen.selectedOutfit + (GameScreen.selectedRider << 2))});
                        Renderer.loadRecoloredSprite(Racer.spriteBase[GameScreen.selectedRider] + 2,
                                new byte[]{(byte) (2 + GameScreen.selectedOutfit + (GameScreen.selectedRider << 2))});
                    }
                    // Picks one of five tips, texts 108 to 112.
                    int tipIndex = GameCanvas.randomModulo(5);
                    textIds[0] = (short) (108 + tipIndex);
                    loadingLines = Renderer.wrapLines(textIds, 600);
                    int logoHeight;
                    if (Renderer.sprites[7][0] == null) {
                        logoHeight = 0;
                    } else {
                        logoHeight = Renderer.sprites[7][0].getHeight();
                    }
                    // Centres the tip between the logo and the progress bar. With logo height 60,
                    // metrics 30 and 20, and 3 lines: (338 - 60 - 22 - 30 - 60) / 2 = 83, so the
                    // text starts at y 165.
                    loadingTextY = 22 + logoHeight
                            + (338 - logoHeight - 22 - Renderer.metrics[0] - loadingLines * Renderer.metrics[1]) / 2;
                    GameLoop.switching = false;
                    Renderer.refresh();
                    return;
                }
            case 118:
                SelectionMenu.initWithItems(retryMenuItems, 320, 100, 0, Renderer.metrics[0], 0, -1, 17, 1, 1, 0);
                // Height of the retry menu: its rows, a title line in the large font, and 66
                // pixels of spacing; originY places the first row below the title.
                menuTotalHeight = SelectionMenu.itemCount * Renderer.metrics[1] + 44 + (22 + Renderer.metrics[0]);
                menuTop = (360 - menuTotalHeight) / 2;
                SelectionMenu.originY = (short) (menuTop + 22 + Renderer.metrics[0] + 22);
                MusicManager.stop();
                MusicManager.schedule((byte) 2, false, 0);
                GameCanvas.leftSpriteIndex = 1;
                GameCanvas.rightSpriteIndex = 0;
                return;
            case 119:
                // Stores the best placing as rank + 1; 0 means none yet, so a first place (rank 0)
                // over a stored 3 writes 1.
                if (stageStars[stageIndex] == 0 || stageStars[stageIndex] > cars[0].rank + 1) {
                    stageStars[stageIndex] = (byte) (cars[0].rank + 1);
                }
                SaveManager.save(3);
                break;
            case 120:
                break;
            default:
                return;
        }
        // Shared tail for the result states: music 1 restarts and the soft keys change.
        MusicManager.stop();
        MusicManager.schedule((byte) 1, false, 0);
        GameCanvas.leftSpriteIndex = 1;
        GameCanvas.rightSpriteIndex = 0;
    }

    /**
     * Per-frame logic. Every branch except 117 calls updateRace before reading keys; afterwards
     * the player is projected at depth 5096 for its screen and shadow positions.
     */
    public static void update() {
        switch (GameLoop.state) {
            case 103:
                updateRace();
                // A cleared track offers a replay choice: bits 2 and 3 toggle yes/no and bits 4
                // and 5 confirm. An uncleared track starts its event on any confirm.
                if (stageCleared[stageIndex][selectedTrack]) {
                    if (!GameCanvas.consumeKeyBit((byte) 2, true) && !GameCanvas.consumeKeyBit((byte) 3, true)) {
                        if (!GameCanvas.consumeKeyBit((byte) 4, true) && !GameCanvas.consumeKeyBit((byte) 5, true)) {
                            break;
                        }
                        // startEvent is called while the state is still 103, so it does not
                        // restart the position and the event begins where the player is.
                        if (confirmYes) {
                            startEvent(selectedTrack, false);
                            GameLoop.requestState(102);
                            break;
                        }
                        // Declining clears both selections and returns to free riding.
                        selectedTrack = -1;
                        selectedEvent = -1;
                        GameLoop.requestState(102);
                        break;
                    }
                    confirmYes = !confirmYes;
                    break;
                }
                if (!GameCanvas.consumeKeyBit((byte) 4, false) && !GameCanvas.consumeKeyBit((byte) 5, true)) {
                    break;
                }
                startEvent(selectedTrack, false);
                GameLoop.requestState(102);
                break;
            case 104:
                updateRace();
                if (!GameCanvas.consumeKeyBit((byte) 2, true) && !GameCanvas.consumeKeyBit((byte) 3, true)) {
                    if (!GameCanvas.consumeKeyBit((byte) 4, true) && !GameCanvas.consumeKeyBit((byte) 5, true)) {
                        break;
                    }
                    // Retrying restarts at the event's start through restartAt, then snaps the
                    // player's height and ring pair to the new rings so no fall or jump carries
                    // over.
                    if (confirmYes) {
                        startEvent(selectedEvent, false);
                        cars[0].ringTo = nextRingIndex;
                        cars[0].ringFrom = prevRingIndex;
                        cars[0].groundHeight = cars[0].lastHeight = ringHeight[cars[0].ringFrom];
                        cars[0].height = cars[0].lastHeight = cars[0].groundHeight;
                        GameLoop.requestState(102);
                        break;
                    }
                    selectedEvent = -1;
                    GameLoop.requestState(102);
                    break;
                }
                confirmYes = !confirmYes;
                break;
            case 105:
                try {
                    updateRace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (!GameCanvas.consumeKeyBit((byte) 4, true) && !GameCanvas.consumeKeyBit((byte) 5, true)) {
                        break;
                    }
                    // The first clear of an event with a reward other than 3 goes to the reward
                    // panel 112; later clears return straight to riding.
                    if (!stageCleared[stageIndex][selectedEvent] && currentEvent[1] != 3) {
                        GameLoop.requestState(112);
                        stageCleared[stageIndex][selectedEvent] = true;
                        selectedEvent = -1;
                        break;
                    }
                    stageCleared[stageIndex][selectedEvent] = true;
                    selectedEvent = -1;
                    GameLoop.requestState(102);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 112:
                updateRace();
                if (!GameCanvas.consumeKeyBit((byte) 4, true) && !GameCanvas.consumeKeyBit((byte) 5, true)) {
                    break;
                }
                selectedEvent = -1;
                GameLoop.requestState(102);
                break;
            case 114:
                updateRace();
                // A player in state 6 loses a quarter of its speed and side speed per tick: speed
                // 1000 falls to 750, then to 562.
                if (cars[0].state == 6) {
                    cars[0].slowDown();
                    for (int tick = 0; tick < GameLoop.frameSkip; tick++) {
                        cars[0].sideSpeed = cars[0].sideSpeed * 3 / 4;
                        cars[0].speed = cars[0].speed * 3 / 4;
                    }
                    if (cars[0].landed) {
                        cars[0].state = 0;
                    }
                }
                if (cars[0].state == 10) {
                    cars[0].state = 0;
                }
                break;
            case 116:
                updateRace();
                if (!GameCanvas.consumeKeyBit((byte) 4, true) && !GameCanvas.consumeKeyBit((byte) 5, true)) {
                    break;
                }
                GameScreen.returnScreen = 6;
                GameLoop.requestState(99);
                break;
            case 117:
                if (GameCanvas.consumeKeyBit((byte) 4, true) && Renderer.loadedCount == Renderer.loadTotal) {
                    GameLoop.requestState(100);
                    MusicManager.stop();
                }
                break;
            case 119:
                updateRace();
                if (!GameCanvas.consumeKeyBit((byte) 4, true) && !GameCanvas.consumeKeyBit((byte) 5, true)) {
                    break;
                }
                GameScreen.returnScreen = 7;
                GameLoop.requestState(99);
                break;
            case 120:
                updateRace();
                if (!GameCanvas.consumeKeyBit((byte) 4, true) && !GameCanvas.consumeKeyBit((byte) 5, true)) {
                    break;
                }
                GameLoop.requestState(102);
                break;
            default:
                updateRace();
                break;
        }
        // The player is projected at depth 5096, the plane where the tilt term is zero.
        project(playerX + cars[0].x, horizonY + cars[0].height - cars[0].cameraLift, 5096);
        cars[0].screenX = projX;
        cars[0].screenY = projY;
        // When airborne or in states 7 and 8, the shadow is projected at ground height; otherwise
        // it shares the body's projected Y.
        if (cars[0].airborne || cars[0].state == 7 || cars[0].state == 8) {
            projectY(horizonY + cars[0].groundHeight - cars[0].cameraLift, 5096);
        }
        cars[0].shadowY = projY;
    }

    /**
     * Moves the race one frame. In states other than 101, 102 and 114 it is frozen: no input,
     * timers or car updates, though the track still follows trackPosition and rain still falls.
     */
    private static void updateRace() {
        boolean frozen = GameLoop.state != 102 && GameLoop.state != 114 && GameLoop.state != 101;
        if (!frozen) {
            if (GameCanvas.consumeKeyBit((byte) 6, false)) {
                GameLoop.requestState(106);
            }
            if (gameMode == 2) {
                // rank = number of racers ahead
                int[] distances = new int[4];
                for (int car = 0; car < cars.length; car++) {
                    distances[car] = cars[car].distance;
                }
                for (int car = 0; car < cars.length; car++) {
                    // Ties share a rank: with distances 500, 800, 800 and 200, both racers at 800
                    // get rank 1, the one at 500 gets 2 and the one at 200 gets 3. The loops run
                    // over all four slots, which state 117 fills in gameMode 2.
                    int rank = cars.length - 1;
                    for (int other = 0; other < cars.length; other++) {
                        if (cars[car].distance > distances[other]) {
                            rank--;
                        }
                    }
                    cars[car].rank = rank;
                }
            }
            // Time is counted in frames; at zero the event is judged by its own counter and goal,
            // and failReason picks the fail text.
            if (selectedEvent != -1) {
                eventTimer -= GameLoop.frameSkip;
                if (eventTimer <= 0) {
                    eventTimer = 0;
                    switch (eventType) {
                        case 0:
                        case 6:
                        case 7:
                            if (score >= eventGoal) {
                                GameLoop.requestState(105);
                                break;
                            }
                            GameLoop.requestState(104);
                            failReason = 1;
                            break;
                        case 1:
                            if (eventProgress < eventGoal) {
                                GameLoop.requestState(104);
                                failReason = 4;
                                break;
                            }
                            GameLoop.requestState(105);
                            break;
                        case 2:
                        case 8:
                            if (eventCountA >= goalA) {
                                GameLoop.requestState(105);
                                break;
                            }
                            GameLoop.requestState(104);
                            failReason = 2;
                            break;
                        case 3:
                            // A type-3 event can only succeed before time runs out, through a
                            // type-8 object in checkCollisions; reaching zero always fails it.
                            failReason = 0;
                            GameLoop.requestState(104);
                            break;
                        case 4:
                            if (eventCountB >= goalB) {
                                GameLoop.requestState(105);
                                break;
                            }
                            GameLoop.requestState(104);
                            failReason = 0;
                            break;
                        case 5:
                            if (eventCountD >= goalD) {
                                GameLoop.requestState(105);
                                break;
                            }
                            GameLoop.requestState(104);
                            failReason = 2;
                            break;
                        // Both outcomes of types 9 and 10 drop the rival and return to one racer.
                        case 9:
                            if (eventCountE >= eventGoal) {
                                GameLoop.requestState(105);
                                activeCars = 1;
                                cars[1] = null;
                                break;
                            }
                            GameLoop.requestState(104);
                            failReason = 1;
                            activeCars = 1;
                            cars[1] = null;
                            break;
                        case 10:
                            if (rivalHealth <= 0) {
                                GameLoop.requestState(105);
                                activeCars = 1;
                                cars[1] = null;
                                break;
                            }
                            GameLoop.requestState(104);
                            failReason = 1;
                            activeCars = 1;
                            cars[1] = null;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (GameLoop.state == 102) {
                // Reaching the last segment switches to state 114, where the player slows down and
                // the result state follows once speed reaches 0.
                if (currentSegment >= segmentCount - 1) {
                    GameLoop.requestState(114);
                }
            } else if (GameLoop.state == 101) {
                for (int tick = 0; tick < GameLoop.frameSkip; tick++) {
                    countdownTick++;
                }
                if (countdownTick > 30) {
                    countdownTick = 0;
                    // Post-decrement: the value 0 is shown for one step, and the countdown ends
                    // when it has moved past 0.
                    if (countdownValue-- == 0) {
                        GameLoop.requestState(102);
                    }
                }
            } else if (GameLoop.state == 114 && cars[0].speed == 0) {
                if (gameMode == 0) {
                    GameLoop.requestState(115);
                } else if (gameMode == 1) {
                    GameLoop.requestState(116);
                } else if (gameMode == 2) {
                    GameLoop.requestState(119);
                }
            }
            // Cars update before advanceTrack, so the rings and the bracketing indexes are rebuilt
            // for this frame's positions.
            for (int car = 0; car < activeCars; car++) {
                cars[car].update();
            }
        }
        advanceTrack(false);
        if (!frozen) {
            horizonY = 180 - cars[0].groundHeight;
            // targetPitch is minus an eighth of the height difference, in 8.8 fixed point. A rise
            // of 400 gives -12800, which pitch reaches from 0 in 50 ticks at 256 per tick.
            targetPitch = -(segmentDelta / 2 / 4) << 8;
            if (pitch < targetPitch) {
                pitch += 256 * GameLoop.frameSkip;
                if (pitch > targetPitch) {
                    pitch = targetPitch;
                }
            } else if (pitch > targetPitch) {
                pitch -= 256 * GameLoop.frameSkip;
                if (pitch < targetPitch) {
                    pitch = targetPitch;
                }
            }
            if (comboEnded && System.currentTimeMillis() - lastComboTime > 1750L) {
                messageShowing = false;
            }
            for (int car = 0; car < activeCars; car++) {
                cars[car].updateScreen();
            }
            if (cars[0].state < 12) {
                // Background scroll follows the curve, scaled by the speed ratio, so a stopped
                // player does not scroll; it stops once the player's state is 12 or higher.
                backgroundScroll -= (segmentCurve[currentSegment] << 4) * GameLoop.frameSkip * cars[0].speed / cars[0].maxSpeed;
            }
        }
        // The camera follows three quarters of the lateral offset: x 400 puts the view centre at
        // playerX + 300, so the player drifts slightly off centre on screen.
        viewCenterX = playerX + cars[0].x - cars[0].x / 4;
        // Rain spawns two particles every other frame, 5 to 34 pixels above the screen top.
        if (hasRainByStage[stageIndex] && GameLoop.frameCount % 2 == 0) {
            Renderer.addParticle(GameCanvas.random.nextInt() % 640, -20 + GameCanvas.random.nextInt() % 15, (byte) 2, (byte) 3,
                    (byte) 0, (byte) 0, (byte) 2, (byte) 3, (byte) 1, (byte) 2, (byte) 72, 16777215, (byte) 2);
            Renderer.addParticle(GameCanvas.random.nextInt() % 640, -20 + GameCanvas.random.nextInt() % 15, (byte) 1, (byte) 4,
                    (byte) 0, (byte) 0, (byte) 1, (byte) 2, (byte) 1, (byte) 2, (byte) 72, 16777215, (byte) 2);
        }
    }

    /**
     * Tests a racer against objects passed this update: from objectHead it walks the slots while
     * their distance is not behind racer.lastDistance, and checks those not beyond racer.distance.
     * Both tests sweep from the last to the current X and height, so a fast racer cannot skip
     * through an object between frames.
     */
    public static void checkCollisions(Racer racer) {
        objectCursor = objectHead;
        while (objectDistance[objectCursor] >= racer.lastDistance) {
            if (objectDistance[objectCursor] <= racer.distance) {
                int type = objectTable[objectTypeAt[objectCursor]][0];
                // Bars in an event count every pass in eventCountC and every clean pass in
                // eventCountB. Ducking (state 11) clears type 9, being airborne clears type 10,
                // and so does being below the bar height. This runs before the lateral test, so
                // bars count wherever the racer passes.
                if ((type == 9 || type == 10) && selectedEvent != -1) {
                    if ((type == 9 && racer.state == 11 || type == 10 && racer.airborne
                            || racer.height < objectY[objectCursor]) && !objectDone[objectCursor]) {
                        objectDone[objectCursor] = true;
                        eventCountB++;
                        if (MusicManager.players[4] != null) {
                            MusicManager.stop();
                        }
                        MusicManager.schedule((byte) 9, false, 0);
                    } else {
                        GameCanvas.vibrate(100);
                    }
                    eventCountC++;
                    // When the number of bars passed reaches goalC, the event ends: success if
                    // enough were clean, fail 5 otherwise.
                    if (eventCountC >= goalC) {
                        if (eventCountB < goalB) {
                            GameLoop.requestState(104);
                            failReason = 5;
                        } else {
                            GameLoop.requestState(105);
                        }
                    }
                }
                int halfWidth;
                if (type == 0) {
                    halfWidth = obstacleWidths[objectTable[objectTypeAt[objectCursor]][1]];
                } else {
                    halfWidth = objectRadiusX[objectTable[objectTypeAt[objectCursor]][0]];
                }
                int objX = objectX[objectCursor];
                int left;
                int right;
                if (racer.x < racer.lastX) {
                    left = racer.x;
                    right = racer.lastX;
                } else {
                    left = racer.lastX;
                    right = racer.x;
                }
                // Open overlap of the object's span [objX - halfWidth, objX + halfWidth] with the
                // X range swept this update.
                if (objX + halfWidth > left && objX - halfWidth < right) {
                    int objHeight;
                    if (type == 0) {
                        objHeight = obstacleHeights[objectTable[objectTypeAt[objectCursor]][1]];
                    } else {
                        objHeight = objectRadiusY[objectTable[objectTypeAt[objectCursor]][0]];
                    }
                    int objY = objectY[objectCursor];
                    int low;
                    int high;
                    if (racer.height < racer.lastHeight) {
                        low = racer.height;
                        high = racer.lastHeight;
                    } else {
                        low = racer.lastHeight;
                        high = racer.height;
                    }
                    if (objY + racer.height >= low && objY - objHeight <= high) {
                        if (type == 0) {
                            // A variant-0 obstacle hit while airborne, in any state but 5, bounces
                            // the racer instead of crashing it; the speed ratio scales the bounce,
                            // so half speed gives -2133.
                            if (objectTable[objectTypeAt[objectCursor]][1] == 0 && racer.airborne && racer.state != 5) {
                                racer.verticalSpeed = -4266 * racer.speed / racer.maxSpeed;
                                racer.state = 1;
                                racer.bounced = true;
                                racer.launched = true;
                                racer.airborne = true;
                                racer.setAnimation(0, 0);
                                MusicManager.schedule((byte) 4, false, 0);
                            } else {
                                // Any other type-0 hit ends the combo without banking it, then
                                // crashes the racer.
                                endCombo(racer.isPlayer, false);
                                racer.crash();
                            }
                        } else if (type <= 6) {
                            // ramps
                            if (!comboEnded && racer.state != 10) {
                                endCombo(racer.isPlayer, true);
                                resetCombo(racer.isPlayer);
                            }
                            // Types 1 to 3 launch at -4266 and 4 to 6 at -5973. A charged racer in
                            // state 11 adds its charge, and the result is scaled by the speed
                            // ratio: a high ramp at full speed with charge 1000 gives -6973.
                            racer.verticalSpeed = -5973;
                            if (type <= 3) {
                                racer.verticalSpeed = -4266;
                            }
                            if (racer.state == 11) {
                                racer.verticalSpeed -= racer.charge;
                                racer.charge = 0;
                            }
                            racer.verticalSpeed = racer.verticalSpeed * racer.speed / racer.maxSpeed;
                            racer.layer = -1;
                            racer.state = 1;
                            racer.airborne = true;
                            racer.launched = true;
                            racer.bounced = true;
                            racer.setAnimation(0, 0);
                            MusicManager.schedule((byte) 4, false, 0);
                        } else if (objectOwner[objectCursor] == selectedEvent && !objectDone[objectCursor]
                                && selectedEvent != -1) {
                            if (type == 7) {
                                objectDone[objectCursor] = true;
                                // A time gate adds 60 frames to eventTimer, which the HUD shows as
                                // two seconds.
                                eventTimer += 60;
                                eventCountB++;
                                GameCanvas.vibrate(100);
                                MusicManager.schedule((byte) 7, false, 0);
                            } else if (type == 8) {
                                eventCountB++;
                                objectDone[objectCursor] = true;
                                GameLoop.requestState(105);
                                GameCanvas.vibrate(100);
                                MusicManager.schedule((byte) 7, false, 0);
                            } else if (type == 11 && eventType == 2) {
                                objectDone[objectCursor] = true;
                                eventCountA++;
                                GameCanvas.vibrate(100);
                                MusicManager.schedule((byte) 5, false, 0);
                                addShockwave(1, racer.screenX, racer.screenY, 16720418);
                            } else if (type == 14 && eventType == 8) {
                                objectDone[objectCursor] = true;
                                eventCountA++;
                                GameCanvas.vibrate(100);
                                MusicManager.schedule((byte) 5, false, 0);
                                addShockwave(1, racer.screenX, racer.screenY, 16750848);
                            } else if (type == 12 && eventType == 5) {
                                objectDone[objectCursor] = true;
                                eventCountD++;
                                GameCanvas.vibrate(100);
                                MusicManager.schedule((byte) 5, false, 0);
                                addShockwave(1, racer.screenX, racer.screenY, 2293538);
                            } else if (type == 13) {
                                objectDone[objectCursor] = true;
                                // The racer's current state is saved before it switches to state
                                // 12, but not when it is already 12, so the state to return to is
                                // kept.
                                racer.savedState = racer.state == 12 ? racer.savedState : racer.state;
                                racer.stateTimer = 0;
                                racer.state = 12;
                                GameCanvas.vibrate(100);
                            }
                        }
                        // Outside versus mode, touching a collectible unlocks the stage pair once
                        // and shows the unlock state 120.
                        if (!isVersusMode() && stageUnlocked[stageIndex / 2] == 0 && (type == 15 || type == 16 || type == 17)) {
                            stageUnlocked[stageIndex / 2] = 1;
                            GameCanvas.vibrate(100);
                            MusicManager.schedule((byte) 5, false, 0);
                            GameLoop.requestState(120);
                        }
                    }
                } else {
                    // If the racer passes a gate outside its half-width, owned gates 7 and 8 still
                    // count in eventCountB. Type 8 also finishes the event, adding scoreGain to
                    // score when the racer is in state 0.
                    int objType = objectTable[objectTypeAt[objectCursor]][0];
                    if (objectOwner[objectCursor] == selectedEvent && !objectDone[objectCursor] && (objType == 7 || objType == 8)) {
                        eventCountB++;
                        if (objType == 8) {
                            objectDone[objectCursor] = true;
                            if (racer.state == 0) {
                                score += scoreGain;
                            }
                            GameLoop.requestState(105);
                        }
                    }
                }
            }
            // The cursor wraps over the 20 slots, the same way objectHead wraps when advanceTrack
            // spawns.
            objectCursor++;
            if (objectCursor >= 20) {
                objectCursor = 0;
            }
        }
    }

    /**
     * Scans all 20 slots, whatever their distance, for a type-0 object overlapping the X range the
     * racer swept this update.
     */
    public static boolean isOverObstacle(Racer racer) {
        boolean over = false;
        for (int slot = 0; slot < objectTypeAt.length; slot++) {
            if (objectTable[objectTypeAt[slot]][0] == 0) {
                short halfWidth = obstacleWidths[objectTable[objectTypeAt[slot]][1]];
                int objX = objectX[slot];
                int left;
                int right;
                if (racer.x < racer.lastX) {
                    left = racer.x;
                    right = racer.lastX;
                } else {
                    left = racer.lastX;
                    right = racer.x;
                }
                if (objX + halfWidth > left && objX - halfWidth < right) {
                    over = true;
                }
            }
        }
        return over;
    }

    // Perspective projection into projX/projY; depth 5096 is the player's plane.
    public static void project(int worldX, int worldY, int depth) {
        // The tilt term is zero at depth 5096 and grows with distance from that plane. Positions
        // are 12-bit fixed point, so depth 4096 scales by 1: a point 320 right of the view centre
        // lands at x 640 at depth 4096, and at 577 at depth 5096.
        int tilt = (pitch >> 8) * (depth - 5096) >> 10;
        projX = 320 + (worldX - viewCenterX << 12) / depth;
        projY = 180 + (worldY + tilt << 12) / depth;
    }

    private static void projectX(int worldX, int depth) {
        // Only the X half of project, used when the Y of the same point is already known; projY is
        // left untouched.
        projX = 320 + (worldX - viewCenterX << 12) / depth;
    }

    private static void projectY(int worldY, int depth) {
        // Only the Y half of project, with the same tilt term.
        projY = 180 + (worldY + ((pitch >> 8) * (depth - 5096) >> 10) << 12) / depth;
    }

    // Variant used for points behind the near clip plane.
    private static void projectFar(int worldX, int worldY, int depth) {
        int tilt = (pitch >> 8) * (depth - 5096) >> 10;
        // Adding 8192 keeps the divisor positive for any depth above -8192, and the 14-bit shift
        // multiplies by four, so a point at depth 0 is scaled by 2.
        projX = 320 + (worldX - viewCenterX << 14) / (depth + 4096 + 4096);
        projY = 180 + (worldY + tilt << 14) / (depth + 4096 + 4096);
    }

    private static void projectFarX(int worldX, int depth) {
        projX = 320 + (worldX - viewCenterX << 14) / (depth + 4096 + 4096);
    }

    private static void projectFarY(int worldY, int depth) {
        projY = 180 + (worldY + ((pitch >> 8) * (depth + 4096 - 5096) >> 10) << 14) / (depth + 4096 + 4096);
    }

    /**
     * Keeps the ring buffer reaching past the view distance and updates the values read at the
     * camera. With reset it reseeds ring 0 one spacing before the end of the lap, so the next ring
     * enters segment 0 at phase 0. Afterwards it finds the rings around trackPosition and
     * interpolates playerX, ground height and slope between them.
     */
    private static void advanceTrack(boolean reset) {
        try {
            if (reset) {
                ringHead = 0;
                climbRate = 0;
                heightAccum = 0;
                curveOffset = 0;
                curveAccum = 0;
                segmentCursor = segmentCount - 1;
                segmentPhase = segmentLength[segmentCursor] - 8192;
                ringPosition[0] = trackLength - 8192;
                ringCenterX[0] = 0;
                ringHeight[0] = 0;
                ringFlags[0] = 0;
                ringTargetIndex[0] = -1;
                ringSegment[0] = segmentCount - 1;
                for (int ring = 0; ring < ringLaneX.length; ring++) {
                    for (int lane = 0; lane < 4; lane++) {
                        // All lanes start empty: 321 is beyond the X limit that drawSegment
                        // checks.
                        ringLaneX[ring][lane] = 321;
                    }
                }
            }
            // generate rings until the view distance is covered
            int limit = trackPosition - 1000 + 55904;
            while (ringPosition[ringHead] < limit) {
                int next = ringHead;
                if (++next >= 10) {
                    next = 0;
                }
                // Eight sub-steps per ring: climb rate changes by the step and is clamped to the
                // segment's limits, and the curve is integrated twice. A curve of 2 from rest
                // gives curveAccum 16 and curveOffset 72 after one ring.
                for (int step = 8; step > 0; step--) {
                    climbRate += segmentClimbStep[segmentCursor];
                    if (climbRate > segmentMaxClimb[segmentCursor]) {
                        climbRate = segmentMaxClimb[segmentCursor];
                    }
                    if (climbRate < segmentMinClimb[segmentCursor]) {
                        climbRate = segmentMinClimb[segmentCursor];
                    }
                    heightAccum += climbRate;
                    curveAccum += segmentCurve[segmentCursor];
                    curveOffset += curveAccum;
                    ringCenterX[next] = curveOffset;
                }
                int wrapped;
                // Lap position of the current head ring, found by repeated subtraction; positions
                // are never negative.
                for (wrapped = ringPosition[ringHead]; wrapped >= trackLength; wrapped -= trackLength) {}
                // Spawns every table object whose lap position equals the new ring's lap position,
                // since several objects can share a ring; each takes the next slot backwards from
                // objectHead.
                while (wrapped + 8192 == objectTable[nextObjectIndex][2]) {
                    objectHead--;
                    if (objectHead < 0) {
                        objectHead = 19;
                    }
                    objectTypeAt[objectHead] = nextObjectIndex;
                    objectDone[objectHead] = false;
                    objectDistance[objectHead] = ringPosition[ringHead] + 8192;
                    // The percentage field maps 0 to X -320, 50 to 0 and 100 to 320.
                    objectX[objectHead] = objectTable[nextObjectIndex][3] * 640 / 100 - 320;
                    objectY[objectHead] = ringHeight[ringHead] - objectTable[nextObjectIndex][5];
                    objectOwner[objectHead] = (byte) objectTable[nextObjectIndex][4];
                    nextObjectIndex++;
                    if (nextObjectIndex >= objectTable.length) {
                        nextObjectIndex = 0;
                    }
                }
                for (int lane = 0; lane < 4; lane++) {
                    ringLaneX[next][lane] = 321;
                    ringLaneIndex[next][lane] = 0;
                }
                int laneCount = 0;
                // Each stripe covering this lap position adds a lane with X and height
                // interpolated along its length. A stripe from 16384, length 32768, with X from
                // -100 to 100, gives X 0 at position 32768. At most four stripes may cover one
                // position.
                for (int stripe = 0; stripe < segmentStripes.length; stripe++) {
                    if (wrapped >= segmentStripes[stripe][0] && wrapped < segmentStripes[stripe][0] + segmentStripes[stripe][1]) {
                        int spanX = segmentStripes[stripe][3] - segmentStripes[stripe][2];
                        int spanY = segmentStripes[stripe][5] - segmentStripes[stripe][4];
                        ringLaneX[next][laneCount] = segmentStripes[stripe][2]
                                + spanX * (wrapped - segmentStripes[stripe][0]) / segmentStripes[stripe][1];
                        ringLaneY[next][laneCount] = heightAccum + segmentStripes[stripe][4]
                                + spanY * (wrapped - segmentStripes[stripe][0]) / segmentStripes[stripe][1];
                        ringLaneIndex[next][laneCount] = stripe;
                        laneCount++;
                    }
                }
                ringHeight[next] = heightAccum;
                // Stored on the older ring: the lateral change from it to the new ring, used to
                // interpolate playerX and segmentSlope.
                ringDeltaX[ringHead] = ringCenterX[next] - ringCenterX[ringHead];
                ringPosition[next] = ringPosition[ringHead] + 8192;
                // The ring moves the generator one spacing; when the phase reaches the segment's
                // length, the next segment starts at phase 0, wrapping after the last.
                segmentPhase += 8192;
                if (segmentPhase >= segmentLength[segmentCursor]) {
                    segmentCursor++;
                    if (segmentCursor >= segmentCount) {
                        segmentCursor = 0;
                    }
                    segmentPhase = 0;
                }
                ringSegment[next] = segmentCursor;
                for (int side = 0; side < 2; side++) {
                    // Upper piece from the high byte. 0 is a fence: its first ring after a segment
                    // without a fence gets piece 12, and later rings cycle 13 to 16 (phase 40960
                    // gives 14). 3 places piece 8 on every second ring, and 4 places piece 9.
                    switch (segmentFlags[segmentCursor][side] >> 8) {
                        case 0:
                            if (segmentPhase == 0 && segmentFlags[ringSegment[ringHead]][side] >> 8 != 0) {
                                ringTopType[next][side] = 12;
                                break;
                            }
                            ringTopType[next][side] = 13 + (segmentPhase % 32768 >> 13);
                            break;
                        case 3:
                            if (segmentPhase % 16384 == 0) {
                                ringTopType[next][side] = 8;
                                break;
                            }
                            ringTopType[next][side] = 255;
                            break;
                        case 4:
                            ringTopType[next][side] = 9;
                            break;
                        default:
                            ringTopType[next][side] = 255;
                            break;
                    }
                    // Lower piece from the low byte. Cases that set a piece use continue to skip
                    // the 255 fallback after the switch, while break falls through to it. Type 1
                    // cycles 2, 3 and 4, with a gap on the fourth ring.
                    switch (segmentFlags[segmentCursor][side] & 0xff) {
                        case 1:
                            {
                                int phase;
                                if ((phase = segmentPhase % 32768 >> 13) == 3) {
                                    break;
                                }
                                ringBottomType[next][side] = 2 + phase;
                                continue;
                            }
                        case 2:
                            // Type 2 starts with piece 7 on the first ring after a segment of
                            // another kind, then continues with piece 6.
                            if (segmentPhase == 0 && (segmentFlags[ringSegment[ringHead]][side] & 0xff) != 2) {
                                ringBottomType[next][side] = 7;
                                continue;
                            }
                            ringBottomType[next][side] = 6;
                            continue;
                        case 5:
                            ringBottomType[next][side] = 10;
                            continue;
                        case 6:
                            ringBottomType[next][side] = 11;
                            continue;
                        case 7:
                            ringBottomType[next][side] = 17;
                            continue;
                        default:
                            break;
                    }
                    ringBottomType[next][side] = 255;
                }
                ringFlags[next] = 0;
                ringTargetIndex[next] = -1;
                int event = 0;
                // Only the first event whose stretch, from its start to four ring spacings later,
                // contains the new ring's position marks that ring.
                while (event < trackLayouts[stageIndex].length) {
                    if (trackLayouts[stageIndex][event][3] > wrapped + 8192
                            || trackLayouts[stageIndex][event][3] + 32768 < wrapped + 8192) {
                        event++;
                        continue;
                    }
                    if (trackLayouts[stageIndex][event][3] == wrapped + 8192) {
                        ringFlags[next] |= 1;
                        ringFlags[next] |= 4;
                        ringTargetIndex[next] = (byte) event;
                    } else if (trackLayouts[stageIndex][event][3] + 32768 == wrapped + 8192) {
                        ringFlags[next] |= 2;
                    } else {
                        ringFlags[next] |= 4;
                        ringTargetIndex[next] = (byte) event;
                    }
                    break;
                }
                ringHead = next;
            }
            nextRingIndex = ringHead;
            prevRingIndex = ringHead;
            // Walks back from the head until a ring lies at or behind the camera; nextRingIndex
            // ends as the ring after it.
            while (ringPosition[prevRingIndex] > trackPosition) {
                nextRingIndex = prevRingIndex;
                prevRingIndex--;
                if (prevRingIndex < 0) {
                    prevRingIndex = 9;
                }
            }
            if (GameLoop.state == 102 || GameLoop.state == 114) {
                cars[0].cameraLift = 0;
            }
            // Rings are 8192 apart, so >> 13 turns the distance past prevRingIndex into a
            // fraction: halfway to a ring with delta 64 adds 32.
            playerX = ringCenterX[prevRingIndex] + (ringDeltaX[prevRingIndex] * (trackPosition - ringPosition[prevRingIndex]) >> 13);
            segmentSlope = ringDeltaX[prevRingIndex]
                    + ((ringDeltaX[nextRingIndex] - ringDeltaX[prevRingIndex]) * (trackPosition - ringPosition[prevRingIndex]) >> 13);
            segmentDelta = ringHeight[nextRingIndex] - ringHeight[prevRingIndex];
            cars[0].ringTo = nextRingIndex;
            cars[0].ringFrom = prevRingIndex;
            cars[0].groundHeight = ringHeight[prevRingIndex] + (segmentDelta * (trackPosition - ringPosition[prevRingIndex]) >> 13);
            // Extrapolates the slope from the camera to the head ring; drawSegment then removes
            // one slope per ring towards the camera, so the road bends relative to the camera's
            // heading.
            cameraOffset = segmentSlope * (ringPosition[ringHead] - trackPosition) >> 13;
            ringOffset[ringHead] = ringCenterX[ringHead] - cameraOffset;
            currentSegment = ringSegment[prevRingIndex];
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the current state. Most states draw the scene, then their own panel, and every state
     * ends with GameScreen.drawFade.
     */
    public static void paint(Graphics graphics) {
        switch (GameLoop.state) {
            case 101:
                drawScene(graphics);
                if (countdownValue > -1 && countdownValue < 4) {
                    GameScreen.applyBackgroundColor();
                    graphics.fillRect(160, 180, 320, 9);
                    Renderer.fillTriangle(graphics, 160, 167, 160, 189, 120, 167);
                    Renderer.fillTriangle(graphics, 480, 167, 520, 189, 480, 189);
                    graphics.setColor(0);
                    graphics.fillRect(160, 158, 320, 22);
                    Renderer.fillTriangle(graphics, 160, 158, 160, 180, 120, 158);
                    Renderer.fillTriangle(graphics, 480, 158, 520, 180, 480, 180);
                    if (countdownValue == 0) {
                        // At 0 the start text blinks, shown on even frames only.
                        if (GameLoop.frameCount % 2 < 1) {
                            Renderer.drawString(graphics, 0, GameLoop.texts[380], 320, 169, 3);
                        }
                        break;
                    }
                    Renderer.drawString(graphics, 0, String.valueOf(countdownValue), 320, 169, 3);
                }
                break;
            case 102:
            case 114:
                drawScene(graphics);
                drawComboScore(graphics, scoreDisplay, messageShowing, true, cars[0].trickDisplay);
                drawHud(graphics);
                break;
            case 103:
                {
                    drawScene(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, panelOffset + Renderer.metrics[0] / 2, 640, panelTop + Renderer.metrics[0] / 2);
                    Renderer.drawString(graphics, 0, GameLoop.texts[351], 20, panelOffset - 3, 20);
                    Renderer.drawSprite(10, 0, 360, 0, 0);
                    Renderer.drawString(graphics, 0, GameLoop.texts[113 + trackLayouts[stageIndex][selectedTrack][0]], 620,
                            panelOffset - 3, 24);
                    Renderer.wrappedLines = GameLoop.font.wrapText(textIds, 560);
                    Renderer.drawParagraph(graphics, textIds, textFlags, 320, panelOffset + Renderer.metrics[0], 600, 1, -1,
                            Renderer.metrics[1], 17, false);
                    int lineOffset = Renderer.metrics[1];
                    Renderer.drawString(graphics, 1,
                            new StringBuffer().append(GameLoop.texts[336]).append(bestScores[stageIndex][selectedTrack]).toString(),
                            20, panelOffset + panelBottom - lineOffset, 532);
                    // The goal line appears only for types 0, 6, 7 and 9, which compare field 4
                    // with score or a counter through eventGoal.
                    int briefedType = trackLayouts[stageIndex][selectedTrack][0];
                    if (briefedType == 0 || briefedType == 6 || briefedType == 7 || briefedType == 9) {
                        lineOffset += Renderer.metrics[1];
                        Renderer.drawString(graphics, 1,
                                new StringBuffer().append(GameLoop.texts[83]).append(trackLayouts[stageIndex][selectedTrack][4]).toString(),
                                20, panelOffset + panelBottom - lineOffset, 532);
                    }
                    int rewardOffset = lineOffset + Renderer.metrics[1];
                    Renderer.drawString(graphics, 1,
                            new StringBuffer().append(GameLoop.texts[335]).append(GameLoop.texts[124 + trackLayouts[stageIndex][selectedTrack][1]]).toString(),
                            20, panelOffset + panelBottom - rewardOffset, 276);
                    if (stageCleared[stageIndex][selectedTrack]) {
                        Renderer.drawSprite(49, 600, panelOffset + panelBottom - Renderer.metrics[1], 0, 0);
                    }
                    if (stageCleared[stageIndex][selectedTrack]) {
                        Renderer.drawString(graphics, 0, GameLoop.texts[337], 320,
                                panelOffset + panelHeight - Renderer.metrics[0] - Renderer.metrics[1], 17);
                        Renderer.drawString(graphics, 1, GameLoop.texts[42], 213, panelOffset + panelHeight - Renderer.metrics[1], 17);
                        Renderer.drawString(graphics, 1, GameLoop.texts[43], 426, panelOffset + panelHeight - Renderer.metrics[1], 17);
                        int choiceX = confirmYes ? 213 : 426;
                        // The selection arrows show on four frames of every six.
                        if (GameLoop.frameCount % 6 >= 2) {
                            Renderer.drawSprite(14, choiceX - 80,
                                    panelOffset + panelHeight - Renderer.metrics[1] + Renderer.metrics[1] / 2, 0, 0);
                            Renderer.drawSprite(15, choiceX + 80,
                                    panelOffset + panelHeight - Renderer.metrics[1] + Renderer.metrics[1] / 2, 0, 0);
                        }
                        break;
                    }
                    Renderer.drawString(graphics, 0, GameLoop.texts[330], 320,
                            panelOffset + panelHeight - Renderer.metrics[0] - Renderer.metrics[1], 273);
                    Renderer.drawString(graphics, 0, GameLoop.texts[331], 320, panelOffset + panelHeight - Renderer.metrics[1], 273);
                    break;
                }
            case 104:
                {
                    drawScene(graphics);
                    drawHud(graphics);
                    int top = failPanelOffset;
                    graphics.setColor(0);
                    graphics.fillRect(0, top + 1, 640, doubleLine);
                    GameScreen.applyBackgroundColor();
                    graphics.fillRect(0, top + 1 + doubleLine, 640, 9);
                    Renderer.drawString(graphics, 0, GameLoop.texts[338], 320, top - 5, 3);
                    Renderer.wrappedLines = GameLoop.font.wrapText(textIds, 560);
                    Renderer.drawParagraph(graphics, textIds, textFlags, 320, top + Renderer.metrics[1], 600, 1, -1,
                            Renderer.metrics[1], 3, false);
                    int questionY = failPanelOffset + failPanelHeight - Renderer.metrics[0] - Renderer.metrics[1];
                    graphics.setColor(0);
                    graphics.fillRect(0, questionY + 1, 640, doubleLine);
                    GameScreen.applyBackgroundColor();
                    graphics.fillRect(0, questionY + 1 + doubleLine, 640, 9);
                    Renderer.drawString(graphics, 0, GameLoop.texts[345], 320, questionY - 5, 3);
                    Renderer.drawString(graphics, 1, GameLoop.texts[42], 213, questionY + Renderer.metrics[1], 3);
                    Renderer.drawString(graphics, 1, GameLoop.texts[43], 426, questionY + Renderer.metrics[1], 3);
                    int choiceX = confirmYes ? 213 : 426;
                    if (GameLoop.frameCount % 6 >= 2) {
                        Renderer.drawSprite(14, choiceX - 80, questionY + Renderer.metrics[1] + 1, 0, 0);
                        Renderer.drawSprite(15, choiceX + 80, questionY + Renderer.metrics[1] + 1, 0, 0);
                    }
                    break;
                }
            case 105:
                drawScene(graphics);
                drawHud(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, barOffset + (Renderer.metrics[0] >> 1), 640, barBodyHeight + (Renderer.metrics[0] >> 1));
                GameScreen.applyBackgroundColor();
                graphics.fillRect(0, barOffset + barBodyHeight + Renderer.metrics[0], 640, 9);
                Renderer.drawString(graphics, 0, GameLoop.texts[346], 320, barOffset, 17);
                Renderer.drawString(graphics, 1, new StringBuffer().append(GameLoop.texts[336]).append(bestScoreForEvent).toString(),
                        320, barOffset + Renderer.metrics[0], 17);
                Renderer.drawString(graphics, 1, new StringBuffer().append(GameLoop.texts[347]).append(score).toString(), 320,
                        barOffset + Renderer.metrics[0] + Renderer.metrics[1], 17);
                // Text 348 is drawn every frame, except that when the score beats the stored best
                // it is skipped on two frames of every six.
                if (score > bestScoreForEvent && GameLoop.frameCount % 6 < 2) {
                    break;
                }
                Renderer.drawString(graphics, 0, GameLoop.texts[348], 320,
                        barOffset + Renderer.metrics[0] + 2 * Renderer.metrics[1] + halfLine2, 17);
                break;
            case 106:
                drawScene(graphics);
                drawComboScore(graphics, scoreDisplay, messageShowing, true, cars[0].trickDisplay);
                drawHud(graphics);
                GameScreen.paintBar(graphics, SelectionMenu.originY, SelectionMenu.totalHeight);
                SelectionMenu.drawMenu(graphics);
                break;
            case 107:
            case 110:
            case 111:
                drawScene(graphics);
                drawComboScore(graphics, scoreDisplay, messageShowing, true, cars[0].trickDisplay);
                drawHud(graphics);
                GameScreen.paintDialog(graphics);
                break;
            case 112:
                {
                    drawScene(graphics);
                    drawHud(graphics);
                    GameScreen.paintBar(graphics, rewardTop, rewardHeight);
                    int extra = 0;
                    if (GameLoop.frameCount % 6 >= 2) {
                        Renderer.drawString(graphics, 0, GameLoop.texts[363 + currentEvent[1]], 320, rewardTop, 17);
                    }
                    if (currentEvent[1] == 1) {
                        extra = Renderer.metrics[1];
                        // The upgrade name is indexed by upgradeLevel - 1, so reward 1 relies on
                        // the level having been raised in state 112.
                        Renderer.drawString(graphics, 0, GameLoop.texts[GameScreen.moveTextIds[9 + upgradeLevel - 1][0]], 320,
                                rewardTop + extra, 17);
                    }
                    Renderer.wrappedLines = GameLoop.font.wrapText(textIds, 560);
                    Renderer.drawParagraph(graphics, textIds, textFlags, 320, rewardTop + Renderer.metrics[0] + extra + rewardGap - 12,
                            600, 1, -1, Renderer.metrics[1], 17, false);
                    break;
                }
            case 113:
                drawScene(graphics);
                drawHud(graphics);
                GameScreen.paintBar(graphics, 60, 240);
                GameScreen.paintList(graphics);
                graphics.fillRect(0, 360 - Renderer.metrics[1], 640, Renderer.metrics[1]);
                // Upgrade level as a percentage of 5: level 3 shows 60.
                Renderer.drawString(graphics, 1, new StringBuffer().append(upgradeLevel * 100 / 5).append(GameLoop.texts[106]).toString(),
                        320, 360, 321);
                break;
            case 115:
                {
                    drawScene(graphics);
                    GameScreen.paintBar(graphics, stripOffset, stripSpan);
                    int titleId = 326;
                    // The title depends on the score against the goal: above two thirds gives 327
                    // and above the goal gives 328. Integer division makes the threshold 6666 for
                    // a goal of 10000.
                    if (stageScore > stageGoals[stageIndex] / 3 * 2) {
                        titleId = 327;
                    }
                    if (stageScore > stageGoals[stageIndex]) {
                        titleId = 328;
                    }
                    Renderer.drawString(graphics, 0, GameLoop.texts[titleId], 320, stripOffset + 22, 17);
                    drawStageSummary(graphics, 0, stripOffset + 22 + Renderer.metrics[0]);
                    break;
                }
            case 116:
                {
                    drawScene(graphics);
                    GameScreen.paintBar(graphics, resultTop, resultHeight);
                    int y = resultTop + 22 + Renderer.metrics[1] + 22;
                    Renderer.drawString(graphics, 1, new StringBuffer().append(GameLoop.texts[336]).append(previousBest).toString(), 320, y, 17);
                    int scoreY = y + Renderer.metrics[1];
                    Renderer.drawString(graphics, 1, new StringBuffer().append(GameLoop.texts[347]).append(score).toString(), 320, scoreY, 17);
                    int verdictY = scoreY + (Renderer.metrics[1] + 22);
                    if (score > previousBest && GameLoop.frameCount % 6 < 2) {
                        break;
                    }
                    Renderer.drawString(graphics, 0, GameLoop.texts[score > previousBest ? 348 : 349], 320, verdictY, 17);
                    break;
                }
            case 117:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 640, 360);
                    Renderer.drawSprite(6, 320, 22, 0, 0);
                    Renderer.wrappedLines = GameLoop.font.wrapText(textIds, 560);
                    Renderer.drawParagraph(graphics, textIds, textFlags, 320, loadingTextY, 600, 1, -1, Renderer.metrics[1], 17, false);
                    graphics.setColor(32768);
                    graphics.fillRect(40, 327, 560, 11);
                    graphics.setColor(65280);
                    // The bar is 560 * loadedCount / loadTotal pixels wide, which requires a
                    // nonzero loadTotal.
                    graphics.fillRect(40, 327, 560 * Renderer.loadedCount / Renderer.loadTotal, 11);
                    if (Renderer.loadedCount == Renderer.loadTotal) {
                        if (GameLoop.frameCount % 10 < 7) {
                            Renderer.drawString(graphics, 0, GameLoop.texts[107], 320, 327 - Renderer.metrics[0], 17);
                        }
                        break;
                    }
                    if (GameLoop.frameCount % 10 < 7) {
                        Renderer.drawString(graphics, 0, GameLoop.texts[40], 320, 327 - Renderer.metrics[0], 17);
                    }
                    break;
                }
            case 118:
                drawScene(graphics);
                GameScreen.paintBar(graphics, menuTop, menuTotalHeight);
                if (lastUnlockReason == 1) {
                    Renderer.drawString(graphics, 0, GameLoop.texts[381], 320, menuTop + 22 - Renderer.metrics[0] / 2, 17);
                    Renderer.drawString(graphics, 0, GameLoop.texts[382], 320, menuTop + 22 + Renderer.metrics[0] / 2, 17);
                } else {
                    Renderer.drawString(graphics, 0, GameLoop.texts[333], 320, menuTop + 22 - Renderer.metrics[0] / 2, 17);
                    Renderer.drawString(graphics, 0, GameLoop.texts[334], 320, menuTop + 22 + Renderer.metrics[0] / 2, 17);
                }
                SelectionMenu.drawMenu(graphics);
                break;
            case 119:
                {
                    drawScene(graphics);
                    int titleId = 326;
                    // First place gets title 328 and second 327; all others keep 326.
                    if (cars[0].rank == 0) {
                        titleId = 328;
                    } else if (cars[0].rank == 1) {
                        titleId = 327;
                    }
                    GameScreen.paintBar(graphics, resultTop, resultHeight);
                    String placeText = new StringBuffer().append(GameLoop.texts[376 + cars[0].rank]).append("/")
                            .append(GameLoop.texts[379]).toString();
                    Renderer.drawString(graphics, 0, placeText, 320, 180 - Renderer.metrics[0], 3);
                    if (cars[0].rank == 0 && GameLoop.frameCount % 10 < 7) {
                        Renderer.drawSprite(42, 240 - (Renderer.stringWidth(placeText) >> 1), 180 - Renderer.metrics[0], 0, 0);
                        Renderer.drawSprite(42, 400 + (Renderer.stringWidth(placeText) >> 1), 180 - Renderer.metrics[0], 0, 0);
                    }
                    Renderer.drawString(graphics, 0, GameLoop.texts[titleId], 320, 180 + Renderer.metrics[0], 3);
                    break;
                }
            case 120:
                {
                    drawScene(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 90, 640, 180);
                    GameScreen.applyBackgroundColor();
                    graphics.fillRect(0, 270, 640, 9);
                    int centerY = barOffset + (barBodyHeight >> 2);
                    int rotation = GameLoop.frameCount % 64 * 2;
                    graphics.setColor(15628049);
                    graphics.fillRect(0, 320 - Renderer.metrics[0], 640, Renderer.metrics[0] << 1);
                    graphics.setClip(0, 320 - Renderer.metrics[0], 640, Renderer.metrics[0] << 1);
                    graphics.setColor(16777181);
                    // rotating sunburst rays
                    for (int angle = 0; angle < 512; angle += 32) {
                        graphics.fillTriangle(320, centerY, 360 * Renderer.sinTable[(angle + rotation + 127) % 512] >> 16,
                                360 * Renderer.sinTable[(angle + rotation) % 512] >> 16,
                                360 * Renderer.sinTable[(angle + rotation + 20 + 127) % 512] >> 16,
                                360 * Renderer.sinTable[(angle + rotation + 20) % 512] >> 16);
                    }
                    graphics.setClip(0, 0, 640, 360);
                    Renderer.drawSprite(408 + GameScreen.selectedStage * 12, 320, centerY, 0, 0);
                    if (GameLoop.frameCount % 6 > 0) {
                        Renderer.drawString(graphics, 0, GameLoop.texts[383], 320,
                                barOffset + barBodyHeight - (barBodyHeight >> 2) + Renderer.offsets[0], 65);
                        Renderer.drawString(graphics, 0, GameLoop.texts[384 + stageIndex / 2], 320,
                                barOffset + barBodyHeight + Renderer.offsets[0] - (barBodyHeight >> 2) + Renderer.metrics[0], 65);
                    }
                    // Holds the right soft key at sprite 0 while this panel shows.
                    GameCanvas.rightSpriteIndex = 0;
                    break;
                }
            default:
                break;
        }
        GameScreen.drawFade();
    }

    /**
     * Clears and draws the full race view from back to front: sky bands, ground fill, tiles, then
     * ring pairs from the head to 2000 behind the camera, and the player last.
     */
    private static void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, 640, 360);
        // A point 1048576 deep sits almost at the vanishing point, so its Y depends only on pitch:
        // pitch -2560 gives projY about 141, so horizon is about 96.
        project(0, 0, 1048576);
        int horizon = projY - 45;
        // Subtracting four times the player's X adds sideways parallax to the tile row.
        int scroll = backgroundScroll - (cars[0].x << 2);
        // sky gradient bands
        for (int band = 0; band < 6; band++) {
            graphics.setColor(skyColorsTop[skyPalette[stageIndex]][0]
                            + (skyColorsBottom[skyPalette[stageIndex]][0] - skyColorsTop[skyPalette[stageIndex]][0]) / 6 * band,
                    skyColorsTop[skyPalette[stageIndex]][1]
                            + (skyColorsBottom[skyPalette[stageIndex]][1] - skyColorsTop[skyPalette[stageIndex]][1]) / 6 * band,
                    skyColorsTop[skyPalette[stageIndex]][2]
                            + (skyColorsBottom[skyPalette[stageIndex]][2] - skyColorsTop[skyPalette[stageIndex]][2]) / 6 * band);
            // Each band fills from its top down for horizon + 1 pixels, overlapping the next; the
            // loop stops once a band's top passes 45 pixels below horizon.
            graphics.fillRect(0, 22 * band, 640, horizon + 1);
            if (22 * band > horizon + 45) {
                break;
            }
        }
        graphics.setColor(paletteFar[0][7]);
        graphics.fillRect(0, horizon, 640, 360 - horizon);
        // Tiles start at the scroll phase minus one tile width and repeat every tileWidth pixels
        // to the right edge.
        for (int x = scroll / 24 % tileWidth - tileWidth; x < 640; x += tileWidth) {
            Renderer.drawSprite(39 + tileIndexByStage[stageIndex], x, horizon - 45, 0, 0);
        }
        int nearest = trackPosition - 1000 - 1000;
        int ring = ringHead;
        // The object walk restarts at the newest slot, because drawSegment consumes objects in the
        // same far-to-near order it draws rings.
        objectCursor = objectHead;
        // draw from the farthest ring towards the camera
        while (ringPosition[ring] > nearest) {
            int far = ring;
            if (--ring < 0) {
                ring = 9;
            }
            drawSegment(graphics, ring, far);
        }
        // The player is drawn after every ring so it sits on top; drawSegment may also call
        // drawOnTrack earlier, for the ring at the screen bottom.
        cars[0].draw(graphics);
        Renderer.drawOverlay(graphics, true);
    }

    /**
     * Draws the strip between a near ring and the ring beyond it: ground band, roadside walls,
     * ticks, objects on the far ring, road stripes and opponents in this strip. It must be called
     * from far to near, because cameraOffset and objectCursor carry over from call to call.
     */
    private static void drawSegment(Graphics graphics, int near, int far) {
        cameraOffset -= segmentSlope;
        ringOffset[near] = ringCenterX[near] - cameraOffset;
        // Depth relative to the camera; a ring exactly at trackPosition gets depth 5096, the
        // player plane.
        int nearDepth = ringPosition[near] - (trackPosition - 5096);
        int farDepth = ringPosition[far] - (trackPosition - 5096);
        int nearLeft;
        int nearY;
        int nearRight;
        if (nearDepth > nearClip) {
            project(ringOffset[near] - 320, horizonY + ringHeight[near] - cars[0].cameraLift, nearDepth);
            nearLeft = projX;
            nearY = projY;
            projectX(ringOffset[near] + 320, nearDepth);
            nearRight = projX;
        } else {
            // A near ring behind the clip is replaced by the point where the strip crosses
            // nearClip: with nearClip 500 and nearDepth -1000, the point lies 1500/8192 of the way
            // to the far ring.
            int cut = nearClip - nearDepth;
            int clipX = ringOffset[near] + (cut * (ringOffset[far] - ringOffset[near]) >> 13);
            int clipY = ringHeight[near] + (cut * (ringHeight[far] - ringHeight[near]) >> 13);
            project(clipX - 320, horizonY + clipY - cars[0].cameraLift, nearClip + 1);
            nearLeft = projX;
            nearY = projY;
            projectX(clipX + 320, nearClip + 1);
            nearRight = projX;
        }
        project(ringOffset[far] - 320, horizonY + ringHeight[far] - cars[0].cameraLift, farDepth);
        int farLeft = projX;
        int farY = projY;
        projectX(ringOffset[far] + 320, farDepth);
        int farRight = projX;
        // The ground band is filled only when the far edge lies above the near edge on screen. A
        // clipped near edge extends the band to the screen bottom.
        if (farY < nearY) {
            if (nearDepth <= nearClip || nearY > 360) {
                nearY = 360;
            }
            int shade;
            // Steeper strips get lower shade indexes, one step per 50 units of height change: a
            // change of 200 gives 6.
            if ((shade = 10 - Math.abs(ringHeight[far] - ringHeight[near]) / 50) < 0) {
                shade = 0;
            }
            if (nearDepth > nearClip) {
                int fog;
                // Fog adds one index per 4096 units of distance from 2000 behind the camera.
                if ((fog = shade + (ringPosition[near] - (trackPosition - 1000 - 1000) >> 12)) < 0) {
                    fog = 0;
                }
                graphics.setColor(paletteNear[0][fog]);
            } else {
                graphics.setColor(paletteNear[0][shade]);
            }
            graphics.fillRect(0, farY, 640, nearY - farY);
        }
        if (nearDepth > nearClip) {
            // draw the wall on the outside of the curve first
            if (ringDeltaX[near] > 0) {
                if (ringTopType[near][0] != 255) {
                    drawWall(graphics, ringTopType[near][0], true, near, far, farLeft, farY, nearLeft, nearY);
                }
                if (ringBottomType[near][0] != 255) {
                    drawWall(graphics, ringBottomType[near][0], true, near, far, farLeft, farY, nearLeft, nearY);
                }
            } else {
                if (ringTopType[near][1] != 255) {
                    drawWall(graphics, ringTopType[near][1], false, near, far, farRight, farY, nearRight, nearY);
                }
                if (ringBottomType[near][1] != 255) {
                    drawWall(graphics, ringBottomType[near][1], false, near, far, farRight, farY, nearRight, nearY);
                }
            }
            if (ringDeltaX[near] > 0) {
                if (ringTopType[near][1] != 255) {
                    drawWall(graphics, ringTopType[near][1], false, near, far, farRight, farY, nearRight, nearY);
                }
                if (ringBottomType[near][1] != 255) {
                    drawWall(graphics, ringBottomType[near][1], false, near, far, farRight, farY, nearRight, nearY);
                }
            } else {
                if (ringTopType[near][0] != 255) {
                    drawWall(graphics, ringTopType[near][0], true, near, far, farLeft, farY, nearLeft, nearY);
                }
                if (ringBottomType[near][0] != 255) {
                    drawWall(graphics, ringBottomType[near][0], true, near, far, farLeft, farY, nearLeft, nearY);
                }
            }
        } else {
            shapePoints[0][1] = farY;
        }
        // The player is drawn with the strip reaching the screen bottom: before the stripes unless
        // its layer is 1, and after them when it is 1.
        if (nearY >= 360 && cars[0].layer != 1) {
            cars[0].drawOnTrack(graphics);
        }
        if (gameMode == 0) {
            if ((ringFlags[far] & 1) != 0) {
                int depthIndex;
                // Depth bucket of the far ring, counted in 1024-unit steps from 2000 behind the
                // camera and clamped to the table's range.
                if ((depthIndex = ringPosition[far] - trackPosition + 1000 + 1000 >> 10) < 0) {
                    depthIndex = 0;
                } else if (depthIndex > perspectiveTable.length - 1) {
                    depthIndex = perspectiveTable.length - 1;
                }
                drawTicks(farLeft, farRight, farY, perspectiveTable[depthIndex], true);
            } else if ((ringFlags[far] & 2) != 0) {
                int depthIndex;
                if ((depthIndex = ringPosition[far] - trackPosition + 1000 + 1000 >> 10) < 0) {
                    depthIndex = 0;
                } else if (depthIndex > perspectiveTable.length - 1) {
                    depthIndex = perspectiveTable.length - 1;
                }
                drawTicks(farLeft, farRight, farY, perspectiveTable[depthIndex], false);
            }
        }
        // Each object's distance is the position of the ring generated with it, which equals
        // ringPosition[near] + 8192 when that ring is the far ring, so objects are drawn on the
        // far ring.
        while (ringPosition[near] + 8192 == objectDistance[objectCursor]) {
            int type = objectTable[objectTypeAt[objectCursor]][0];
            int variant = objectTable[objectTypeAt[objectCursor]][1];
            project(ringOffset[far] + objectX[objectCursor],
                    horizonY - cars[0].cameraLift + ringHeight[far] - objectTable[objectTypeAt[objectCursor]][5], farDepth);
            int objX = projX;
            int objY = projY;
            if (type == 0) {
                short spriteSize;
                int screenSize;
                // Variant 3 is sized by width and the others by height: scale = base * projected
                // pixels / sprite pixels, so a 40-pixel sprite projected at 20 with base 600 gives
                // 300.
                if (variant == 3) {
                    spriteSize = Renderer.spriteInfo[pickupSprites[variant]][3];
                    projectX(ringOffset[far] + objectX[objectCursor] - spriteSize, farDepth);
                    screenSize = objX - projX;
                } else {
                    spriteSize = Renderer.spriteInfo[pickupSprites[variant]][4];
                    projectY(horizonY - cars[0].cameraLift + ringHeight[far] - objectTable[objectTypeAt[objectCursor]][5] - spriteSize,
                            farDepth);
                    screenSize = objY - projY;
                }
                int scale = pickupScaleBase[variant] * screenSize / spriteSize;
                Renderer.drawSpriteScaled(pickupSprites[variant], objX, objY, scale, scale, 0, 0);
            } else if (spriteIds[type] != -1) {
                // A sprite object is drawn while not taken, if it belongs to the running event, or
                // if it is an unlock sprite (id 408 or more) of a still-locked stage pair.
                if ((spriteIds[type] >= 408 && stageUnlocked[stageIndex / 2] == 0 || objectOwner[objectCursor] == selectedEvent)
                        && !objectDone[objectCursor]) {
                    int depthIndex;
                    if ((depthIndex = ringPosition[far] - trackPosition + 1000 + 1000 >> 10) < 0) {
                        depthIndex = 0;
                    } else if (depthIndex > perspectiveTable.length - 1) {
                        depthIndex = perspectiveTable.length - 1;
                    }
                    short spriteHeight = Renderer.spriteInfo[spriteIds[type]][4];
                    projectY(horizonY - cars[0].cameraLift + ringHeight[far] - objectTable[objectTypeAt[objectCursor]][5] - spriteHeight,
                            farDepth);
                    int pixelHeight = objY - projY;
                    int scale = 400 * pixelHeight / spriteHeight;
                    // The hop frame: frame 0 at rest, frame 1 once moving, and frame 2 after the
                    // first six bump steps.
                    if (type == 12) {
                        int frame = 0;
                        if (objectTable[objectTypeAt[objectCursor]][6] > 1) {
                            frame++;
                            if (objectTable[objectTypeAt[objectCursor]][7] > bumpLengths.length >> 1) {
                                frame++;
                            }
                        }
                        Renderer.drawSpriteScaled(270 + frame, objX, objY, scale, scale, 0,
                                wallFrames[objectTable[objectTypeAt[objectCursor]][6]]);
                    } else if (type == 14) {
                        // falling target
                        if (GameLoop.state == 102 && objectTable[objectTypeAt[objectCursor]][6] == 0) {
                            // The target falls faster by 2 each tick: from height 1000 it drops 2,
                            // 4, 6 and so on, passes 0 after 32 ticks, is clamped to 0 and marked
                            // landed. It falls only in state 102.
                            for (int tick = GameLoop.frameSkip; tick > 0; tick--) {
                                objectTable[objectTypeAt[objectCursor]][7] += 2;
                                objectTable[objectTypeAt[objectCursor]][5] -= objectTable[objectTypeAt[objectCursor]][7];
                            }
                            if (objectTable[objectTypeAt[objectCursor]][5] < 0) {
                                objectTable[objectTypeAt[objectCursor]][5] = 0;
                                objectTable[objectTypeAt[objectCursor]][6] = 1;
                            }
                        }
                        Renderer.drawSpriteScaled(spriteIds[type], objX, objY, scale, scale, 0, 0);
                        // Four corner brackets around the target, changing colour every five
                        // frames.
                        graphics.setColor(GameLoop.frameCount % 10 < 5 ? 16777215 : 16711680);
                        graphics.fillRect(objX - pixelHeight, objY - pixelHeight, pixelHeight >> 1, 1);
                        graphics.fillRect(objX - pixelHeight, objY - pixelHeight, 1, pixelHeight >> 1);
                        graphics.fillRect(objX + pixelHeight - (pixelHeight >> 1), objY - pixelHeight, pixelHeight >> 1, 1);
                        graphics.fillRect(objX + pixelHeight, objY - pixelHeight, 1, pixelHeight >> 1);
                        graphics.fillRect(objX - pixelHeight, objY + (pixelHeight >> 1), pixelHeight >> 1, 1);
                        graphics.fillRect(objX - pixelHeight, objY, 1, pixelHeight >> 1);
                        graphics.fillRect(objX + pixelHeight - (pixelHeight >> 1), objY + (pixelHeight >> 1), pixelHeight >> 1, 1);
                        graphics.fillRect(objX + pixelHeight, objY, 1, pixelHeight >> 1);
                    } else if (!isVersusMode() || !isCollectible(type)) {
                        Renderer.drawSpriteScaled(spriteIds[type], objX, objY, scale, scale, 0, 0);
                    }
                    if (!isVersusMode() && (type == 15 || type == 16 || type == 17)) {
                        // twinkling cross markers around a collectible
                        short markerHeight = Renderer.spriteInfo[spriteIds[type] + perspectiveTable[depthIndex]][4];
                        int span = markerHeight * 3;
                        int outer = span >> 1;
                        int inner = span * 3 >> 3;
                        int longArm;
                        int shortArm;
                        // Long and short arms swap every eight ticks.
                        if ((GameLoop.tickCount & 0xf) > 7) {
                            longArm = 10;
                            shortArm = 26;
                        } else {
                            longArm = 26;
                            shortArm = 10;
                        }
                        graphics.setColor(16776960);
                        graphics.fillRect(objX - outer - (longArm >> 1), objY - (outer >> 2), longArm + 1, 1);
                        graphics.fillRect(objX - outer, objY - (outer >> 2) - (longArm >> 1), 1, longArm + 1);
                        graphics.fillRect(objX + outer - (shortArm >> 1), objY - (outer >> 2), shortArm + 1, 1);
                        graphics.fillRect(objX + outer, objY - (outer >> 2) - (shortArm >> 1), 1, shortArm + 1);
                        graphics.fillRect(objX - (longArm >> 1), objY - (outer >> 2) - outer, longArm + 1, 1);
                        graphics.fillRect(objX, objY - (outer >> 2) - outer - (longArm >> 1), 1, longArm + 1);
                        graphics.fillRect(objX - (shortArm >> 1), objY - (outer >> 2) + outer, shortArm + 1, 1);
                        graphics.fillRect(objX, objY - (outer >> 2) + outer - (shortArm >> 1), 1, shortArm + 1);
                        graphics.fillRect(objX - inner - (shortArm >> 1), objY - (outer >> 2) - inner, shortArm + 1, 1);
                        graphics.fillRect(objX - inner, objY - (outer >> 2) - inner - (shortArm >> 1), 1, shortArm + 1);
                        graphics.fillRect(objX + inner - (shortArm >> 1), objY - (outer >> 2) - inner, shortArm + 1, 1);
                        graphics.fillRect(objX + inner, objY - (outer >> 2) - inner - (shortArm >> 1), 1, shortArm + 1);
                        graphics.fillRect(objX - inner - (longArm >> 1), objY - (outer >> 2) + inner, longArm + 1, 1);
                        graphics.fillRect(objX - inner, objY - (outer >> 2) + inner - (longArm >> 1), 1, longArm + 1);
                        graphics.fillRect(objX + inner - (shortArm >> 1), objY - (outer >> 2) + inner, longArm + 1, 1);
                        graphics.fillRect(objX + inner, objY - (outer >> 2) + inner - (longArm >> 1), 1, longArm + 1);
                    }
                    // The hop advances here, once per draw, so it only progresses while the object
                    // is drawn. States 2 and 3 move it 4 units left or right, and after twelve
                    // steps they drop back to 0 or 1.
                    if (type == 12) {
                        if (objectTable[objectTypeAt[objectCursor]][6] > 1) {
                            objectTable[objectTypeAt[objectCursor]][5] += bumpLengths[objectTable[objectTypeAt[objectCursor]][7]];
                            objectX[objectCursor] += wallSpeeds[objectTable[objectTypeAt[objectCursor]][6]];
                            objectTable[objectTypeAt[objectCursor]][7]++;
                            if (objectTable[objectTypeAt[objectCursor]][7] >= bumpLengths.length) {
                                objectTable[objectTypeAt[objectCursor]][6] -= 2;
                            }
                        }
                        // An idle object starts a hop about once in 50 draws, to a random side.
                        if (GameCanvas.randomBelow(50) == 1 && objectTable[objectTypeAt[objectCursor]][6] < 2) {
                            objectTable[objectTypeAt[objectCursor]][6] = GameCanvas.randomBelow(2) == 1 ? 2 : 3;
                            objectTable[objectTypeAt[objectCursor]][7] = 0;
                        }
                    }
                }
            } else if (type <= 10 && far != ringHead
                    && (type != 7 && type != 8 && type != 9 && type != 10 || objectOwner[objectCursor] == selectedEvent)) {
                int nextRing;
                if ((nextRing = far + 1) >= 10) {
                    nextRing = 0;
                }
                drawTrackObject(graphics, type, far, nextRing, objectX[objectCursor]);
            }
            objectCursor++;
            if (objectCursor >= 20) {
                objectCursor = 0;
            }
        }
        // road stripes connecting matching lanes of both rings
        for (int nearLane = 0; nearLane < 4; nearLane++) {
            for (int farLane = 0; farLane < 4; farLane++) {
                // Lanes connect when they come from the same stripe, or when the near lane's
                // stripe ends, in both position and height, where the far lane's stripe begins.
                if (ringLaneX[near][nearLane] <= 320 && ringLaneX[far][farLane] <= 320
                        && (ringLaneIndex[near][nearLane] == ringLaneIndex[far][farLane]
                        || segmentStripes[ringLaneIndex[near][nearLane]][5] == segmentStripes[ringLaneIndex[far][farLane]][4]
                        && segmentStripes[ringLaneIndex[near][nearLane]][0] + segmentStripes[ringLaneIndex[near][nearLane]][1]
                        == segmentStripes[ringLaneIndex[far][farLane]][0])) {
                    int nearHalf;
                    int farHalf;
                    // Half-width comes from stripe field 6 for style 1; style 0 uses 10 and style
                    // 2 uses 5.
                    if (segmentStripes[ringLaneIndex[near][nearLane]][8] == 1) {
                        nearHalf = segmentStripes[ringLaneIndex[near][nearLane]][6] >> 1;
                        farHalf = nearHalf;
                    } else if (segmentStripes[ringLaneIndex[near][nearLane]][8] == 0) {
                        nearHalf = 10;
                        farHalf = 10;
                    } else {
                        nearHalf = 5;
                        farHalf = 5;
                    }
                    int base = horizonY - cars[0].cameraLift;
                    project(ringOffset[far] + ringLaneX[far][farLane] - farHalf, base + ringLaneY[far][farLane], farDepth);
                    int farLeftX = projX;
                    int farTopY = projY;
                    project(ringOffset[far] + ringLaneX[far][farLane] + farHalf, base + ringLaneY[far][farLane], farDepth);
                    int farRightX = projX;
                    projectY(base + ringHeight[far], farDepth);
                    int farBottomY = projY;
                    int nearOuterRight = 0;
                    int nearOuterLeft = 0;
                    int farOuterRight = 0;
                    int farOuterLeft = 0;
                    int nearOuterY = 0;
                    int farOuterY = 0;
                    // Style 1 also projects an outer edge 40 units wider at ground level, for its
                    // sloped sides.
                    if (segmentStripes[ringLaneIndex[near][nearLane]][8] == 1) {
                        project(ringOffset[far] + ringLaneX[far][farLane] - (nearHalf + 40), base + ringHeight[far], farDepth);
                        farOuterLeft = projX;
                        farOuterY = projY;
                        projectX(ringOffset[far] + ringLaneX[far][farLane] + (nearHalf + 40), farDepth);
                        farOuterRight = projX;
                    }
                    // Nothing is drawn when the far lane top lies at or below the screen bottom.
                    if (farTopY < 360) {
                        int nearLeftX;
                        int nearTopY;
                        int nearRightX;
                        int nearBottomY;
                        // Near points in front of the clip use project; the others use projectFar,
                        // which stays finite for depths at or behind the clip.
                        if (nearDepth > nearClip) {
                            if (segmentStripes[ringLaneIndex[near][nearLane]][8] == 1) {
                                project(ringOffset[near] + ringLaneX[near][nearLane] - (nearHalf + 40), base + ringHeight[near], nearDepth);
                                nearOuterLeft = projX;
                                nearOuterY = projY;
                                projectX(ringOffset[near] + ringLaneX[near][nearLane] + (nearHalf + 40), nearDepth);
                                nearOuterRight = projX;
                            }
                            project(ringOffset[near] + ringLaneX[near][nearLane] - nearHalf, base + ringLaneY[near][nearLane], nearDepth);
                            nearLeftX = projX;
                            nearTopY = projY;
                            projectX(ringOffset[near] + ringLaneX[near][nearLane] + nearHalf, nearDepth);
                            nearRightX = projX;
                            projectY(base + ringHeight[near], nearDepth);
                            nearBottomY = projY;
                        } else {
                            if (segmentStripes[ringLaneIndex[near][nearLane]][8] == 1) {
                                projectFar(ringOffset[near] + ringLaneX[near][nearLane] - (nearHalf + 40), base + ringHeight[near], nearDepth);
                                nearOuterLeft = projX;
                                nearOuterY = projY;
                                projectFarX(ringOffset[near] + ringLaneX[near][nearLane] + (nearHalf + 40), nearDepth);
                                nearOuterRight = projX;
                            }
                            projectFar(ringOffset[near] + ringLaneX[near][nearLane] - nearHalf, base + ringLaneY[near][nearLane], nearDepth);
                            nearLeftX = projX;
                            nearTopY = projY;
                            projectFarX(ringOffset[near] + ringLaneX[near][nearLane] + nearHalf, nearDepth);
                            nearRightX = projX;
                            projectFarY(base + ringHeight[near], nearDepth);
                            nearBottomY = projY;
                        }
                        int fog;
                        if ((fog = ringPosition[near] - (trackPosition - 1000 - 1000) >> 12) < 0) {
                            fog = 0;
                        }
                        // Style 1: shoulder triangles in paletteFar row 0, and a lit top in
                        // paletteNear shaded by slope and fog, drawn only while the far top is
                        // above the near top. A clipped near edge adds a cap at the far end.
                        if (segmentStripes[ringLaneIndex[near][nearLane]][8] == 1) {
                            int shadeFog;
                            if ((shadeFog = 10 - Math.abs(ringHeight[far] - ringHeight[near]) / 50
                                    + (ringPosition[near] - (trackPosition - 1000 - 1000) >> 12)) < 0) {
                                shadeFog = 0;
                            }
                            if (nearDepth <= nearClip) {
                                graphics.setColor(paletteNear[0][shadeFog]);
                                Renderer.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, farOuterLeft, farOuterY);
                                Renderer.fillTriangle(graphics, farRightX, farTopY, farLeftX, farOuterY, farOuterRight, farOuterY);
                            }
                            graphics.setColor(paletteFar[0][fog]);
                            Renderer.fillTriangle(graphics, farLeftX, farTopY, farOuterLeft, farOuterY, nearLeftX, nearTopY);
                            Renderer.fillTriangle(graphics, farOuterLeft, farOuterY, nearLeftX, nearTopY, nearOuterLeft, nearOuterY);
                            Renderer.fillTriangle(graphics, farRightX, farTopY, farOuterRight, farOuterY, nearRightX, nearTopY);
                            Renderer.fillTriangle(graphics, farOuterRight, farOuterY, nearRightX, nearTopY, nearOuterRight, nearOuterY);
                            graphics.setColor(paletteNear[0][shadeFog]);
                            if (farTopY < nearTopY) {
                                Renderer.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, nearLeftX, nearTopY);
                                Renderer.fillTriangle(graphics, farRightX, farTopY, nearLeftX, nearTopY, nearRightX, nearTopY);
                            }
                            graphics.setColor(paletteFar[0][fog]);
                            Renderer.fillTriangle(graphics, nearLeftX, nearTopY, nearRightX, nearTopY, nearOuterLeft, nearOuterY);
                            Renderer.fillTriangle(graphics, nearRightX, nearTopY, nearOuterLeft, nearOuterY, nearOuterRight, nearOuterY);
                        } else if (segmentStripes[ringLaneIndex[near][nearLane]][8] == 0) {
                            graphics.setColor(paletteFar[7][fog]);
                            if (nearBottomY == 0) {
                                nearBottomY = 360;
                            }
                            if (nearDepth <= nearClip) {
                                Renderer.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, farLeftX, farBottomY);
                                Renderer.fillTriangle(graphics, farRightX, farTopY, farLeftX, farBottomY, farRightX, farBottomY);
                            }
                            Renderer.fillTriangle(graphics, farLeftX, farTopY, farLeftX, farBottomY, nearLeftX, nearTopY);
                            Renderer.fillTriangle(graphics, farLeftX, farBottomY, nearLeftX, nearTopY, nearLeftX, nearBottomY);
                            Renderer.fillTriangle(graphics, farRightX, farTopY, farRightX, farBottomY, nearRightX, nearTopY);
                            Renderer.fillTriangle(graphics, farRightX, farBottomY, nearRightX, nearTopY, nearRightX, nearBottomY);
                            if (farTopY < nearTopY) {
                                graphics.setColor(paletteFar[2][fog]);
                                Renderer.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, nearLeftX, nearTopY);
                                Renderer.fillTriangle(graphics, farRightX, farTopY, nearLeftX, nearTopY, nearRightX, nearTopY);
                            }
                            graphics.setColor(paletteFar[7][fog]);
                            Renderer.fillTriangle(graphics, nearLeftX, nearTopY, nearRightX, nearTopY, nearLeftX, nearBottomY);
                            Renderer.fillTriangle(graphics, nearRightX, nearTopY, nearLeftX, nearBottomY, nearRightX, nearBottomY);
                        } else if (segmentStripes[ringLaneIndex[near][nearLane]][8] == 2) {
                            graphics.setColor(paletteFar[13][fog]);
                            graphics.fillRect(farLeftX, farTopY, farRightX - farLeftX, farBottomY - farTopY);
                            if (nearDepth > nearClip) {
                                graphics.fillRect(nearLeftX, nearTopY, nearRightX - nearLeftX, nearBottomY - nearTopY);
                            }
                            graphics.setColor(paletteFar[12][fog]);
                            Renderer.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, nearLeftX, nearTopY);
                            Renderer.fillTriangle(graphics, farRightX, farTopY, nearLeftX, nearTopY, nearRightX, nearTopY);
                        }
                    }
                }
            }
        }
        if (nearY >= 360 && cars[0].layer == 1) {
            cars[0].drawOnTrack(graphics);
        }
        // opponents between these two rings, or markers for those far behind
        for (int car = 1; car < activeCars; car++) {
            if (cars[car].distance < ringPosition[far] && cars[car].distance > ringPosition[near]) {
                cars[car].ringTo = far;
                cars[car].ringFrom = near;
                // Height and X are interpolated between the two rings by the racer's distance past
                // the near ring.
                cars[car].groundHeight = ringHeight[near]
                        + ((ringHeight[far] - ringHeight[near]) * (cars[car].distance - ringPosition[near]) >> 13);
                int racerX = cars[car].x + ringOffset[near]
                        + ((ringOffset[far] - ringOffset[near]) * (cars[car].distance - ringPosition[near]) >> 13);
                int racerY = horizonY - cars[0].cameraLift + cars[car].height;
                // Depth follows the gap to the player: a racer 2000 ahead is drawn at depth 7096.
                project(racerX, racerY, 5096 - (cars[0].distance - cars[car].distance));
                cars[car].screenX = projX;
                cars[car].screenY = projY;
                cars[car].shadowY = projY;
                short bodyHeight = Renderer.spriteInfo[58][4];
                projectY(racerY - bodyHeight, 5096 - (cars[0].distance - cars[car].distance));
                // Shadow size grows with the projected body height, from 48 upwards.
                cars[car].shadowSize = 48 + 240 * (cars[car].screenY - projY) / bodyHeight;
                // The marker appears outside the countdown for racers no more than 2048 behind the
                // player; gameMode 2 adds their rank text.
                if (GameLoop.state != 101 && cars[car].distance > cars[0].distance - 2048) {
                    int markerY = projY - 20 - (cars[car].screenY - projY >> 2);
                    graphics.setColor(0);
                    if (gameMode == 2) {
                        graphics.setFont(Font.getFont(64, 1, 16));
                        graphics.drawString(GameLoop.texts[376 + cars[car].rank], projX, markerY, 33);
                    }
                    Renderer.fillTriangle(graphics, projX - 26, markerY + 1, projX, markerY + 26 + 1, projX + 26, markerY + 1);
                    graphics.setColor(16711680);
                    if (gameMode == 2) {
                        graphics.drawString(GameLoop.texts[376 + cars[car].rank], projX - 1, markerY - 1, 33);
                    }
                    Renderer.fillTriangle(graphics, projX - 26, markerY, projX, markerY + 26, projX + 26, markerY);
                }
                int groundY = horizonY - cars[0].cameraLift + cars[car].groundHeight;
                projectY(groundY, 5096 - (cars[0].distance - cars[car].distance));
                graphics.setColor(132, 160, 180);
                graphics.fillRect(projX - (cars[car].shadowSize >> 4) + 2, projY, (cars[car].shadowSize >> 3) - 4,
                        cars[car].shadowSize >> 5);
                graphics.fillRect(projX - (cars[car].shadowSize >> 4), projY + 2, cars[car].shadowSize >> 3,
                        (cars[car].shadowSize >> 5) - 4);
                cars[car].draw(graphics);
            } else if (cars[car].distance < cars[0].distance - 4096 && nearY >= 360) {
                int offscreenX = cars[car].x + ringOffset[near];
                projectX(offscreenX, 5096);
                cars[car].screenX = projX;
                graphics.setColor(0);
                Renderer.fillTriangle(graphics, projX - 13, 346, projX, 359, projX + 13, 346);
                graphics.setColor(16711680);
                Renderer.fillTriangle(graphics, projX - 13, 347, projX, 360, projX + 13, 347);
            }
        }
    }

    /**
     * Projects one roadside piece between two rings and runs its op list. Points 0 and 1 are the
     * road edge at the far and near ring; each vertex's depth fraction, already multiplied by 8,
     * places it between the rings. A depth of 2048 lies a quarter of the way.
     */
    private static void drawWall(Graphics graphics, int wallType, boolean leftSide, int near, int far, int farX, int farY,
            int nearX, int nearY) {
        shapePoints[0][0] = farX;
        shapePoints[0][1] = farY;
        shapePoints[1][0] = nearX;
        shapePoints[1][1] = nearY;
        for (int vertex = wallShapes[wallType].length - 1; vertex >= 0; vertex--) {
            // The left side uses the shape's X as stored and offsets it 320 left; the right side
            // mirrors X and offsets it 320 right.
            int worldX = ((ringOffset[far] - ringOffset[near]) * wallShapes[wallType][vertex][2] >> 13) + ringOffset[near]
                    + (leftSide ? wallShapes[wallType][vertex][0] : -wallShapes[wallType][vertex][0]);
            int worldY = ((ringHeight[far] - ringHeight[near]) * wallShapes[wallType][vertex][2] >> 13) + ringHeight[near]
                    + wallShapes[wallType][vertex][1];
            project(worldX + (leftSide ? -320 : 320), horizonY + worldY - cars[0].cameraLift,
                    ringPosition[near] - (trackPosition - 5096) + wallShapes[wallType][vertex][2]);
            shapePoints[vertex + 2][0] = projX;
            shapePoints[vertex + 2][1] = projY;
        }
        int fog;
        if ((fog = ringPosition[near] - (trackPosition - 1000 - 1000) >> 12) < 0) {
            fog = 0;
        }
        // ops: 0 line, 1 rectangle, 2 triangle, 3 vertical line
        for (int op = 0; op < wallShapeOps[wallType].length; op++) {
            switch (wallShapeOps[wallType][op][0]) {
                case 0:
                    // Lines and rectangles are skipped when both endpoints lie off the same screen
                    // side.
                    if (shapePoints[wallShapeOps[wallType][op][1]][0] < 1 && shapePoints[wallShapeOps[wallType][op][2]][0] < 1
                            || shapePoints[wallShapeOps[wallType][op][1]][0] > 639 && shapePoints[wallShapeOps[wallType][op][2]][0] > 639) {
                        break;
                    }
                    graphics.setColor(paletteFar[wallShapeOps[wallType][op][3]][fog]);
                    graphics.drawLine(shapePoints[wallShapeOps[wallType][op][1]][0], shapePoints[wallShapeOps[wallType][op][1]][1],
                            shapePoints[wallShapeOps[wallType][op][2]][0], shapePoints[wallShapeOps[wallType][op][2]][1]);
                    break;
                case 1:
                    if (shapePoints[wallShapeOps[wallType][op][1]][0] < 1 && shapePoints[wallShapeOps[wallType][op][2]][0] < 1
                            || shapePoints[wallShapeOps[wallType][op][1]][0] > 639 && shapePoints[wallShapeOps[wallType][op][2]][0] > 639) {
                        break;
                    }
                    graphics.setColor(paletteFar[wallShapeOps[wallType][op][3]][fog]);
                    // On the right side the mirrored X order is reversed, so the rectangle starts
                    // from the second point to keep its width positive.
                    if (leftSide) {
                        graphics.fillRect(shapePoints[wallShapeOps[wallType][op][1]][0], shapePoints[wallShapeOps[wallType][op][1]][1],
                                shapePoints[wallShapeOps[wallType][op][2]][0] - shapePoints[wallShapeOps[wallType][op][1]][0] + 1,
                                shapePoints[wallShapeOps[wallType][op][2]][1] - shapePoints[wallShapeOps[wallType][op][1]][1] + 1);
                        break;
                    }
                    graphics.fillRect(shapePoints[wallShapeOps[wallType][op][2]][0], shapePoints[wallShapeOps[wallType][op][1]][1],
                            shapePoints[wallShapeOps[wallType][op][1]][0] - shapePoints[wallShapeOps[wallType][op][2]][0] + 1,
                            shapePoints[wallShapeOps[wallType][op][2]][1] - shapePoints[wallShapeOps[wallType][op][1]][1] + 1);
                    break;
                case 2:
                    graphics.setColor(paletteFar[wallShapeOps[wallType][op][4]][fog]);
                    Renderer.fillTriangle(graphics, shapePoints[wallShapeOps[wallType][op][1]][0], shapePoints[wallShapeOps[wallType][op][1]][1],
                            shapePoints[wallShapeOps[wallType][op][2]][0], shapePoints[wallShapeOps[wallType][op][2]][1],
                            shapePoints[wallShapeOps[wallType][op][3]][0], shapePoints[wallShapeOps[wallType][op][3]][1]);
                    break;
                case 3:
                    graphics.setColor(paletteFar[wallShapeOps[wallType][op][3]][fog]);
                    graphics.fillRect(shapePoints[wallShapeOps[wallType][op][1]][0], shapePoints[wallShapeOps[wallType][op][1]][1], 1,
                            shapePoints[wallShapeOps[wallType][op][2]][1] - shapePoints[wallShapeOps[wallType][op][1]][1]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Projects one polygon object on the ring given as near, offset sideways by offsetX and raised
     * by its height field. drawSegment passes its far ring here, with the ring after it as far.
     */
    private static void drawTrackObject(Graphics graphics, int type, int near, int far, int offsetX) {
        for (int vertex = 0; vertex < objectShapes[type].length; vertex++) {
            int worldX = ((ringOffset[far] - ringOffset[near]) * objectShapes[type][vertex][2] >> 13) + ringOffset[near]
                    + objectShapes[type][vertex][0];
            int worldY = ((ringHeight[far] - ringHeight[near]) * objectShapes[type][vertex][2] >> 13) + ringHeight[near]
                    + objectShapes[type][vertex][1];
            project(offsetX + worldX, horizonY + worldY - cars[0].cameraLift - objectTable[objectTypeAt[objectCursor]][5],
                    ringPosition[near] - (trackPosition - 5096) + objectShapes[type][vertex][2]);
            shapePoints[vertex][0] = projX;
            shapePoints[vertex][1] = projY;
        }
        int fog;
        if ((fog = ringPosition[near] - (trackPosition - 1000 - 1000) >> 12) < 0) {
            fog = 0;
        }
        // two-sided objects draw the back face first
        int face;
        // For a two-sided shape the projected X order of vertices 0 and 1 picks the face drawn
        // first; the loop then draws the other face.
        if (objectShapeFaces[type].length == 2) {
            if (shapePoints[0][0] < shapePoints[1][0]) {
                face = 1;
            } else {
                face = 0;
            }
        } else {
            face = 0;
        }
        for (int remaining = objectShapeFaces[type].length; remaining > 0; remaining--) {
            for (int triangle = 0; triangle < objectShapeFaces[type][face].length; triangle++) {
                graphics.setColor(paletteFar[objectShapeFaces[type][face][triangle][3]][fog]);
                Renderer.fillTriangle(graphics, shapePoints[objectShapeFaces[type][face][triangle][0]][0],
                        shapePoints[objectShapeFaces[type][face][triangle][0]][1], shapePoints[objectShapeFaces[type][face][triangle][1]][0],
                        shapePoints[objectShapeFaces[type][face][triangle][1]][1], shapePoints[objectShapeFaces[type][face][triangle][2]][0],
                        shapePoints[objectShapeFaces[type][face][triangle][2]][1]);
            }
            face = 1 - face;
        }
    }

    /**
     * Maps depth buckets to sprite size levels. The apparent width of 1000 units at each depth is
     * compared with its width at depth 4096; viewCenterX cancels in the ratio, so only depth
     * matters. Depth 8192 gives ratio 500, which passes the 800, 640 and 512 thresholds, giving
     * level 3 at index 4.
     */
    private static void buildPerspectiveTable() {
        int depth = 4096;
        int index = 0;
        perspectiveTable = new int[56];
        project(1000, 0, 4096);
        int baseWidth = projX - 320;
        int level = 0;
        while (depth <= 60000) {
            // Once the level reaches 10 it stops changing; entries from depth 60000 on copy the
            // last value.
            if (level < 10) {
                project(1000, 0, depth);
                int ratio = (projX - 320) * 1000 / baseWidth;
                for (; level < 11 && ratio <= perspectiveBreaks[level + 1]; level++) {}
            }
            depth += 1024;
            perspectiveTable[index] = level;
            index++;
        }
        for (; index < perspectiveTable.length; index++) {
            perspectiveTable[index] = perspectiveTable[index - 1];
        }
    }

    /**
     * Reads the big-endian stage resource: an ignored int, a short segment count with six ints and
     * two shorts per segment, a short object count with six ints each, and a short stripe count
     * with nine ints each. An exception stops reading and leaves the later tables as they were.
     */
    private static void loadSegments(int stage) {
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = Amped.instance.getClass()
                    .getResourceAsStream(new StringBuffer().append(resourcePrefix).append("_").append(stage).toString());
            (stream = new DataInputStream(resourceAsStream)).readInt();
            segmentCount = stream.readShort();
            segmentStart = new int[segmentCount];
            segmentLength = new int[segmentCount];
            segmentCurve = new int[segmentCount];
            segmentClimbStep = new int[segmentCount];
            segmentMinClimb = new int[segmentCount];
            segmentMaxClimb = new int[segmentCount];
            segmentFlags = new short[segmentCount][2];
            for (int segment = 0; segment < segmentCount; segment++) {
                segmentStart[segment] = stream.readInt();
                segmentLength[segment] = stream.readInt();
                segmentCurve[segment] = stream.readInt();
                segmentClimbStep[segment] = stream.readInt();
                segmentMinClimb[segment] = stream.readInt();
                segmentMaxClimb[segment] = stream.readInt();
                segmentFlags[segment][0] = stream.readShort();
                segmentFlags[segment][1] = stream.readShort();
            }
            short objectCount;
            objectTable = new int[objectCount = stream.readShort()][8];
            for (int object = 0; object < objectCount; object++) {
                for (int field = 0; field < 8; field++) {
                    if (field < 6) {
                        objectTable[object][field] = stream.readInt();
                    } else {
                        objectTable[object][field] = 0;
                    }
                }
            }
            short stripeCount;
            segmentStripes = new int[stripeCount = stream.readShort()][9];
            for (int stripe = 0; stripe < stripeCount; stripe++) {
                for (int field = 0; field < 9; field++) {
                    segmentStripes[stripe][field] = stream.readInt();
                }
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception ignored) {}
        }
        try {
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Menu keys for the overlay states.
     */
    public static void keyPressed(int key) {
        switch (GameLoop.state) {
            case 106:
                // Key 6 resumes straight away; lastFrameTime is set to now so frame timing
                // restarts from the resume.
                if (key == 6) {
                    GameLoop.lastFrameTime = System.currentTimeMillis();
                    GameLoop.requestState(102);
                    return;
                }
                SelectionMenu.handleInput();
                // inputLocked signals a confirmed row, which is then matched against the row
                // indexes that buildPauseMenu recorded.
                if (SelectionMenu.inputLocked) {
                    if (SelectionMenu.selectedRow == resumeIndex) {
                        SaveManager.save(2);
                        GameLoop.lastFrameTime = System.currentTimeMillis();
                        GameLoop.requestState(102);
                        return;
                    }
                    if (SelectionMenu.selectedRow == quitIndex) {
                        GameLoop.requestState(107);
                        return;
                    }
                    if (SelectionMenu.selectedRow == restartIndex) {
                        GameLoop.requestState(111);
                        return;
                    }
                    if (SelectionMenu.selectedRow == helpIndex) {
                        GameLoop.requestState(113);
                        return;
                    }
                    break;
                }
                if (SelectionMenu.selectionChanged) {
                    if (SelectionMenu.selectedRow == soundIndex) {
                        // Sound choice 0 turns music off; the vibration toggle is inverted, with
                        // choice 1 meaning off.
                        MusicManager.enabled = SelectionMenu.selectedIndices[soundIndex] != 0;
                        return;
                    }
                    if (GameCanvas.feedbackEnabled && SelectionMenu.selectedRow == vibrationIndex) {
                        GameCanvas.vibrationEnabled = SelectionMenu.selectedIndices[vibrationIndex] != 1;
                        SaveManager.save(2);
                        if (GameCanvas.vibrationEnabled) {
                            GameCanvas.vibrate(150);
                            return;
                        }
                    }
                }
                break;
            case 107:
                if (key == 6) {
                    GameLoop.requestState(106);
                    return;
                }
                GameScreen.toggleDialogChoice();
                if (GameScreen.dialogConfirmed) {
                    // Confirming the quit dialog leaves for screen 3; declining returns to the
                    // pause menu.
                    if (GameScreen.dialogChoice) {
                        GameScreen.returnScreen = 3;
                        GameLoop.requestState(99);
                        return;
                    }
                    GameLoop.requestState(106);
                    return;
                }
                break;
            case 110:
                if (key == 6) {
                    GameLoop.requestState(106);
                    return;
                }
                GameScreen.toggleDialogChoice();
                if (GameScreen.dialogConfirmed) {
                    if (GameScreen.dialogChoice) {
                        // Restarts the running event, then snaps the player onto the new rings, as
                        // the retry in update does.
                        startEvent(selectedEvent, false);
                        cars[0].ringTo = nextRingIndex;
                        cars[0].ringFrom = prevRingIndex;
                        cars[0].groundHeight = cars[0].lastHeight = ringHeight[cars[0].ringFrom];
                        cars[0].height = cars[0].lastHeight = cars[0].groundHeight;
                        GameLoop.requestState(102);
                        return;
                    }
                    GameLoop.requestState(106);
                    return;
                }
                break;
            case 111:
                if (key == 6) {
                    GameLoop.requestState(106);
                    return;
                }
                GameScreen.toggleDialogChoice();
                if (GameScreen.dialogConfirmed) {
                    if (GameScreen.dialogChoice) {
                        // Abandons the event and returns to free riding with one racer.
                        selectedEvent = -1;
                        selectedTrack = -1;
                        activeCars = 1;
                        GameLoop.requestState(102);
                        return;
                    }
                    GameLoop.requestState(106);
                    return;
                }
                break;
            case 113:
                if (key == 6) {
                    GameLoop.requestState(106);
                    return;
                }
                GameScreen.moveListSelection();
                return;
            case 115:
                if (!GameCanvas.consumeKeyBit((byte) 4, false) && !GameCanvas.consumeKeyBit((byte) 5, false)) {
                    break;
                }
                GameScreen.returnScreen = 5;
                GameScreen.introPending = true;
                // When both stages of the pair meet their goals and the pair is unlocked, the
                // bonus level goes up if it matches the selected stage: screen 21, or screen 22
                // once it passes 2. Otherwise a completed stage goes back to screen 5, and
                // anything else opens the retry menu.
                if (isWorldComplete() && worldBonusLevel == GameScreen.selectedStage) {
                    worldBonusLevel++;
                    if (worldBonusLevel > 2) {
                        worldBonusLevel = 2;
                        GameScreen.returnScreen = 22;
                    } else {
                        GameScreen.returnScreen = 21;
                    }
                    GameScreen.introPending = false;
                    MusicManager.stop();
                    GameLoop.requestState(99);
                    return;
                }
                if (isStageComplete()) {
                    GameScreen.returnScreen = 5;
                    GameScreen.introPending = true;
                    MusicManager.stop();
                    GameLoop.requestState(99);
                    return;
                }
                GameLoop.requestState(118);
                break;
            case 118:
                SelectionMenu.handleInput();
                if (SelectionMenu.inputLocked) {
                    // Row 0 retries the stage from lap position 0 with a cleared score; row 1
                    // returns to the screen of the current mode.
                    if (SelectionMenu.selectedRow == 0) {
                        resetCombo(true);
                        selectedEvent = -1;
                        selectedTrack = -1;
                        stageScore = 0;
                        restartAt(0, false);
                        MusicManager.stop();
                        GameLoop.requestState(102);
                        return;
                    }
                    if (SelectionMenu.selectedRow == 1) {
                        if (gameMode == 0) {
                            GameScreen.returnScreen = 5;
                            GameScreen.introPending = true;
                        } else if (gameMode == 1) {
                            GameScreen.returnScreen = 6;
                        } else if (gameMode == 2) {
                            GameScreen.returnScreen = 7;
                        }
                        MusicManager.stop();
                        GameLoop.requestState(99);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts event number event of this stage. Time runs in frames, its type's counters and goals
     * are reset, and types 9 and 10 create the rival as cars[1]. Outside state 103, restartAt
     * places the player two ring spacings past the event's start position.
     */
    private static void startEvent(int event, boolean select) {
        selectedEvent = event;
        currentEvent = trackLayouts[stageIndex][event];
        eventType = currentEvent[0];
        eventTimer = currentEvent[2] * 30;
        score = 0;
        switch (eventType) {
            case 0:
            case 6:
            case 7:
                eventGoal = currentEvent[4];
                break;
            case 1:
                eventTrickMask = 0;
                eventProgress = 0;
                pendingProgress = 0;
                eventTrickMask = trickMasks[currentEvent[5]];
                eventLabelId = trickLabelIds[currentEvent[5]];
                eventGoal = currentEvent[4];
                break;
            case 8:
                // Falling targets are reset to the top: state 0, velocity 0 and height 1000.
                for (int object = 0; object < objectTable.length; object++) {
                    if (objectTable[object][0] == 14) {
                        objectTable[object][6] = 0;
                        objectTable[object][7] = 0;
                        objectTable[object][5] = 1000;
                    }
                }
                // falls through to share the counter setup
            case 2:
                eventCountA = 0;
                goalA = currentEvent[4];
                break;
            case 3:
                eventCountB = 0;
                goalB = currentEvent[4];
                break;
            case 4:
                eventCountB = 0;
                eventCountC = 0;
                goalB = currentEvent[4];
                goalC = currentEvent[5];
                break;
            case 5:
                eventCountD = 0;
                goalD = currentEvent[4];
                break;
            case 9:
                eventCountE = 0;
                eventGoal = currentEvent[4];
                popupTimer = 30;
                activeCars = 2;
                cars[1] = null;
                cars[1] = new Racer();
                // The photo rival uses character 4, outside the four riders.
                cars[1].character = 4;
                cars[1].reset(1);
                break;
            case 10:
                finishDelay = 0;
                rivalMaxHealth = currentEvent[4];
                rivalHealth = currentEvent[4];
                activeCars = 2;
                cars[1] = null;
                cars[1] = new Racer();
                cars[1].character = (GameScreen.selectedRider + 1) % 4;
                cars[1].reset(1);
                break;
            default:
                break;
        }
        resetCombo(true);
        resetHudSlide();
        if (select) {
            selectedTrack = event;
        }
        // Restores the stage score from the briefing, so a retried event does not keep points
        // scored in the failed attempt.
        stageScore = stageBaseScore;
        if (GameLoop.state != 103) {
            restartAt(currentEvent[3] + 16384, select);
        }
    }

    /**
     * Places the camera at lap position position with every racer, the object ring and the ring
     * buffer reset. position must be below trackLength, or the segment search runs past the last
     * segment.
     */
    private static void restartAt(int position, boolean resetCamera) {
        currentSegment = 0;
        while (segmentStart[currentSegment] + segmentLength[currentSegment] <= position) {
            currentSegment++;
        }
        cars[0].stunTimer = 0;
        inEventZone = false;
        // Adds one lap, like the stage start, so the seeded rings lie behind the camera.
        trackPosition = position + trackLength;
        for (int car = 0; car < activeCars; car++) {
            cars[car].reset(car);
        }
        for (int lane = 0; lane < 4; lane++) {
            laneLastY[lane] = 0;
            laneLastX[lane] = 0;
        }
        cars[0].health = 3;
        playerX = 0;
        cars[0].x = 0;
        cars[0].lastX = cars[0].x;
        for (int slot = 0; slot < objectTypeAt.length; slot++) {
            objectTypeAt[slot] = 0;
        }
        for (int slot = 0; slot < objectDistance.length; slot++) {
            objectDistance[slot] = 0;
        }
        objectHead = 19;
        objectDistance[objectHead] = Integer.MAX_VALUE;
        nextObjectIndex = 0;
        score = 0;
        advanceTrack(true);
        // With resetCamera the pitch and horizon are levelled at once, and the player is put on
        // the ground.
        if (resetCamera) {
            pitch = 0;
            horizonY = 180 - cars[0].groundHeight;
            cars[0].height = cars[0].groundHeight;
            cars[0].lastHeight = cars[0].height;
        }
    }

    /**
     * Clears the running combo without banking it. Type-1 progress becomes pendingProgress, which
     * endCombo or bankCombo has already set.
     */
    public static void resetCombo(boolean enabled) {
        if (!enabled) {
            return;
        }
        cars[0].lastTrick = -1;
        scoreGain = 0;
        comboCount = 0;
        cars[0].trickDisplay = -1;
        scoreDisplay = 0;
        if (eventType == 1) {
            eventProgress = pendingProgress;
        }
    }

    public static void addTrickPoints(int trick, int points) {
        scoreGain += points;
        scoreDisplay = scoreGain;
        // Only tricks in the event's mask count towards type-1 progress, and only when the combo
        // is banked.
        if (eventType == 1 && (eventTrickMask & 1 << trick) != 0) {
            pendingProgress += points;
        }
    }

    /**
     * While the combo is above 5000 points, starts the first free sparkle of three; when all are
     * busy it does nothing.
     */
    public static void spawnSparkle(boolean enabled) {
        if (!enabled) {
            return;
        }
        if (scoreDisplay > 5000 && !comboEnded) {
            for (int sparkle = 0; sparkle < sparkleCount; sparkle++) {
                if (!sparkleActive[sparkle]) {
                    sparkleActive[sparkle] = true;
                    sparkleAge[sparkle] = 0;
                    return;
                }
            }
        }
    }

    public static void drawSparkles(Graphics graphics) {
        for (int sparkle = 0; sparkle < sparkleCount; sparkle++) {
            if (sparkleActive[sparkle]) {
                // A sparkle shrinks from 6 to 0 as it ages, half as large below 10000 points, and
                // spreads out from the player in four mirrored quarters.
                int size = (sparkleLife - sparkleAge[sparkle]) / 4;
                if (scoreDisplay < 10000) {
                    size /= 2;
                }
                int outerX;
                int innerX = (outerX = 320 * sparkleAge[sparkle] / sparkleRadius - size) + size * 2;
                int outerY;
                int innerY = (outerY = 180 * sparkleAge[sparkle] / sparkleRadius + size) - size * 2;
                int tipX;
                int tipY;
                if (sparkleAge[sparkle] < sparkleMid) {
                    tipX = 0;
                    tipY = 0;
                } else {
                    tipX = 320 * (sparkleAge[sparkle] - sparkleMid) / sparkleMid;
                    tipY = 180 * (sparkleAge[sparkle] - sparkleMid) / sparkleMid;
                }
                graphics.setColor(16712191);
                Renderer.fillTriangle(graphics, cars[0].screenX - outerX, cars[0].screenY - sparkleOffset - outerY,
                        cars[0].screenX - innerX, cars[0].screenY - sparkleOffset - innerY, cars[0].screenX - tipX,
                        cars[0].screenY - sparkleOffset - tipY);
                Renderer.fillTriangle(graphics, cars[0].screenX + outerX, cars[0].screenY - sparkleOffset - outerY,
                        cars[0].screenX + innerX, cars[0].screenY - sparkleOffset - innerY, cars[0].screenX + tipX,
                        cars[0].screenY - sparkleOffset - tipY);
                Renderer.fillTriangle(graphics, cars[0].screenX + outerX, cars[0].screenY - sparkleOffset + outerY,
                        cars[0].screenX + innerX, cars[0].screenY - sparkleOffset + innerY, cars[0].screenX + tipX,
                        cars[0].screenY - sparkleOffset + tipY);
                Renderer.fillTriangle(graphics, cars[0].screenX - outerX, cars[0].screenY - sparkleOffset + outerY,
                        cars[0].screenX - innerX, cars[0].screenY - sparkleOffset + innerY, cars[0].screenX - tipX,
                        cars[0].screenY - sparkleOffset + tipY);
                // Sprite steps from 306 to 311 over the 24 frames of life, two further along below
                // 10000 points.
                int sprite = 306 + 5 * sparkleAge[sparkle] / sparkleLife;
                if (scoreDisplay < 10000) {
                    sprite += 2;
                }
                Renderer.drawSprite(sprite, cars[0].screenX - outerX - size,
                        cars[0].screenY - outerY + Renderer.spriteInfo[sprite][4] / 2 - sparkleOffset + size, 0, 0);
                Renderer.drawSprite(sprite, cars[0].screenX + outerX + size,
                        cars[0].screenY - outerY + Renderer.spriteInfo[sprite][4] / 2 - sparkleOffset + size, 0, 0);
                Renderer.drawSprite(sprite, cars[0].screenX - outerX - size,
                        cars[0].screenY + outerY + Renderer.spriteInfo[sprite][4] / 2 - sparkleOffset - size, 0, 0);
                Renderer.drawSprite(sprite, cars[0].screenX + outerX + size,
                        cars[0].screenY + outerY + Renderer.spriteInfo[sprite][4] / 2 - sparkleOffset - size, 0, 0);
                sparkleAge[sparkle]++;
                if (sparkleAge[sparkle] > sparkleLife) {
                    sparkleActive[sparkle] = false;
                }
            }
        }
        if (scoreDisplay > 5000 && !comboEnded) {
            // Two counter-rotating stars pulse over a 106-frame cycle, 112 frames above 10000
            // points.
            int period = 106;
            if (scoreDisplay > 10000) {
                period += 6;
            }
            int half = period / 2;
            int pulse;
            if ((pulse = GameLoop.frameCount % period) > half) {
                pulse = period - pulse;
            }
            Renderer.drawStar(graphics, cars[0].screenX, cars[0].screenY - 80, half + pulse, half - sparkleOffset, 5,
                    (512 - GameLoop.frameCount % 512) * 15, 14540032);
            Renderer.drawStar(graphics, cars[0].screenX, cars[0].screenY - 80, half + pulse, half - sparkleOffset, 5,
                    GameLoop.frameCount * 15, 16776960);
        }
    }

    /**
     * Adds a trick to the combo. The multiplier, in tenths, starts at 10 and grows by (40 - m) /
     * 10: 10, 13, 15, 17, 19, 21, 22 and so on, capped at 30. After an ended combo, scoreGain and
     * the lines are cleared first.
     */
    public static void addTrick(boolean enabled, int trick, boolean award) {
        if (!enabled) {
            return;
        }
        cars[0].trickDisplay = -1;
        if (comboCount == 0) {
            comboMultiplier = 10;
        } else {
            comboMultiplier += (40 - comboMultiplier) / 10;
        }
        if (comboMultiplier > 30) {
            comboMultiplier = 30;
        }
        if (comboEnded) {
            scoreGain = 0;
            for (int line = 0; line < 2; line++) {
                messageLines[line] = null;
            }
        }
        // The previous name moves up a line; tricks after the first get a "+ " prefix.
        messageLines[0] = messageLines[1];
        if (comboCount == 0) {
            messageLines[1] = GameLoop.texts[52 + trick];
        } else {
            messageLines[1] = new StringBuffer().append("+ ").append(GameLoop.texts[52 + trick]).toString();
        }
        comboCount++;
        messageShowing = true;
        comboEnded = false;
        if (award) {
            addTrickPoints(trick, trickPoints[trick]);
        }
    }

    /**
     * Stamps the time while the combo is still running.
     */
    public static void markComboTime(boolean enabled) {
        if (!enabled) {
            return;
        }
        if (!comboEnded) {
            lastComboTime = System.currentTimeMillis();
        }
    }

    private static void bankCombo(boolean enabled) {
        if (!enabled) {
            return;
        }
        // Applies the multiplier in tenths: 1200 raw points at 15 bank 1800.
        int gained = scoreGain * comboMultiplier / 10;
        score += gained;
        stageScore += gained;
        if (eventType == 1) {
            eventProgress = pendingProgress;
        }
        if (comboCount > GameScreen.longestCombo) {
            GameScreen.longestCombo = comboCount;
        }
        if (gained > GameScreen.bestComboScore) {
            GameScreen.bestComboScore = gained;
        }
        // Twelve tricks in a combo set GameScreen.unlocked[1], and a total score of 25000 sets
        // unlocked[2].
        if (comboCount >= 12) {
            GameScreen.unlocked[1] = true;
        }
        if (score >= 25000) {
            GameScreen.unlocked[2] = true;
        }
    }

    /**
     * Ends the combo, banking it first when bank is true. Type-1 pending progress then falls back
     * to the banked progress, so an unbanked combo's progress is dropped.
     */
    public static void endCombo(boolean enabled, boolean bank) {
        if (!enabled) {
            return;
        }
        if (bank) {
            bankCombo(enabled);
        }
        if (!comboEnded) {
            lastComboTime = System.currentTimeMillis();
        }
        comboEnded = true;
        comboCount = 0;
        cars[0].trickDisplay = -1;
        if (eventType == 1) {
            pendingProgress = eventProgress;
        }
    }

    /**
     * Draws points as digit sprites centred at y 114, with particles above 2000 points, the trick
     * lines above and the multiplier after. With flashTime set, each digit is drawn in two parts
     * split digitHeight * flashTime / 30 pixels down.
     */
    public static void drawComboScore(Graphics graphics, int points, boolean visible, boolean withText, int flashTime) {
        int[] digits = new int[8];
        if (visible && points > 0) {
            int digitCount = 0;
            int width = 0;
            int rest = points;
            // Digits fill the eight-slot array from the right, so points must stay below 10^8.
            while (rest > 0) {
                digits[7 - digitCount] = rest % 10;
                width += Renderer.spriteInfo[digits[7 - digitCount] + 383][3];
                rest /= 10;
                digitCount++;
            }
            int x = (640 - width) / 2;
            // Particle rate by size: every 8 frames above 2000, every 6 above 5000 and every 2
            // above 10000, alternating between the left and right edges.
            int rate = 0;
            if (points > 10000) {
                rate = 2;
            } else if (points > 5000) {
                rate = 6;
            } else if (points > 2000) {
                rate = 8;
            }
            if (rate > 0) {
                if (GameLoop.frameCount % rate == 0) {
                    Renderer.addParticle(x, 114 + Math.abs(GameCanvas.random.nextInt() % digitHeight),
                            (byte) -(6 + Math.abs(GameCanvas.random.nextInt() % 6)), (byte) (GameCanvas.random.nextInt() % 6),
                            (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 12,
                            GameCanvas.random.nextInt() % 2 == 0 ? 255 : 16776960, (byte) 1);
                } else if (GameLoop.frameCount % rate == rate / 2) {
                    Renderer.addParticle(x + width, 114 + Math.abs(GameCanvas.random.nextInt() % digitHeight),
                            (byte) (6 + Math.abs(GameCanvas.random.nextInt() % 6)), (byte) (GameCanvas.random.nextInt() % 6),
                            (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 12,
                            GameCanvas.random.nextInt() % 2 == 0 ? 255 : 16776960, (byte) 1);
                }
            }
            if (flashTime == -1) {
                for (int digit = 0; digit < digitCount; digit++) {
                    // Once the combo has ended, the fourth argument alternates between 0 and 1
                    // each frame.
                    Renderer.drawSpriteClipped(383 + digits[8 - digitCount + digit], x, 114, comboEnded ? GameLoop.frameCount & 1 : 1, 0, 0, 360);
                    x += Renderer.spriteInfo[383 + digits[8 - digitCount + digit]][3];
                }
            } else {
                int split = digitHeight * flashTime / 30;
                for (int digit = 0; digit < digitCount; digit++) {
                    Renderer.drawSpriteClipped(383 + digits[8 - digitCount + digit], x, 114, 1, 0, 0, 114 + split);
                    Renderer.drawSpriteClipped(383 + digits[8 - digitCount + digit], x, 114, 0, 0, 114 + split, 360);
                    x += Renderer.spriteInfo[383 + digits[8 - digitCount + digit]][3];
                }
            }
            if (withText) {
                int y = 110 - Renderer.metrics[0] * 2;
                for (int line = 0; line < 2; line++) {
                    // During an event only the newest trick line is shown.
                    if (messageLines[line] != null && (selectedEvent == -1 || line == 1)) {
                        Renderer.drawString(graphics, 0, messageLines[line], 320, y, 17);
                    }
                    y += Renderer.metrics[0];
                }
                if (comboMultiplier > 10) {
                    // The multiplier shows as "1.5" for 15, only above 1.0.
                    Renderer.drawString(graphics, 0,
                            new StringBuffer().append(comboMultiplier / 10).append(".").append(comboMultiplier % 10).toString(),
                            x, 114 + digitHeight - 2, 68);
                }
            }
        }
    }

    /**
     * Draws the HUD for the running states, the gauges of the player's special states, and the
     * photo and duel overlays. The slide offsets halve here each frame: 160 reaches 0 after 8
     * frames.
     */
    private static void drawHud(Graphics graphics) {
        if (GameLoop.state == 102 || GameLoop.state == 114) {
            if (gameMode == 1) {
                drawLabelBar(graphics, 0, 5, 0, String.valueOf(score), 0, 0, true);
            } else if (gameMode == 2) {
                drawLabelBar(graphics, 0, 5, 0, String.valueOf(score), 0, 0, true);
                drawLabelBar(graphics, 640, 5, 0,
                        new StringBuffer().append(GameLoop.texts[376 + cars[0].rank]).append("/").append(GameLoop.texts[379]).toString(),
                        0, 0, false);
            } else {
                drawProgressMeter(graphics);
                if (gameMode == 0 && inEventZone && GameLoop.state == 102 && selectedTrack == -1 && (GameLoop.frameCount & 3) != 0) {
                    drawHint(graphics, 350, 0);
                }
                if (selectedEvent != -1) {
                    if (eventType == 4 || eventType == 3) {
                        drawLabelBar(graphics, 640 + eventSlideX, hudRowY, 0,
                                new StringBuffer().append(eventCountB).append(" / ").append(goalB).toString(), 399, 0, false);
                    }
                    if (eventType == 0 || eventType == 6 || eventType == 7 || eventType == 9) {
                        drawLabelBar(graphics, -eventSlideX, hudRowY, 0, String.valueOf(eventGoal), 398, 256, true);
                    }
                    if (eventType == 2) {
                        drawLabelBar(graphics, -eventSlideX, hudRowY, 0,
                                new StringBuffer().append(eventCountA).append(" / ").append(goalA).toString(), 401, 0, true);
                    }
                    if (eventType == 8) {
                        drawLabelBar(graphics, -eventSlideX, hudRowY, 0,
                                new StringBuffer().append(eventCountA).append(" / ").append(goalA).toString(), 402, 0, true);
                    }
                    if (eventType == 5) {
                        drawLabelBar(graphics, -eventSlideX, hudRowY, 0,
                                new StringBuffer().append(eventCountD).append(" / ").append(goalD).toString(), 404, 0, true);
                    }
                    if (eventType == 9) {
                        drawLabelBar(graphics, -eventSlideX, 5, 0, String.valueOf(eventCountE), 403, 0, true);
                    }
                    if (eventType != 9) {
                        drawLabelBar(graphics, -slideX, 5, 0, String.valueOf(score), 0, 0, true);
                    }
                    // Time shows as seconds rounded up, (eventTimer + 30) / 30, with a leading
                    // zero below 10: 61 frames show "0:03".
                    if (eventTimer + 30 >= 300) {
                        drawLabelBar(graphics, 640 + slideX, 5, 0,
                                new StringBuffer().append("0:").append((eventTimer + 30) / 30).toString(), 400, 0, false);
                    } else {
                        drawLabelBar(graphics, 640 + slideX, 5, 0,
                                new StringBuffer().append("0:0").append((eventTimer + 30) / 30).toString(), 400, 0, false);
                    }
                    if (eventType == 1) {
                        drawEventBar(graphics, 51 - eventBarSlideY);
                    }
                    if (eventType == 10) {
                        drawRivalBar(graphics, 51 - eventBarSlideY);
                    }
                }
            }
        }
        if (slideX > 0) {
            slideX /= 2;
        }
        if (eventSlideX > 0) {
            eventSlideX /= 2;
        }
        if (eventBarSlideY > 0) {
            eventBarSlideY /= 2;
        }
        if (cars[0].state == 10) {
            // The marker sits at gauge / 4096 of the gauge: 2048 puts it halfway.
            int markerY = verticalGaugeHeight * cars[0].gauge / 4096;
            Renderer.drawSprite(393, cars[0].screenX + 80, cars[0].screenY - verticalGaugeHeight / 2, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(cars[0].screenX + 80 - verticalMarkerWidth / 2, cars[0].screenY - verticalGaugeHeight + markerY,
                    verticalMarkerWidth, 3);
            graphics.setColor(16776960);
            graphics.fillRect(cars[0].screenX + 80 - verticalMarkerWidth / 2 + 1, cars[0].screenY - verticalGaugeHeight + markerY + 1,
                    verticalMarkerWidth - 2, 1);
        } else if (cars[0].state == 7 || cars[0].state == 8) {
            int markerX = horizontalGaugeWidth * cars[0].gauge / 4096;
            Renderer.drawSprite(394, cars[0].screenX, cars[0].screenY + 29, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(cars[0].screenX - horizontalGaugeWidth / 2 + markerX, cars[0].screenY + 29 - horizontalMarkerHeight / 2,
                    3, horizontalMarkerHeight);
            graphics.setColor(16776960);
            graphics.fillRect(cars[0].screenX - horizontalGaugeWidth / 2 + markerX + 1,
                    cars[0].screenY + 29 - horizontalMarkerHeight / 2 + 1, 1, horizontalMarkerHeight - 2);
        }
        popupAlert = false;
        // photo event: viewfinder framing the rival
        if (selectedEvent != -1 && eventType == 9 && GameLoop.state == 102) {
            if (cars[0].state != 13) {
                popupTimer++;
            }
            if (cars[1].visible && cars[0].state != 13) {
                // The viewfinder turns red when the box fits inside the allowed area, which needs
                // sideSpeed >> 6 between -80 and 80 and the rival's screen Y between 180 and 270.
                // During the first 30 frames a progress bar shows instead.
                popupX = cars[0].screenX - 280;
                popupBoxX = cars[0].screenX - 200 + (cars[0].sideSpeed >> 6);
                popupBarX = cars[0].screenX - 120 + (cars[0].sideSpeed >> 5);
                popupTop = 90;
                popupBarY = cars[1].screenY - 90;
                popupMidY = popupTop + popupBarY >> 1;
                graphics.setFont(Font.getFont(0, 0, 8));
                if (popupX < popupBoxX && popupX + 560 > popupBoxX + 400 && popupTop < popupMidY && popupTop + 180 > popupMidY + 135) {
                    popupAlert = true;
                }
                if (popupTimer <= 30) {
                    graphics.setColor(0);
                    graphics.drawRect(popupBoxX, popupMidY, 400, 135);
                    graphics.drawRect(popupBoxX + 100, popupMidY + 67 + 1, 200, 8);
                    graphics.drawString(GameLoop.texts[387], popupBoxX + 200, popupMidY + 67 - 2, 65);
                    graphics.setColor(16777215);
                    graphics.drawRect(popupBoxX - 1, popupMidY - 1, 402, 137);
                    graphics.drawRect(popupBoxX + 100 - 1, popupMidY + 67, 202, 10);
                    graphics.drawString(GameLoop.texts[387], popupBoxX + 200 - 1, popupMidY + 67 - 3, 65);
                    graphics.fillRect(popupBoxX + 100, popupMidY + 67 + 1, 201 * popupTimer / 30, 9);
                } else {
                    graphics.setColor(popupAlert ? 16711680 : 0);
                    graphics.drawRect(popupBoxX, popupMidY, 400, 135);
                    graphics.fillRect(popupBarX, popupBarY, 60, 1);
                    graphics.fillRect(popupBarX, popupBarY, 1, 22);
                    graphics.fillRect(popupBarX, popupBarY + 90, 60, 1);
                    graphics.fillRect(popupBarX, popupBarY + 90 - 22, 1, 22);
                    graphics.fillRect(popupBarX + 240 - 60, popupBarY, 60, 1);
                    graphics.fillRect(popupBarX + 240, popupBarY, 1, 22);
                    graphics.fillRect(popupBarX + 240 - 60, popupBarY + 90, 60, 1);
                    graphics.fillRect(popupBarX + 240, popupBarY + 90 - 22, 1, 22);
                    graphics.drawRoundRect(popupBarX + 120 - 12, popupBarY + 45 - 12, 25, 25, 25, 25);
                    graphics.drawString(new StringBuffer().append(popupBoxX).append(" : ").append(popupMidY).toString(), popupBoxX,
                            popupMidY - 2, 68);
                    if (popupAlert) {
                        graphics.drawString(GameLoop.texts[329], popupBoxX + 400, popupMidY - 2, 72);
                    }
                    graphics.setColor(16777215);
                    graphics.drawRect(popupBoxX - 1, popupMidY - 1, 402, 137);
                    graphics.fillRect(popupBarX - 1, popupBarY - 1, 60, 1);
                    graphics.fillRect(popupBarX - 1, popupBarY - 1, 1, 22);
                    graphics.fillRect(popupBarX - 1, popupBarY + 90 - 1, 60, 1);
                    graphics.fillRect(popupBarX - 1, popupBarY + 90 - 22 - 1, 1, 22);
                    graphics.fillRect(popupBarX + 240 - 60 - 1, popupBarY - 1, 60, 1);
                    graphics.fillRect(popupBarX + 240 - 1, popupBarY - 1, 1, 22);
                    graphics.fillRect(popupBarX + 240 - 60 - 1, popupBarY + 90 - 1, 60, 1);
                    graphics.fillRect(popupBarX + 240 - 1, popupBarY + 90 - 22 - 1, 1, 22);
                    graphics.drawRoundRect(popupBarX + 120 - 12 - 1, popupBarY + 45 - 12 - 1, 25, 25, 25, 25);
                    graphics.drawString(new StringBuffer().append(popupBoxX).append(" : ").append(popupMidY).toString(), popupBoxX - 1,
                            popupMidY - 3, 68);
                    if (popupAlert) {
                        graphics.drawString(GameLoop.texts[329], popupBoxX + 400 + 1, popupMidY - 3, 72);
                        drawHint(graphics, 388, 256);
                    }
                }
            }
        }
        // duel event: crosshair and projectiles against the rival
        if (selectedEvent != -1 && eventType == 10 && GameLoop.state == 102) {
            // The crosshair follows the player's side speed; its upper ring moves only while the
            // rival is visible.
            popupBoxX = cars[0].screenX - 80 + (cars[0].sideSpeed >> 6);
            popupBarX = cars[0].screenX - 40 + (cars[0].sideSpeed >> 5);
            if (cars[1].visible) {
                popupBarY = cars[1].screenY - 40;
                popupMidY = (cars[0].screenY - 40 + popupBarY >> 1) - 160;
            }
            graphics.setColor(16711680);
            graphics.drawRoundRect(popupBoxX, popupMidY, 160, 160, 160, 160);
            graphics.drawRoundRect(popupBarX, popupBarY, 80, 80, 80, 80);
            graphics.setColor(16777215);
            graphics.drawRoundRect(popupBoxX - 1, popupMidY - 1, 162, 162, 162, 162);
            graphics.drawRoundRect(popupBarX - 1, popupBarY - 1, 82, 82, 82, 82);
            drawHint(graphics, 389, 256);
            for (int shot = 0; shot < 6; shot++) {
                if (projectiles[shot][0] != 0) {
                    projectiles[shot][7] = projectiles[shot][4];
                    // Each shot flies 833 units ahead of the player per frame of age and is
                    // dropped after age 17. It advances here, once per paint.
                    projectiles[shot][4] = cars[0].distance + projectiles[shot][1] * 833;
                    projectiles[shot][2] += projectiles[shot][5];
                    projectiles[shot][3] += projectiles[shot][6] / 2;
                    if (projectiles[shot][1]++ > 16) {
                        projectiles[shot][0] = 0;
                    }
                    // A shot that passes the rival within 80 units of X takes 100 health; at 0 the
                    // rival crashes, and 25 frames later the event succeeds.
                    if (cars[1].visible && cars[0].distance < cars[1].distance && projectiles[shot][4] > cars[1].distance
                            && Math.abs(cars[1].x - projectiles[shot][2]) < 80) {
                        projectiles[shot][0] = 0;
                        rivalHealth -= 100;
                        MusicManager.schedule((byte) 3, false, 0);
                        GameCanvas.vibrate(50);
                        if (rivalHealth <= 0) {
                            cars[1].crash();
                            rivalHealth = 0;
                        }
                    }
                    project(playerX + projectiles[shot][2], horizonY + projectiles[shot][3] - cars[0].cameraLift,
                            5096 + (projectiles[shot][4] - cars[0].distance));
                    int shotX = projX;
                    int shotY = projY;
                    projectY(horizonY + projectiles[shot][3] - cars[0].cameraLift - 20, 5096 + (projectiles[shot][4] - cars[0].distance));
                    int size = shotY - projY;
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(shotX - (size >> 1), shotY - (size >> 1), size, size, size, size);
                }
            }
            if (rivalHealth <= 0) {
                finishDelay++;
                if (finishDelay > 25) {
                    GameLoop.requestState(105);
                    activeCars = 1;
                    cars[1] = null;
                }
            }
        }
    }

    /**
     * A 70-pixel bar: pending progress in grey behind banked progress in yellow. 600 of 1000 fills
     * 42 pixels, the clip cuts off overflow, and eventGoal must not be 0.
     */
    private static void drawEventBar(Graphics graphics, int y) {
        Renderer.drawSprite(397, 320, y, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(285, y, 70, 3);
        graphics.setClip(285, y, 70, 3);
        graphics.setColor(6316128);
        graphics.fillRect(285, y, pendingProgress * 70 / eventGoal, 3);
        graphics.setColor(16776960);
        graphics.fillRect(285, y, eventProgress * 70 / eventGoal, 3);
        graphics.setClip(0, 0, 640, 360);
        Renderer.drawString(graphics, 1, GameLoop.texts[eventLabelId], 320, y - Renderer.metrics[1], 17);
    }

    /**
     * The same bar for the rival's remaining health; rivalMaxHealth must not be 0.
     */
    private static void drawRivalBar(Graphics graphics, int y) {
        Renderer.drawSprite(397, 320, y, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(285, y, 70, 3);
        graphics.setClip(285, y, 70, 3);
        graphics.setColor(16776960);
        graphics.fillRect(285, y, rivalHealth * 70 / rivalMaxHealth, 3);
        graphics.setClip(0, 0, 640, 360);
        Renderer.drawString(graphics, 1, GameLoop.texts[324], 320, y - Renderer.metrics[1], 17);
    }

    /**
     * A 200-pixel bar with a pointed 9-pixel tip, its shadow drawn 9 pixels lower first.
     * leftAligned bars grow right from x and the others grow left, with text ending 26 pixels
     * short of the far end.
     */
    private static void drawLabelBar(Graphics graphics, int x, int y, int font, String text, int icon, int flags,
            boolean leftAligned) {
        int barHeight = Renderer.metrics[font] - 2;
        int barLeft = leftAligned ? x : x - 200;
        int tipBase = leftAligned ? x + 200 : x - 200;
        int tipEnd = leftAligned ? x + 200 + 9 : x - 200 - 9;
        GameScreen.applyBackgroundColor();
        graphics.fillRect(barLeft, y + barHeight, 200, 9);
        Renderer.fillTriangle(graphics, tipBase, y + 9, tipEnd, y + 9, tipBase, y + barHeight + 9);
        graphics.setColor(0);
        graphics.fillRect(barLeft, y, 200, barHeight);
        Renderer.fillTriangle(graphics, tipBase, y, tipEnd, y, tipBase, y + barHeight);
        Renderer.drawString(graphics, font, text, leftAligned ? x + 200 - 26 : x - 26, y + (Renderer.metrics[font] >> 1), 0xa | flags);
        if (icon > 0) {
            Renderer.drawSprite(icon, leftAligned ? x + 200 + 45 : x - 200 - 45, y + (Renderer.metrics[font] >> 1), 0, 0);
        }
    }

    private static void drawTicks(int left, int right, int y, int depthIndex, boolean forward) {
        int step;
        // Ten sprites spaced over 11 gaps in 8.8 fixed point: a width of 330 gives steps of 30
        // pixels. The frame cycles forwards or backwards along the row.
        int position = step = (right - left << 8) / 11;
        int frame = GameLoop.tickCount / 5 % 3;
        for (int tick = 0; tick < 10; tick++) {
            Renderer.drawSprite(306 + depthIndex + frame, left + (position >> 8), y, 0, 0);
            position += step;
            if (forward) {
                if (++frame >= 3) {
                    frame = 0;
                }
            } else if (--frame < 0) {
                frame = 2;
            }
        }
    }

    /**
     * A black box 160 pixels wide above y 338, with triangles reaching out to x 240 and down to
     * the screen bottom; the text is centred at x 120.
     */
    private static void drawHint(Graphics graphics, int textId, int anchorFlags) {
        graphics.setColor(0);
        graphics.fillRect(40, 338 - lineHeight, 160, lineHeight);
        Renderer.fillTriangle(graphics, 40, 338 - lineHeight, 240, 338 - lineHeight - 20, 200, 338 - lineHeight);
        Renderer.fillTriangle(graphics, 240, 338 - lineHeight - 20, 200, 338 - lineHeight, 200, 338);
        Renderer.fillTriangle(graphics, 40, 338 - lineHeight, 0, 358, 40, 338);
        Renderer.fillTriangle(graphics, 0, 358, 40, 338, 200, 338);
        Renderer.fillTriangle(graphics, 100, 338, 140, 338, 80, 359);
        Renderer.drawString(graphics, 0, GameLoop.texts[textId], 120, 338 - lineHeight / 2, 3 | anchorFlags);
    }

    /**
     * Rebuilds the pause menu. Restart appears only for a running event in gameMode 0 and
     * vibration only when feedback is available; rows left out keep index -1.
     */
    private static void buildPauseMenu() {
        resumeIndex = -1;
        helpIndex = -1;
        restartIndex = -1;
        soundIndex = -1;
        vibrationIndex = -1;
        quitIndex = -1;
        SelectionMenu.initMenu(320, 180, 0, Renderer.metrics[0], true, -1, 17, 0, 1, 0);
        resumeIndex = SelectionMenu.addItem(resumeItem);
        if (gameMode == 0 && selectedEvent != -1) {
            restartIndex = SelectionMenu.addItem(restartItem);
        }
        helpIndex = SelectionMenu.addItem(helpItem);
        soundIndex = SelectionMenu.addItem(soundItem);
        // Sound starts on choice 1 when music is on; vibration starts on choice 0 when it is on.
        SelectionMenu.setSelection(SelectionMenu.itemCount - 1, MusicManager.enabled ? 1 : 0);
        if (GameCanvas.feedbackEnabled) {
            vibrationIndex = SelectionMenu.addItem(vibrationItem);
            SelectionMenu.setSelection(SelectionMenu.itemCount - 1, GameCanvas.vibrationEnabled ? 0 : 1);
        }
        quitIndex = SelectionMenu.addItem(quitItem);
    }

    /**
     * Parses the events text: per stage, a one-digit event count and then a goal after '*'. Each
     * event has '#' and a type letter, '$' and a reward letter, then that type's numbers, each
     * read as the next run of digits. "#B$c 30 12 500 1" gives type 1, reward 2, time 30, start 12
     * * 8192, goal 500 and mask index 1.
     */
    public static void loadTrackLayouts() {
        int[] digits = new int[10];
        trackLayouts = new int[6][][];
        InputStream resourceAsStream = Amped.instance.getClass().getResourceAsStream("/events.txt");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            for (int stage = 0; stage < 6; stage++) {
                char ch;
                // One digit, so at most nine events per stage.
                for (ch = (char) stream.readByte(); ch < '0' || ch > '9'; ch = (char) stream.readByte()) {}
                int eventCount = ch - 48;
                trackLayouts[stage] = new int[eventCount][];
                int digitCount = 0;
                int magnitude = 1;
                char marker = (char) stream.readByte();
                stageGoals[stage] = 0;
                for (; marker != '*'; marker = (char) stream.readByte()) {}
                char goalChar;
                for (goalChar = (char) stream.readByte(); goalChar < '0' || goalChar > '9'; goalChar = (char) stream.readByte()) {}
                // Collects up to ten digits and combines them: "1250" has magnitude 10000, so
                // place starts at 1000.
                for (; goalChar >= '0' && goalChar <= '9'; goalChar = (char) stream.readByte()) {
                    magnitude *= 10;
                    digits[digitCount] = goalChar - 48;
                    digitCount++;
                }
                int place = magnitude / 10;
                for (int digit = 0; digit < digitCount; digit++) {
                    stageGoals[stage] += digits[digit] * place;
                    place /= 10;
                }
                for (int event = 0; event < eventCount; event++) {
                    for (char skip = (char) stream.readByte(); skip != '#'; skip = (char) stream.readByte()) {}
                    char typeChar = (char) stream.readByte();
                    int type;
                    for (type = 0; typeChar != trackCodeChars[type]; type++) {}
                    trackLayouts[stage][event] = new int[2 + trackFieldCounts[type]];
                    trackLayouts[stage][event][0] = type;
                    for (char skip = (char) stream.readByte(); skip != '$'; skip = (char) stream.readByte()) {}
                    char rewardChar = (char) stream.readByte();
                    int reward;
                    for (reward = 0; rewardChar != trackFieldChars[reward]; reward++) {}
                    trackLayouts[stage][event][1] = reward;
                    for (int field = 0; field < trackFieldCounts[type]; field++) {
                        trackLayouts[stage][event][field + 2] = 0;
                        int fieldDigits = 0;
                        int fieldMagnitude = 1;
                        char valueChar;
                        for (valueChar = (char) stream.readByte(); valueChar < '0' || valueChar > '9'; valueChar = (char) stream.readByte()) {}
                        for (; valueChar >= '0' && valueChar <= '9'; valueChar = (char) stream.readByte()) {
                            fieldMagnitude *= 10;
                            digits[fieldDigits] = valueChar - 48;
                            fieldDigits++;
                        }
                        int fieldPlace = fieldMagnitude / 10;
                        for (int digit = 0; digit < fieldDigits; digit++) {
                            trackLayouts[stage][event][field + 2] += digits[digit] * fieldPlace;
                            fieldPlace /= 10;
                        }
                        // the start position is given in track units
                        if (field + 2 == 3) {
                            trackLayouts[stage][event][field + 2] *= 8192;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        try {
            resourceAsStream.close();
        } catch (Exception ignored) {}
        // Best scores and clear flags get one entry per event of each stage.
        bestScores = new int[trackLayouts.length][];
        stageCleared = new boolean[trackLayouts.length][];
        for (int stage = 0; stage < trackLayouts.length; stage++) {
            bestScores[stage] = new int[trackLayouts[stage].length];
            stageCleared[stage] = new boolean[trackLayouts[stage].length];
        }
    }

    /**
     * Places the HUD bars off screen so drawHud slides them in by halving.
     */
    private static void resetHudSlide() {
        slideX = 160;
        eventSlideX = 1280;
        eventBarSlideY = 102;
    }

    /**
     * True when the stage pair is unlocked and both of its stages have a best at or above their
     * goal.
     */
    private static boolean isWorldComplete() {
        boolean complete = true;
        int firstStage = stageIndex / 2 * 2;
        if (stageUnlocked[stageIndex / 2] == 0) {
            complete = false;
        }
        if (complete) {
            for (int stage = 0; stage < 2; stage++) {
                if (stageBest[firstStage + stage] < stageGoals[firstStage + stage]) {
                    return false;
                }
            }
            return complete;
        }
        return complete;
    }

    /**
     * An odd stage also needs its pair unlocked. lastUnlockReason records which check failed and
     * is left unchanged on success.
     */
    private static boolean isStageComplete() {
        boolean complete = true;
        if (stageIndex % 2 == 1 && stageUnlocked[stageIndex / 2] == 0) {
            complete = false;
            lastUnlockReason = 1;
        }
        if (complete && stageBest[stageIndex] < stageGoals[stageIndex]) {
            complete = false;
            lastUnlockReason = 0;
        }
        return complete;
    }

    private static void drawProgressMeter(Graphics graphics) {
        // Fill grows to 120 pixels at the goal: 3000 of 9000 gives 40, and the star spins 1 + 31 *
        // 40 / 120 = 11 steps a frame.
        int fill = Math.min(120, stageScore * 120 / stageGoals[stageIndex]);
        int top = 180 - (120 - Renderer.spriteInfo[42][4] >> 1) + 1;
        int spin = 1 + 31 * fill / 120;
        Renderer.drawStar(graphics, 607, top - 20 + 1 - 8, 40, 20, 5, GameLoop.frameCount * spin, 0);
        Renderer.drawStar(graphics, 605, top - 20 - 1 - 8, 40, 20, 5, GameLoop.frameCount * spin,
                16711680 + (100 + GameScreen.bgG << 8) + (100 + GameScreen.bgB));
        graphics.setColor(0);
        graphics.fillRect(598, top + 1, 2, 120);
        graphics.fillRect(599, top, 16, 2);
        graphics.fillRect(614, top + 1, 2, 120);
        graphics.fillRect(599, top + 120, 16, 2);
        if (stageScore >= stageGoals[stageIndex]) {
            int color = -2130745856;
            if (stageScore >= stageGoals[stageIndex]) {
                color = GameLoop.frameCount % 2 == 0 ? -2130771968 : -2130706688;
            }
            graphics.setColor(color);
            graphics.fillRect(598, top, 16, 120);
        } else {
            Renderer.drawBackdrop(graphics, 598, top, 16, 120 - fill);
            graphics.setClip(598, top + 120 - fill, 16, fill);
            // activeFrames, unlike frameCount, is not reset on a state change, so the index stays positive
            for (int band = 0; band < fill; band++) {
                graphics.setColor(barColors[(GameLoop.activeFrames - band) % barColors.length]);
                graphics.fillRect(598, top + 120 - band * 7, 16, 7);
            }
            graphics.setClip(0, 0, 640, 360);
        }
        graphics.setColor(16777215);
        graphics.fillRect(597, top, 2, 120);
        graphics.fillRect(598, top - 1, 16, 2);
        graphics.fillRect(613, top, 2, 120);
        graphics.fillRect(598, top + 120 - 1, 16, 2);
    }

    /**
     * Summary strip for the selected stage: stars over the event count, goal, this run's score and
     * the best. When the best equals this run's score, the score rows blink on four frames of
     * every ten.
     */
    private static void drawStageSummary(Graphics graphics, int offsetX, int y) {
        int length = trackLayouts[GameScreen.selectedStage * 2 + GameScreen.selectedSide].length;
        graphics.setColor(0);
        graphics.fillRect(40 + offsetX, y, 560, stripTotal);
        Renderer.drawString(graphics, 1, GameLoop.texts[80], 57 + offsetX, y + stripTop / 2, 6);
        Renderer.drawString(graphics, 1,
                new StringBuffer().append(GameScreen.countStars(GameScreen.selectedStage, GameScreen.selectedSide)).append("/").append(length).toString(),
                40 + offsetX + 560 - 70 - 17, y + stripTop / 2, 10);
        int newBest = 0;
        if (stageBest[stageIndex] == stageScore) {
            newBest = 1;
        }
        int rowY = stripMid + (Renderer.offsets[1] >> 2);
        Renderer.drawString(graphics, 1, GameLoop.texts[81], 57 + offsetX, y + rowY, 20);
        int goalY = rowY + Renderer.metrics[1];
        Renderer.drawString(graphics, 1, GameLoop.texts[83], 57 + offsetX, y + goalY, 20);
        Renderer.drawString(graphics, 1, String.valueOf(stageGoals[GameScreen.selectedStage * 2 + GameScreen.selectedSide]), 40 + offsetX + 560 - 70 - 17, y + goalY, 24);
        int scoreY = goalY + Renderer.metrics[1];
        Renderer.drawString(graphics, 1, GameLoop.texts[82], 57 + offsetX, y + scoreY,
                0x14 | (newBest != 0 && GameLoop.frameCount % 10 >= 6 ? 256 : 0));
        Renderer.drawString(graphics, 1, String.valueOf(stageScore), 40 + offsetX + 560 - 70 - 17, y + scoreY,
                0x18 | (newBest != 0 && GameLoop.frameCount % 10 >= 6 ? 256 : 0));
        int bestY = scoreY + Renderer.metrics[1];
        Renderer.drawString(graphics, 1, GameLoop.texts[84], 57 + offsetX, y + bestY,
                0x14 | (newBest != 0 && GameLoop.frameCount % 10 >= 6 ? 256 : 0));
        Renderer.drawString(graphics, 1, String.valueOf(stageBest[GameScreen.selectedStage * 2 + GameScreen.selectedSide]), 40 + offsetX + 560 - 70 - 17, y + bestY,
                0x18 | (newBest != 0 && GameLoop.frameCount % 10 >= 6 ? 256 : 0));
        if (GameScreen.countStars(GameScreen.selectedStage, GameScreen.selectedSide) == length) {
            Renderer.drawSprite(49, 565 + offsetX, y + stripTop / 2, 0, 0);
        }
        if (stageBest[GameScreen.selectedStage * 2 + GameScreen.selectedSide] >= stageGoals[GameScreen.selectedStage * 2 + GameScreen.selectedSide]) {
            Renderer.drawSprite(49, 565 + offsetX, y + stripTop + stripBottom / 2, 0, 0);
        }
        graphics.setColor(8421504);
        graphics.drawRect(40 + offsetX, y, 559, stripTotal - 1);
        graphics.fillRect(40 + offsetX, y + stripTop, 560, 1);
        graphics.fillRect(40 + offsetX + 560 - 70, y, 1, stripTotal);
    }

    /**
     * Starts a shockwave in the first free slot of nine; when all are busy it is dropped.
     */
    private static void addShockwave(int kind, int x, int y, int color) {
        for (int slot = 0; slot < 9; slot++) {
            if (shockwaves[slot][0] == 0) {
                shockwaves[slot][0] = kind;
                shockwaves[slot][1] = x;
                shockwaves[slot][2] = y;
                shockwaves[slot][3] = 0;
                shockwaves[slot][4] = color;
                return;
            }
        }
    }

    /**
     * Each ring grows by 106 per frame and frees its slot past 640, after 7 frames. Its colour
     * moves towards grey by 128 * radius / 640, and outside states 102 and 114 it stays drawn
     * without growing.
     */
    public static void drawShockwaves(Graphics graphics) {
        boolean frozen = GameLoop.state != 102 && GameLoop.state != 114;
        for (int slot = 0; slot < 9; slot++) {
            switch (shockwaves[slot][0]) {
                case 1:
                    graphics.setColor(Renderer.blendColor(shockwaves[slot][4], 8947848, 128 * shockwaves[slot][3] / 640));
                    graphics.drawRoundRect(shockwaves[slot][1] - shockwaves[slot][3], shockwaves[slot][2] - shockwaves[slot][3],
                            shockwaves[slot][3] << 1, shockwaves[slot][3] << 1, shockwaves[slot][3] << 1, shockwaves[slot][3] << 1);
                    if (!frozen) {
                        shockwaves[slot][3] += 106;
                        if (shockwaves[slot][3] > 640) {
                            shockwaves[slot][0] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void clearShockwaves() {
        for (int slot = 0; slot < 9; slot++) {
            shockwaves[slot][0] = 0;
        }
    }

    /**
     * Builds both palettes for the stage. paletteFar shade n mixes towards 0xFFFFFF by 128 * n /
     * 14 (shade 7 gives 64), and paletteNear by 219 * n / 24. A nonzero sky tint is mixed in at
     * weight 16.
     */
    private static void buildPalettes() {
        for (int color = 0; color < paletteFar.length; color++) {
            for (int shade = 0; shade < 14; shade++) {
                paletteFar[color][shade] = Renderer.blendColor(colorSource[color], 16777215, 128 * shade / 14);
            }
        }
        if (skyTints[skyPalette[stageIndex]] != 0) {
            for (int color = 0; color < paletteFar.length; color++) {
                for (int shade = 0; shade < 14; shade++) {
                    paletteFar[color][shade] = Renderer.blendColor(paletteFar[color][shade], skyTints[skyPalette[stageIndex]], 16);
                }
            }
        }
        for (int color = 0; color < paletteNear.length; color++) {
            for (int shade = 0; shade < 24; shade++) {
                paletteNear[color][shade] = Renderer.blendColor(colorSource[color], 16777215, 219 * shade / 24);
            }
        }
        if (skyTints[skyPalette[stageIndex]] != 0) {
            for (int color = 0; color < paletteNear.length; color++) {
                for (int shade = 0; shade < 24; shade++) {
                    paletteNear[color][shade] = Renderer.blendColor(paletteNear[color][shade], skyTints[skyPalette[stageIndex]], 16);
                }
            }
        }
    }

    /**
     * Versus mode is gameMode 2.
     */
    private static boolean isVersusMode() {
        if (gameMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * Types 15, 16 and 17 are the collectibles that unlock a stage pair.
     */
    private static boolean isCollectible(int type) {
        if (type != 15 && type != 16 && type != 17) {
            return false;
        }
        return true;
    }
}
