import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renderer draws into a mutable Image: text through the bitmap font at its anchor, frames at their
 * pivot and in an outfit's colours, and wraps text at the width it is given. The MIDlet runs so
 * that resources load as on the phone; the loop is paused in the main menu and the canvas handed to
 * an idle screen, so that neither draws meanwhile.
 */
public class RendererTest {

  @BeforeClass
  public static void startGame() throws Exception {
    GameDriver.toMainMenu();
    GameDriver.pauseAndIdle();
    Thread.sleep(200);
  }

  static int[] pixels(Image img) {
    int[] rgb = new int[img.getWidth() * img.getHeight()];
    img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    return rgb;
  }

  /** {minX, minY, maxX, maxY} of the pixels that are not black, or null when there are none. */
  static int[] inkBounds(Image img) {
    int[] rgb = pixels(img);
    int w = img.getWidth();
    int[] b = null;
    for (int i = 0; i < rgb.length; i++) {
      if ((rgb[i] & 0xFFFFFF) == 0) continue;
      int x = i % w, y = i / w;
      if (b == null) b = new int[] {x, y, x, y};
      b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y);
      b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
    }
    return b;
  }

  static Image blank(int w, int h) {
    Image img = Image.createImage(w, h);
    Graphics g = img.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    return img;
  }

  @Test
  public void textLandsWhereTheAnchorSays() {
    Image left = blank(200, 60);
    Renderer.drawString(left.getGraphics(), 0, "HI", 50, 20, Graphics.TOP | Graphics.LEFT);
    int[] l = inkBounds(left);
    assertTrue("text drawn", l != null);
    assertTrue("starts at x", l[0] >= 49 && l[0] <= 51);
    assertTrue("below the top", l[1] >= 19 && l[3] < 20 + Renderer.offsets[0] + 2);

    Image right = blank(200, 60);
    Renderer.drawString(right.getGraphics(), 0, "HI", 150, 20, Graphics.TOP | Graphics.RIGHT);
    int[] r = inkBounds(right);
    assertTrue("ends at x", r[2] <= 150 && r[2] >= 150 - 7);
    assertEquals("same width either way", l[2] - l[0], r[2] - r[0]);
  }

  @Test
  public void textEndingAtTheRightEdgeIsDrawnWhole() {
    // The last glyph's 14 px cell runs past the edge; the story books draw speaker names so.
    Image img = blank(100, 30);
    Renderer.drawString(img.getGraphics(), 1, "Jay", 100, 20, Graphics.BASELINE | Graphics.RIGHT);
    int[] b = inkBounds(img);
    assertTrue("drawn", b != null);
    assertTrue("from the first letter", b[0] <= 100 - 3 * 7 + 2);
    assertTrue("to the last", b[2] >= 100 - 7);
  }

  @Test
  public void frameIsDrawnAtItsPivot() {
    short[] arrow = Renderer.spriteInfo[14];
    Renderer.showSprite(arrow[0]);
    Renderer.refresh();
    Image img = blank(100, 100);
    Renderer.beginFrame(img.getGraphics());
    Renderer.drawSprite(14, 50, 50, 0, 0);
    int[] b = inkBounds(img);
    assertEquals(50 - arrow[5], b[0]);
    assertEquals(50 - arrow[6], b[1]);
    assertEquals(50 - arrow[5] + arrow[3] - 1, b[2]);
    assertEquals(50 - arrow[6] + arrow[4] - 1, b[3]);
  }

  @Test
  public void anOutfitSwapsOnlyTheRidersColour() {
    // rider 1's portrait in outfit 2: palette 2 + 1 + 1 * 4
    Renderer.loadRecoloredSprite(12, new byte[] {7});
    Renderer.refresh();
    Image img = blank(200, 280);
    Renderer.beginFrame(img.getGraphics());
    Renderer.drawSprite(29, 100, 140, 0, 0);
    int[] plain = pixels((Image) Renderer.sprites[12][0]);
    int[] drawn = pixels(img);
    int swapped = plain[0];
    int changed = 0;
    for (int i = 0; i < plain.length; i++) {
      assertEquals("pixel " + i, plain[i] == swapped, drawn[i] != plain[i]);
      if (drawn[i] != plain[i]) changed++;
    }
    assertTrue(changed > 0 && changed < plain.length);
  }

  @Test
  public void wrappedTextBreaksAtTheGivenWidth() {
    short[] ids = {21, 22, 23};
    String joined = GameLoop.texts[21] + GameLoop.texts[22] + GameLoop.texts[23];
    int whole = Renderer.stringWidth(joined);
    int width = whole / 3;
    String[] lines = GameLoop.font.wrapText(ids, width);
    assertEquals(lines.length, Renderer.wrapLines(ids, width));
    assertTrue(lines.length >= 3);
    for (int i = 0; i < lines.length; i++) {
      assertTrue(lines[i] + " fits", Renderer.stringWidth(lines[i].trim()) <= width);
    }
    assertEquals(1, Renderer.wrapLines(new short[] {40}, 560));
  }
}
