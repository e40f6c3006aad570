import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing layer: bitmap-font text, the sprite frame table and its images, a particle pool
 * and a few primitives (triangles, stars, colour blends, shaded backdrops).
 *
 * Two id spaces are used. Frame ids index spriteInfo and are what drawSprite* take; image ids
 * index sprites/spritePersistent and are what the loading calls take. Image id n is loaded from
 * "/sprite" + n + ".png".
 */
public final class Renderer {

    // ------------------------------------------------------------------------------------------
    // Text
    // ------------------------------------------------------------------------------------------

    /**
     * Line height per font (fonts 0 and 1). Read by GameScreen/RaceGame static fields while they
     * initialise, so it is fixed here.
     */
    public static final int[] metrics = {20, 20};

    /**
     * Distance from the top of a line to its baseline per font (BitmapFont.lineHeight). init()
     * replaces it with the loaded font's value when that is sensible.
     */
    public static int[] offsets = {16, 16};

    /**
     * Lines last wrapped by a caller (GameLoop.font.wrapText). Only written by callers;
     * drawParagraph re-wraps on its own.
     */
    public static String[] wrappedLines;

    // ------------------------------------------------------------------------------------------
    // Frames and images
    // ------------------------------------------------------------------------------------------

    /** Number of frame ids (rows of spriteInfo). */
    public static final int FRAME_COUNT = 449;

    /** Number of image ids (rows of sprites). */
    public static final int IMAGE_COUNT = 64;

    /** Slots per image: [0] is the plain image, [1 + i] the recolour drawn as variant i. */
    public static final int VARIANT_COUNT = 4;

    /**
     * One row per frame: {imageId, srcX, srcY, w, h, pivotX, pivotY}. The frame is drawn with its
     * top-left at (x - pivotX, y - pivotY). Filled by the static initialiser below.
     */
    public static final short[][] spriteInfo = new short[FRAME_COUNT][7];

    /**
     * [image][slot]; [image][0] is the loaded Image or null, [image][1 + i] the image recoloured by
     * entry i of its palette list (loadRecoloredSprite), or null where the list has no swap.
     */
    public static final Image[][] sprites = new Image[IMAGE_COUNT][VARIANT_COUNT];

    /** 1 keeps the image loaded across refresh() even when it is no longer wanted. */
    public static final byte[] spritePersistent = new byte[IMAGE_COUNT];

    /** Loading progress: refresh() sets loadedCount to loadTotal once the wanted images are in. */
    public static int loadedCount;
    public static int loadTotal;

    // Pivot modes used by the frame runs.
    private static final int TL = 0; // top-left
    private static final int CC = 1; // centre
    private static final int BL = 2; // bottom-left
    private static final int BR = 3; // bottom-right
    private static final int TC = 4; // top-centre
    private static final int BC = 5; // bottom-centre (objects standing on the ground)

    /**
     * Frame runs: {firstFrame, count, imageId, w, h, pivotMode}. Frames of one image are laid side
     * by side in the order listed (srcX advances by w, srcY is 0), so each image is as wide as the
     * sum of its frame widths and as tall as its tallest frame. The rider sheets (frames 50-229)
     * are generated in the initialiser rather than listed.
     */
    private static final short[][] FRAME_RUNS = {
        // splash logos, shown centred by GameScreen from the image size (pivot top-left)
        {0, 1, 0, 320, 160, TL},
        {1, 1, 1, 320, 160, TL},
        {2, 1, 8, 32, 32, CC},
        {3, 1, 3, 360, 200, TL},
        {4, 2, 8, 32, 32, CC},
        // loading-screen logo: image 7, drawn at (320, 22)
        {6, 1, 7, 300, 100, TC},
        {7, 3, 8, 32, 32, CC},
        // soft-key icons: 10 and 13 at the lower left corner, 11 and 12 at the lower right corner
        {10, 1, 4, 48, 32, BL},
        {11, 2, 4, 48, 32, BR},
        {13, 1, 4, 48, 32, BL},
        // arrows: 14 left, 15 right, 16 up, 17 down
        {14, 2, 4, 10, 16, CC},
        {16, 2, 4, 16, 10, CC},
        // falling bubbles and floating decorations of the menu background
        {18, 2, 8, 36, 36, CC},
        {20, 2, 8, 32, 32, CC},
        // stage panels
        {22, 3, 9, 200, 200, CC},
        // stage maps, one image each (branch points are relative to the top-left)
        {25, 1, 50, 352, 180, TL},
        {26, 1, 51, 352, 180, TL},
        {27, 1, 52, 352, 180, TL},
        // rider portraits for the character screen, one image per rider
        {28, 1, 11, 200, 280, CC},
        {29, 1, 12, 200, 280, CC},
        {30, 1, 13, 200, 280, CC},
        {31, 1, 14, 200, 280, CC},
        // book speaker portraits, anchored at their bottom-right corner
        {32, 4, 53, 120, 160, BR},
        // sky sheets, one image each
        {36, 1, 15, 320, 90, TL},
        {37, 1, 16, 320, 90, TL},
        {38, 1, 17, 320, 90, TL},
        // ground tiles: the image width is the tiling step
        {39, 1, 46, 160, 45, TL},
        {40, 1, 47, 160, 45, TL},
        {41, 1, 48, 160, 45, TL},
        // shared icons: 42 flag, 44-46 map markers, 49 star
        {42, 2, 40, 32, 32, CC},
        {44, 3, 40, 24, 24, CC},
        {47, 3, 40, 32, 32, CC},
        // (50-229: rider sheets, generated)
        // trackside scenery
        {230, 20, 18, 64, 64, BC},
        {250, 20, 19, 64, 64, BC},
        // walls (270 + state) and other obstacles
        {270, 3, 20, 120, 60, BC},
        {273, 17, 20, 48, 48, BC},
        {290, 16, 38, 48, 48, BC},
        // track-edge ticks by depth and sparkles
        {306, 14, 49, 16, 24, BC},
        // event objects, loaded per event type
        {320, 12, 39, 48, 48, BC},
        {332, 6, 41, 64, 64, BC},
        {338, 6, 42, 64, 64, BC},
        {344, 6, 43, 64, 64, BC},
        {350, 12, 44, 48, 48, BC},
        {362, 12, 45, 48, 48, BC},
        {374, 9, 38, 48, 48, BC},
        // combo score digits 0-9
        {383, 10, 5, 20, 28, TL},
        // HUD: vertical and horizontal gauges, spare icons, event bar, label-bar icons
        {393, 1, 6, 12, 80, CC},
        {394, 1, 6, 80, 12, CC},
        {395, 2, 6, 32, 32, CC},
        {397, 1, 6, 160, 24, CC},
        {398, 10, 6, 32, 32, CC},
        // per-world sets of 12: the world reward (408 + 12 * world) and its collectibles
        {408, 1, 54, 96, 96, CC},
        {409, 11, 54, 48, 48, BC},
        {420, 1, 55, 96, 96, CC},
        {421, 11, 55, 48, 48, BC},
        {432, 1, 56, 96, 96, CC},
        {433, 11, 56, 48, 48, BC},
        // stage-unlocked badges (444 + stage)
        {444, 5, 10, 48, 48, CC},
    };

    /** Rider sheets: rider c, sheet s (image 21 + 3c + s) holds 12 frames. */
    private static final int RIDER_FIRST_FRAME = 50;
    private static final int RIDER_FIRST_IMAGE = 21;
    private static final int RIDER_FRAMES_PER_SHEET = 12;
    private static final int RIDER_W = 80;
    private static final int RIDER_H = 100;

    // Images wanted by the next refresh().
    private static final boolean[] wanted = new boolean[IMAGE_COUNT];

    // Palette lists asked for by the next refresh(), and the lists the loaded recolours were made by.
    private static final byte[][] wantedPalettes = new byte[IMAGE_COUNT][];
    private static final byte[][] madePalettes = new byte[IMAGE_COUNT][];

    /**
     * The colour swap of each palette id, {from, to} as RGB. 0 leaves the image as it is, 1 is the
     * combo digits' flash, and 2 + outfit + rider * 4 (3 to 18) dresses rider 0-3 in outfits 1-4
     * by replacing the rider's own colour.
     */
    private static final int[][] PALETTES = {
        {}, {0x6970BF, 0xFFD23C}, null,
        {0x69BF9E, 0xD84A4A}, {0x69BF9E, 0xF0C43C}, {0x69BF9E, 0x3C3C3C}, {0x69BF9E, 0xF0F0F0},
        {0x699DBF, 0xD84A4A}, {0x699DBF, 0xF0C43C}, {0x699DBF, 0x3C3C3C}, {0x699DBF, 0xF0F0F0},
        {0x7969BF, 0xD84A4A}, {0x7969BF, 0xF0C43C}, {0x7969BF, 0x3C3C3C}, {0x7969BF, 0xF0F0F0},
        {0xBC69BF, 0xD84A4A}, {0xBC69BF, 0xF0C43C}, {0xBC69BF, 0x3C3C3C}, {0xBC69BF, 0xF0F0F0},
    };

    // Per-frame ARGB pixels for drawSpriteScaled, and the image they were read from.
    private static final int[][] frameRgb = new int[FRAME_COUNT][];
    private static final Image[] frameRgbSource = new Image[FRAME_COUNT];
    private static int[] scaleBuffer = new int[0];
    private static int[] scaleColumns = new int[0];

    // ------------------------------------------------------------------------------------------
    // Frame state
    // ------------------------------------------------------------------------------------------

    /** The current frame's Graphics, stored by beginFrame and used by drawSprite*. */
    public static Graphics graphics;

    /** Set by callers when the whole screen must be redrawn. */
    public static boolean screenDirty;

    /** When true, the canvases do not draw the soft-key overlay. */
    public static boolean overlayHidden;

    /** 65536 * sin(2 * pi * i / 512). Cosine is sinTable[(i + 128) & 511]. */
    public static final int[] sinTable = new int[512];

    // ------------------------------------------------------------------------------------------
    // Particles
    // ------------------------------------------------------------------------------------------

    public static final int PARTICLE_COUNT = 256;

    private static final int[] partX = new int[PARTICLE_COUNT];
    private static final int[] partY = new int[PARTICLE_COUNT];
    private static final int[] partColor = new int[PARTICLE_COUNT];
    private static final byte[] partVX = new byte[PARTICLE_COUNT];
    private static final byte[] partVY = new byte[PARTICLE_COUNT];
    private static final byte[] partAX = new byte[PARTICLE_COUNT];
    private static final byte[] partAY = new byte[PARTICLE_COUNT];
    private static final byte[] partW = new byte[PARTICLE_COUNT];
    private static final byte[] partH = new byte[PARTICLE_COUNT];
    private static final byte[] partType = new byte[PARTICLE_COUNT];
    // remaining and initial lifetime in frames; 0 remaining marks a free slot
    private static final int[] partLife = new int[PARTICLE_COUNT];
    private static final int[] partLifeStart = new int[PARTICLE_COUNT];
    private static int nextParticle;

    // Shade tile for drawBackdrop, built from GameCanvas.shadeImage.
    private static Image backdropTile;
    private static Image backdropSource;

    static {
        for (int i = 0; i < 512; i++) {
            sinTable[i] = (int) Math.floor(65536.0 * Math.sin(2.0 * Math.PI * i / 512.0) + 0.5);
        }

        int[] cursor = new int[IMAGE_COUNT];
        for (int r = 0; r < FRAME_RUNS.length; r++) {
            short[] run = FRAME_RUNS[r];
            for (int k = 0; k < run[1]; k++) {
                setFrame(run[0] + k, run[2], cursor[run[2]], run[3], run[4], run[5]);
                cursor[run[2]] += run[3];
            }
        }
        for (int c = 0; c < 5; c++) {
            for (int s = 0; s < 3; s++) {
                int image = RIDER_FIRST_IMAGE + c * 3 + s;
                int first = RIDER_FIRST_FRAME + (c * 3 + s) * RIDER_FRAMES_PER_SHEET;
                for (int k = 0; k < RIDER_FRAMES_PER_SHEET; k++) {
                    setFrame(first + k, image, k * RIDER_W, RIDER_W, RIDER_H, BC);
                }
            }
        }
        // Any row not covered above still gets a drawable size (a 1x1 corner of image 8).
        for (int f = 0; f < FRAME_COUNT; f++) {
            if (spriteInfo[f][3] <= 0 || spriteInfo[f][4] <= 0) {
                setFrame(f, 8, 0, 1, 1, TL);
            }
        }
    }

    private static void setFrame(int frame, int image, int srcX, int w, int h, int pivot) {
        short[] row = spriteInfo[frame];
        row[0] = (short) image;
        row[1] = (short) srcX;
        row[2] = 0;
        row[3] = (short) w;
        row[4] = (short) h;
        int px = 0;
        int py = 0;
        switch (pivot) {
            case CC: px = w / 2; py = h / 2; break;
            case BL: py = h; break;
            case BR: px = w; py = h; break;
            case TC: px = w / 2; break;
            case BC: px = w / 2; py = h; break;
            default: break;
        }
        row[5] = (short) px;
        row[6] = (short) py;
    }

    // ------------------------------------------------------------------------------------------
    // Start-up and frames
    // ------------------------------------------------------------------------------------------

    /**
     * Called first by GameLoop.initGame. Loads the bitmap font once; a missing or broken
     * BitMap.bin leaves GameLoop.font as it was (text is then skipped) and never throws.
     */
    public static void init() {
        try {
            if (GameLoop.font == null) {
                byte[] data = BitmapFont.readResource("BitMap.bin");
                if (data != null) {
                    GameLoop.font = BitmapFont.parse(data);
                }
            }
            if (fontReady() && BitmapFont.lineHeight > 0 && BitmapFont.lineHeight <= metrics[0]) {
                offsets[0] = BitmapFont.lineHeight;
                offsets[1] = BitmapFont.lineHeight;
            }
        } catch (Throwable t) {
            System.out.println("Renderer.init: " + t);
        }
        clearParticles();
    }

    public static void beginFrame(Graphics g) {
        graphics = g;
    }

    // ------------------------------------------------------------------------------------------
    // Text
    // ------------------------------------------------------------------------------------------

    // True when GameLoop.font can measure and draw.
    private static boolean fontReady() {
        return GameLoop.font != null && GameLoop.font.glyphs != null;
    }

    /**
     * Draws s with the bitmap font. The low byte of anchor is the MIDP anchor, anchor >> 8 the
     * colour scheme (0 normal, 1 inactive, 2 highlight). A red scheme (4) set by the caller just
     * before the call (SelectionMenu's locked item) is left in place.
     */
    public static void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        if (g == null || s == null || !fontReady()) {
            return;
        }
        BitmapFont f = GameLoop.font;
        if (f.glyphs.foreColor != 0xffff0000) {
            f.setColorScheme(anchor >> 8);
        }
        f.drawString(g, s, x, y, anchor & 0xFF);
    }

    public static int stringWidth(String s) {
        if (s == null || !fontReady()) {
            return 0;
        }
        return GameLoop.font.measure(s);
    }

    /** Number of lines the joined strings wrap to at width; 0 without a font. */
    public static byte wrapLines(short[] ids, int width) {
        if (ids == null || !fontReady()) {
            return 0;
        }
        return (byte) GameLoop.font.wrapText(ids, width).length;
    }

    /**
     * Wraps ids at width and draws line i at y + i * lineSpacing. flags, p8 and p11 are accepted
     * for the callers' sake and not used.
     */
    public static void drawParagraph(Graphics g, short[] ids, byte[] flags, int x, int y, int width, int font,
                                     int p8, int lineSpacing, int anchor, boolean p11) {
        if (g == null || ids == null || !fontReady()) {
            return;
        }
        String[] lines = GameLoop.font.wrapText(ids, width);
        for (int i = 0; i < lines.length; i++) {
            drawString(g, font, lines[i], x, y + i * lineSpacing, anchor);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Sprites
    // ------------------------------------------------------------------------------------------

    // The image for a frame row and variant: its recolour if one was made, else the plain image.
    private static Image imageFor(short[] row, int variant) {
        int id = row[0];
        if (id < 0 || id >= IMAGE_COUNT) {
            return null;
        }
        Image[] slots = sprites[id];
        if (variant >= 0 && variant + 1 < slots.length && slots[variant + 1] != null) {
            return slots[variant + 1];
        }
        return slots[0];
    }

    /**
     * Draws a frame on the stored graphics with its pivot at (x, y). variant i draws the recolour
     * by entry i of the image's palette list; p5 is accepted and ignored.
     */
    public static void drawSprite(int frame, int x, int y, int variant, int p5) {
        Graphics g = graphics;
        if (g == null || frame < 0 || frame >= FRAME_COUNT) {
            return;
        }
        short[] row = spriteInfo[frame];
        Image img = imageFor(row, variant);
        if (img == null) {
            return;
        }
        int sx = row[1];
        int sy = row[2];
        // Clamp to the image, in case a replacement image is smaller than the table says.
        int w = Math.min(row[3], img.getWidth() - sx);
        int h = Math.min(row[4], img.getHeight() - sy);
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, 0, x - row[5], y - row[6], Graphics.TOP | Graphics.LEFT);
    }

    /** Like drawSprite, but only screen rows clipTop to clipBottom - 1 are drawn. */
    public static void drawSpriteClipped(int frame, int x, int y, int variant, int p5, int clipTop, int clipBottom) {
        Graphics g = graphics;
        if (g == null || clipBottom <= clipTop) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(cx, clipTop, cw, clipBottom - clipTop);
        drawSprite(frame, x, y, variant, p5);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws a frame scaled to size * scale / 400 about its pivot (nearest neighbour). Only the part
     * inside the current clip is computed. p6 and p7 are accepted and ignored.
     */
    public static void drawSpriteScaled(int frame, int x, int y, int scaleX, int scaleY, int p6, int p7) {
        Graphics g = graphics;
        if (g == null || frame < 0 || frame >= FRAME_COUNT || scaleX <= 0 || scaleY <= 0) {
            return;
        }
        if (scaleX == 400 && scaleY == 400) {
            drawSprite(frame, x, y, 0, 0);
            return;
        }
        short[] row = spriteInfo[frame];
        Image img = imageFor(row, 0);
        if (img == null) {
            return;
        }
        int[] src = framePixels(frame, row, img);
        if (src == null) {
            return;
        }
        int sw = Math.min(row[3], img.getWidth() - row[1]);
        int sh = Math.min(row[4], img.getHeight() - row[2]);
        int dw = sw * scaleX / 400;
        int dh = sh * scaleY / 400;
        if (dw <= 0 || dh <= 0) {
            return;
        }
        int dx = x - row[5] * scaleX / 400;
        int dy = y - row[6] * scaleY / 400;
        int x0 = Math.max(dx, g.getClipX());
        int y0 = Math.max(dy, g.getClipY());
        int x1 = Math.min(dx + dw, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(dy + dh, g.getClipY() + g.getClipHeight());
        int vw = x1 - x0;
        int vh = y1 - y0;
        if (vw <= 0 || vh <= 0) {
            return;
        }
        if (scaleBuffer.length < vw * vh) {
            scaleBuffer = new int[vw * vh];
        }
        if (scaleColumns.length < vw) {
            scaleColumns = new int[vw];
        }
        int[] cols = scaleColumns;
        for (int i = 0; i < vw; i++) {
            cols[i] = (x0 - dx + i) * sw / dw;
        }
        int[] buf = scaleBuffer;
        int out = 0;
        for (int j = 0; j < vh; j++) {
            int base = ((y0 - dy + j) * sh / dh) * sw;
            for (int i = 0; i < vw; i++) {
                buf[out++] = src[base + cols[i]];
            }
        }
        g.drawRGB(buf, 0, vw, x0, y0, vw, vh, true);
    }

    // ARGB pixels of a frame, cached until its image changes.
    private static int[] framePixels(int frame, short[] row, Image img) {
        if (frameRgbSource[frame] != img || frameRgb[frame] == null) {
            int w = Math.min(row[3], img.getWidth() - row[1]);
            int h = Math.min(row[4], img.getHeight() - row[2]);
            if (w <= 0 || h <= 0) {
                return null;
            }
            int[] rgb = new int[w * h];
            img.getRGB(rgb, 0, w, row[1], row[2], w, h);
            frameRgb[frame] = rgb;
            frameRgbSource[frame] = img;
        }
        return frameRgb[frame];
    }

    // ------------------------------------------------------------------------------------------
    // Image loading
    // ------------------------------------------------------------------------------------------

    /** Replaces the wanted list with imageIds (applied by the next refresh). */
    public static void setSprites(short[] imageIds) {
        for (int i = 0; i < IMAGE_COUNT; i++) {
            wanted[i] = false;
            wantedPalettes[i] = null;
        }
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; i++) {
                showSprite(imageIds[i]);
            }
        }
    }

    /** Adds one image to the wanted list. */
    public static void showSprite(int imageId) {
        if (imageId >= 0 && imageId < IMAGE_COUNT) {
            wanted[imageId] = true;
        }
    }

    /**
     * Wants an image and its recolours: the next refresh makes variant i with palette id
     * palettes[i]. Palette 0 and a negative id make none, so that variant draws the plain image.
     */
    public static void loadRecoloredSprite(int imageId, byte[] palettes) {
        showSprite(imageId);
        wantedPalettes[imageId] = palettes;
    }

    /** Clears the wanted list and the progress counters. */
    public static void beginLoading() {
        for (int i = 0; i < IMAGE_COUNT; i++) {
            wanted[i] = false;
            wantedPalettes[i] = null;
        }
        loadedCount = 0;
        loadTotal = 0;
    }

    /** Adds an image to the wanted list and counts it for the loading bar. */
    public static void loadSprite(int imageId) {
        showSprite(imageId);
        loadTotal++;
    }

    /**
     * Loads every wanted image that is not loaded yet, synchronously, and frees the images that are
     * neither wanted nor persistent. A file that fails to load stays null but still counts as
     * processed, so loadedCount ends equal to loadTotal.
     */
    public static void refresh() {
        boolean freed = false;
        for (int id = 0; id < IMAGE_COUNT; id++) {
            if (!wanted[id] && spritePersistent[id] == 0 && sprites[id][0] != null) {
                for (int v = 0; v < VARIANT_COUNT; v++) {
                    sprites[id][v] = null;
                }
                madePalettes[id] = null;
                freed = true;
            }
        }
        if (freed) {
            for (int f = 0; f < FRAME_COUNT; f++) {
                if (frameRgbSource[f] != null && sprites[spriteInfo[f][0]][0] != frameRgbSource[f]) {
                    frameRgb[f] = null;
                    frameRgbSource[f] = null;
                }
            }
            System.gc();
        }
        for (int id = 0; id < IMAGE_COUNT; id++) {
            if (wanted[id] && sprites[id][0] == null) {
                sprites[id][0] = ResourceLoader.loadImage("sprite" + id + ".png");
            }
            if (wanted[id] && sprites[id][0] != null && madePalettes[id] != wantedPalettes[id]) {
                byte[] list = wantedPalettes[id];
                for (int v = 1; v < VARIANT_COUNT; v++) {
                    sprites[id][v] = list != null && v <= list.length ? recolor(sprites[id][0], list[v - 1]) : null;
                }
                madePalettes[id] = list;
            }
        }
        loadedCount = loadTotal;
    }

    // A copy of img with the swap of PALETTES[palette] applied, or null when the palette has none.
    private static Image recolor(Image img, int palette) {
        if (palette < 0 || palette >= PALETTES.length || PALETTES[palette] == null || PALETTES[palette].length == 0) {
            return null;
        }
        int[] swap = PALETTES[palette];
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == swap[0]) {
                rgb[i] = (rgb[i] & 0xFF000000) | swap[1];
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    // ------------------------------------------------------------------------------------------
    // Particles
    // ------------------------------------------------------------------------------------------

    /**
     * Adds a particle to the shared pool, replacing the oldest slot when it is full. Kinds: 1 spark
     * (w x h block), 2 rain (streak along the velocity), 3 twinkle (cross that shrinks with age).
     * p9 and p10 are accepted and ignored.
     */
    public static void addParticle(int x, int y, byte vx, byte vy, byte ax, byte ay, byte w, byte h,
                                   byte p9, byte p10, byte life, int rgb, byte type) {
        if (life <= 0) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            int s = (nextParticle + i) % PARTICLE_COUNT;
            if (partLife[s] <= 0) {
                slot = s;
                break;
            }
        }
        if (slot < 0) {
            slot = nextParticle;
        }
        nextParticle = (slot + 1) % PARTICLE_COUNT;
        partX[slot] = x;
        partY[slot] = y;
        partVX[slot] = vx;
        partVY[slot] = vy;
        partAX[slot] = ax;
        partAY[slot] = ay;
        partW[slot] = w;
        partH[slot] = h;
        partLife[slot] = life;
        partLifeStart[slot] = life;
        partColor[slot] = rgb;
        partType[slot] = type;
    }

    /** Steps the pool when advance is set, then draws the live particles. */
    public static void drawOverlay(Graphics g, boolean advance) {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            if (partLife[i] <= 0) {
                continue;
            }
            if (advance) {
                partX[i] += partVX[i];
                partY[i] += partVY[i];
                partVX[i] = (byte) (partVX[i] + partAX[i]);
                partVY[i] = (byte) (partVY[i] + partAY[i]);
                if (--partLife[i] <= 0) {
                    continue;
                }
            }
            if (g == null) {
                continue;
            }
            int x = partX[i];
            int y = partY[i];
            int w = Math.max(1, partW[i]);
            int h = Math.max(1, partH[i]);
            g.setColor(partColor[i] & 0xFFFFFF);
            switch (partType[i]) {
                case 2:
                    g.drawLine(x, y, x + partVX[i] * w, y + partVY[i] * h);
                    break;
                case 3: {
                    int armX = Math.max(1, (w >> 1) * partLife[i] / partLifeStart[i]);
                    int armY = Math.max(1, (h >> 1) * partLife[i] / partLifeStart[i]);
                    g.fillRect(x - armX, y, armX * 2 + 1, 1);
                    g.fillRect(x, y - armY, 1, armY * 2 + 1);
                    break;
                }
                default:
                    g.fillRect(x, y, w, h);
                    break;
            }
        }
    }

    public static void clearParticles() {
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            partLife[i] = 0;
        }
        nextParticle = 0;
    }

    // ------------------------------------------------------------------------------------------
    // Primitives
    // ------------------------------------------------------------------------------------------

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * A filled star centred on (cx, cy). outer and inner are diameters; the 2 * points vertices
     * alternate between them, starting straight up at angle (512 units per turn, taken mod 512).
     */
    public static void drawStar(Graphics g, int cx, int cy, int outer, int inner, int points, int angle, int rgb) {
        if (g == null || points <= 0) {
            return;
        }
        int n = points * 2;
        int outerR = outer >> 1;
        int innerR = inner >> 1;
        angle &= 511;
        g.setColor(rgb & 0xFFFFFF);
        int firstX = 0;
        int firstY = 0;
        int lastX = 0;
        int lastY = 0;
        for (int k = 0; k < n; k++) {
            int a = (angle + k * 512 / n) & 511;
            int r = (k & 1) == 0 ? outerR : innerR;
            int vx = cx + (r * sinTable[a] >> 16);
            int vy = cy - (r * sinTable[(a + 128) & 511] >> 16);
            if (k == 0) {
                firstX = vx;
                firstY = vy;
            } else {
                g.fillTriangle(cx, cy, lastX, lastY, vx, vy);
            }
            lastX = vx;
            lastY = vy;
        }
        g.fillTriangle(cx, cy, lastX, lastY, firstX, firstY);
    }

    /** Per channel a + (b - a) * t / 256, for t from 0 (a) to 256 (b). */
    public static int blendColor(int a, int b, int t) {
        int r = ((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t / 256;
        int gr = ((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t / 256;
        int bl = (a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t / 256;
        return (clamp(r) << 16) | (clamp(gr) << 8) | clamp(bl);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /**
     * Shades a rectangle by tiling GameCanvas.shadeImage over it; the clip is restored afterwards.
     * Does nothing when the shade image is missing.
     */
    public static void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        Image tile = backdropTile();
        if (g == null || tile == null || w <= 0 || h <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int tw = tile.getWidth();
        int th = tile.getHeight();
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // The shade image repeated to at least 64x64, so a wide rectangle needs few draw calls.
    private static Image backdropTile() {
        Image shade = GameCanvas.shadeImage;
        if (shade == null) {
            return null;
        }
        if (shade != backdropSource) {
            backdropSource = shade;
            backdropTile = shade;
            int sw = shade.getWidth();
            int sh = shade.getHeight();
            int rx = (63 + sw) / sw;
            int ry = (63 + sh) / sh;
            if (rx > 1 || ry > 1) {
                try {
                    int[] src = new int[sw * sh];
                    shade.getRGB(src, 0, sw, 0, 0, sw, sh);
                    int tw = sw * rx;
                    int th = sh * ry;
                    int[] rgb = new int[tw * th];
                    for (int j = 0; j < th; j++) {
                        for (int i = 0; i < tw; i++) {
                            rgb[j * tw + i] = src[(j % sh) * sw + i % sw];
                        }
                    }
                    backdropTile = Image.createRGBImage(rgb, tw, th, true);
                } catch (Throwable t) {
                    backdropTile = shade;
                }
            }
        }
        return backdropTile;
    }
}
