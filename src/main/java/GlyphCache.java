/*
 * Turns 24-byte glyph bitmaps into outlined 14x14 ARGB pixels and draws them, either directly
 * through drawRGB or through a fixed-size ring of prebuilt Images. drawGlyph is the entry point:
 * it drops glyphs outside the clip, then takes the cached path when the static cacheEnabled flag
 * is set, building a missing glyph's Image on demand, and otherwise decodes and draws the glyph on
 * each call. Colours are read when a glyph is decoded, so a cached Image keeps the colours it was
 * built with.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphCache {

	// one colour per glyph row
	public int[] palette = {
	         0xFFFFFF66, 0xFFFFFF66, 0xFFFFFF66,
	         0xFFFFFFFF, 0xFFFFFFFF, 
	         0xFFF4B700, 0xFFF4B700, 
	         0xFFFFFB00, 0xFFFFFB00, 
	         0xFFFFFF7D, 0xFFFFFF7D, 0xFFFFFF7D
							};
	
	/**
	 * When true, each lit pixel takes palette[row] instead of foreColor, giving a colour per row
	 * across the 12 rows.
	 */
	public boolean usePalette = false;
	public int foreColor = 0xFFFFFFFF;
	public int outlineColor = 0xFF000000;
	/**
	 * The outline pass treats pixels equal to outlineColor as unlit, so it would add no border to
	 * a glyph drawn in that colour.
	 */
	public boolean outlined = true;
	
	// bit masks.. 8 bits on each byte
	public final static int bitMasks[] = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
	
	// The raw bitmaps
	public static byte[][] glyphData = null;
		
	// use image caching ?
	public static boolean cacheEnabled = false;

	// glyph cache
	public short[] glyphIds;
	/**
	 * Parallel to glyphIds: images[k] is the rendered glyph whose index is glyphIds[k].
	 */
	public Image[] images;
	
	// next image to be used in cache
	public int nextSlot = 0;
	
	public int cacheSize = 80;
		

	/**
	 * Init the cache
	 */
	public GlyphCache( byte[][] data, int size, boolean cacheOn )
	{
		// glyphData is static, so a new cache replaces the bitmaps that every instance draws from.
		glyphData = data;
		cacheSize = size;
		setCaching( cacheOn );
	}
	
	
	private void setCaching( boolean on )
	{		
		cacheEnabled = on;
		
		if ( !cacheEnabled )
		{
			glyphIds = null;
			images = null;
			System.gc();
		}
		else
		{
			glyphIds = null;
			images = null;
			nextSlot = 0;
			// Fills the slots with glyphs 0 to cacheSize-1 in order; cacheGlyph skips indexes past
			// the end of glyphData.
			glyphIds = new short[cacheSize];
			images = new Image[cacheSize];
			for (int i=0;i<cacheSize;i++)
			{
				cacheGlyph(i);
			}
		}
	}
	
    
    private void cacheGlyph(int index)
    {
    	if (( index < 0 ) | (index >= glyphData.length )) return;
    	
    	// Ring buffer: past the last slot it wraps to 0 and overwrites the oldest entry.
    	if (nextSlot > images.length-1)
    		nextSlot = 0;
    	glyphIds[nextSlot] = (short)index;
    	images[nextSlot] = null;
    	int[] rgb = decodeGlyph(glyphData[index]);
    	images[nextSlot] = Image.createRGBImage(rgb, 14, 14, true);
    	nextSlot++;
    }
    
    
    private boolean drawCached(int index,Graphics g, int x, int y)
    {
        if (( index < 0 ) | (index >= glyphData.length )) return false;
        
        for (int i=0;i<images.length;i++)
        {
        	// Linear scan; the first slot holding the index wins.
        	if (index == glyphIds[i])
        	{
        		g.drawImage( images[i], x,y, Graphics.TOP | Graphics.LEFT );
        		return true;
        	}
        }
        return false;
    }
    
    
	/**
	 * Draw the glyph
	 */
	public final void drawGlyph( int index, Graphics g, int x, int y )
	{
		// dont paint invisible glyphs
		if((x < g.getClipX()-14)|(x > g.getClipX()+g.getClipWidth()))
			return;
		// y is the glyph's bottom edge, so the glyph covers rows y-14 to y.
		if((y < g.getClipY()-14)|(y-14 > g.getClipY()+g.getClipHeight()))
			return;
				
		// draw
		if (cacheEnabled)
		{	
			// Images are anchored top-left, so the bottom-edge y is moved up to the top.
			y -= 14;
			if ( !drawCached(index,g,x,y) )
			{
				// On a miss, the image is built into the next ring slot and the lookup is
				// repeated, which now finds it.
				cacheGlyph(index);
				drawCached(index,g,x,y);
			}
		}
		else
		{
			drawBits( glyphData[index], g, x, y );
		}
	}
	
	
	/**
	 * Raw rendering - draws pixels directly
	 */
	private void drawBits( byte[] bits, Graphics g, int x, int y )
	{
	
		int[] rgb = decodeGlyph(bits);
		// MicroEmulator's drawRGB ignores the clip and throws for a pixel off the screen, so only
		// the part of the glyph inside the clip is handed over.
		int left = Math.max(x, g.getClipX()), top = Math.max(y-14, g.getClipY());
		int w = Math.min(x+14, g.getClipX()+g.getClipWidth()) - left, h = Math.min(y, g.getClipY()+g.getClipHeight()) - top;
		// Example: x=10, y=30, clip (0,0,20,100) gives left=10, top=16, w=10, h=14 and offset 0,
		// so only the first ten columns are drawn.
		if (w > 0 && h > 0) g.drawRGB(rgb, (top-y+14)*14 + left-x, 14, left, top, w, h, true);

	}
	
    
    private int[] decodeGlyph(byte[] bits)
    {
        // build rgb array
        
        int [] rgb = new int[14*14];
    	// Starting at 14 leaves row 0 blank; each glyph row gets a blank column, 12 pixels and
    	// another blank column, so row 13 also stays blank for the outline.
    	int i = 14;
		for (int j = 0; j < 12; j++)
		{
			i++;
			// left byte - 8 pixels, 8 bits
			for (int b = 0; b<8; b++)
			{
				// bits[j*2] holds pixels 0-7 of row j, high bit leftmost; bits[j*2+1] holds pixels
				// 8-11 in its top four bits.
				if ((bits[j*2] & bitMasks[b]) == bitMasks[b])
				{
					if ( usePalette )
						rgb[i] = palette[j];
					else
						rgb[i] = foreColor;
				}
				else rgb[i] = 0;
				i++;
			}
	
			// right byte - 4 pixels, 4 left-most bits
			for (int b = 0; b<4; b++)
			{
				if ((bits[j*2+1] & bitMasks[b]) == bitMasks[b])
				{
					if ( usePalette )
						rgb[i] = palette[j];
					else
						rgb[i] = foreColor;		
				}
				else rgb[i] = 0;
				i++;
			}
			
			// border
			i++;
		}
		
		if (!outlined)
			return rgb;
		
		// draw a border around any lit pixel into its empty neighbours
		for (i = 0; i<rgb.length;i++)
		{
			// Scanning forward, the outlineColor test skips a pixel just outlined at i+1 or i+14,
			// keeping the border one pixel thick.
			if (( rgb[i] != 0 ) && ( rgb[i] != outlineColor ))
			{
				if (i-14 >= 0)
					if (rgb[i-14] == 0)
						rgb[i-14] = outlineColor;
				if (i-1>=0)
					if (rgb[i-1] == 0)
						rgb[i-1] = outlineColor;

				if (i+14 < rgb.length)
					if (rgb[i+14] == 0)
						rgb[i+14] = outlineColor;
				if (i+1<rgb.length)
					if (rgb[i+1] == 0)
						rgb[i+1] = outlineColor;
			}
		}	
		return rgb;
    }
	

    public final void setColorScheme(int colorScheme)
    {
            // Only foreColor changes, so this affects later non-palette decoding; 0 and 3 give the
            // same colour, and any other value keeps the current one.
            switch( colorScheme )
            {
                            case 0:
                                    foreColor = 0xfffaff1d;
                                    break;
                            case 1:
                                    foreColor = 0xffff6bb5;
                                    break;
                            case 2:
                                    foreColor = 0xffffffff;
                                    break;
                            case 3:
                                    foreColor = 0xfffaff1d;
                                    break;
                            case 4:
                                    foreColor = 0xffff0000;
                                    break;
                            default:
                                    break;


            }
    }

}
