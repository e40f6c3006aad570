import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap-based font rendering support 
 */

	
public final class BitmapFont {
	
    /**
     * Renders through a per-font GlyphCache, but the character table and metrics are static, so
     * parsing a font replaces them for every font.
     */
    public GlyphCache glyphs;
	
	public static BitmapFont parse( byte[] data )
	{
		// Parses without image caching and with a cache size of zero.
		return parseData( data, false, 0 );
	}
	
	// sorted character table, searched by bisection
	private static char	glyphChars[];
	public static byte[][] glyphBitmaps;
	
	public static int lineHeight; // line height
	public static int lineAscent; // bottom of glyphs to baseline
	public static int letterSpacing;	
	public static int spaceAdvance;
	
	
	private static BitmapFont instance; // singleton
	
  
	/**
	 * Parse a font from its binary data
	 * @param data
	 */
	private static BitmapFont parseData( byte[] data, boolean cacheGlyphs, int numStaticImages )
	{
		// Layout is an ignored byte, then line height (4 added), ascent, letter spacing and space
		// advance bytes, an int count N, N two-byte chars, and N 24-byte bitmaps. For N = 2 that
		// is 5 + 4 + 4 + 48 = 61 bytes.
		BitmapFont font = new BitmapFont();
		
		// On a read error the stack trace is printed and the font is still returned, with glyphs
		// null if the failure came before the cache was built.
		try{
		    ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);
			int glyphCount;
		
			// an ignored byte, then the font height
			in.readByte();
			lineHeight = in.readByte()+4;
			lineAscent = in.readByte();
			letterSpacing = in.readByte();
			// fixed spacing overrides the stored values
			letterSpacing = 0;
			spaceAdvance = in.readByte();
			spaceAdvance = 12;
			
			glyphCount = in.readInt();
			glyphChars = new char[glyphCount];
			glyphBitmaps = new byte[glyphCount][24];
			for (int i=0;i<glyphCount;i++)
				glyphChars[i] = in.readChar();
			for (int i=0;i<glyphCount;i++)
				for (int j=0;j<24;j++)
					glyphBitmaps[i][j] = in.readByte();

			// Sorting moves chars and bitmaps together, so glyph indexes refer to sorted
			// positions; it must run before any lookup and before the cache is built.
			sortGlyphs();
			font.glyphs = new GlyphCache( glyphBitmaps, numStaticImages, cacheGlyphs );
		}catch(Exception e) {
			e.printStackTrace();
			} 
		
		return font;
	}
	
	/**
	 * Sort the glyph table by character so it can be bisected.
	 */
	private static void sortGlyphs()
	{
		quickSort( 0, glyphChars.length-1);
	}
	
	
	/**
	 * Hoare-style partition around the middle char, swapping chars and bitmaps in step so each
	 * index keeps its own bitmap. An empty table throws here, which parseData catches.
	 */
	private static void quickSort( int lo0, int hi0 )
	{	
	    int lo = lo0;
	    int hi = hi0;
	    
	    char mid = glyphChars[(lo0 + hi0) / 2];
	    while (true) {
	      while (glyphChars[lo] < mid && lo < hi0) {
	        lo++;
	      }
	      while (mid < glyphChars[hi] && hi > lo0) {
	        hi--;
	      }
	      if (lo <= hi) {
	        char T = glyphChars[lo]; byte[] T2 = glyphBitmaps[lo];
	        glyphChars[lo] = glyphChars[hi];
	        glyphBitmaps[lo] = glyphBitmaps[hi];
	        glyphChars[hi] = T; glyphBitmaps[hi] = T2;
	        lo++;
	        hi--;
	      }
	      if (lo > hi) {
	        break;
	      }
	    }
	    
	    if (lo0 < hi) quickSort( lo0, hi);
	    if (lo < hi0) quickSort( lo, hi0);
	}
	
	

    
    public final void setColorScheme( int colorScheme )
    {
    	glyphs.setColorScheme(colorScheme);
    }
    
    
    public final int drawString( Graphics g, String text, int x, int y, int anchor )
    {
    	return drawChars( g,text.toCharArray(), x,y,anchor );
    }
    
    public final int measure( String text )
    {
    	return measureChars( text.toCharArray() );
    }    
	
    
    private int drawChars( Graphics g, char[] chars, int x, int y, int anchor ) 
    {
    	
    	
    	int width = 0;
    	
    	// vertical anchor - glyphs are drawn upwards from y
		if ((anchor & Graphics.TOP) != 0)
			y += lineHeight;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineAscent;
		else if ((anchor & Graphics.VCENTER) != 0)
			y += lineHeight / 2;
		
		// Line end - default is left align - convert to left for drawing
		if ((anchor & Graphics.RIGHT) != 0) {
			// Right and centre anchors measure first; the returned width then excludes spacing
			// after the last char.
			width = measureChars(chars);
			x -= width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			width = measureChars(chars);
			x -= width / 2;
		}		
		
		// with no measured width, accumulate it while drawing
		if ( width == 0 )
		{
			// With left alignment, or when the measured width is 0, the width is accumulated,
			// including letterSpacing after every char.
			for (int i=0;i<chars.length;i++)
				width += drawChar( g, chars[i], x+width, y) + letterSpacing;
		}else{
			for (int i=0;i<chars.length;i++)
				x += drawChar( g, chars[i], x, y) + letterSpacing;
		}

		return width;
    }
    

    
    /**
     * Draw a character and return its printed width. Throws no errors.
     * If the glyph does not exist returns 0.
     * @param c
     * @return
     */
    private int drawChar( Graphics g, char c, int x, int y )
    {
    	// space
    	if (c == ' ') return spaceAdvance;
    	
		int index;

		if ((index = indexOfChar( c, 0, glyphChars.length - 1)) == -1) return 0;		    		
		glyphs.drawGlyph( index, g, x, y );
    	
    	// Chinese ?
		if ( c >= 0x4e00 )
			return 14;
		
		// Advances must match charWidth: 14 at 0x4e00 and above, 7 otherwise, 0 for an unknown
		// char.
		return 7;
    }
    

    
    /**
     * Unlike measureChars, this adds letterSpacing after every char, the last included.
     */
    private int measureRange( char[] chars, int start, int end )
    {
    	int width = 0;
    	
		for (int i=start;i<end;i++)
			width += charWidth( chars[i] ) + letterSpacing;

		return width;
    } 
    

    /**
     * Joins the texts of textIds in order and wraps them into lines no wider than width where a
     * break allows; empty text gives one empty line.
     */
    public final String[] wrapText( short[] textIds, int width ) {
    	
    	String text = new String();
    	
    	for (int i=0;i<textIds.length;i++)
    		text = text + GameLoop.texts[textIds[i]];
    	
    	char[] dataArray = text.toCharArray();
    	int textLength = dataArray.length;
    	
    	Vector lineVector = new Vector(4);

    	// case where no data
    	if (dataArray.length == 0) {
    		lineVector.addElement("");
    	}else{

    		// line we will build
    		StringBuffer line = new StringBuffer();
    		// index into data array of where line starts
    		int lineStart = 0;
    		// if we reach the width of the tag, place to split tag
    		int possibleEnd = 0;
    		// keep track of where the last space is, so we can rewind
    		int beforePossibleEnd = 0;
    		
    		// for each character in the array
    		for (int pos=0;pos< textLength;pos++){
    			// A backslash followed by n becomes a line break, and a doubled newline gives a
    			// single break.
    			char c = dataArray[pos];
    			char next = (char)0;
    			if (pos < (textLength-1))
    				next = dataArray[pos+1];
    			 
    			// a \n\n can cause problems. fix it here.
    			if ((c == '\n') && (next == '\n'))
    				pos++;
    			// replace escaped \n with newline char 
    			if ((c == '\\') && (next == 'n')) {
    				c = '\n';
    				pos++;
    			}
    			// add your character to the current line.
    			// don't add newline... these are special.
        		
    			boolean breakLine = false;
    			if (c != '\n') line.append(c);
        	   
    			// if we get to the end of the word, see if this is a new possible end.
    			// if we get to the end of the data, see if this is a new possible end.
    			// if we get to the end of the line, see if this is a new possible end.
    			if ((c == ' ') || (pos == textLength - 1) || (c == '\n')){
    				// length of line, minus the trailing space
    				int visLength = line.length();
    				// The trailing space is left out of the measured width.
    				if (c == ' ') visLength--;

    				char[] dataTemp = new char[visLength];
    				if (visLength != 0) line.getChars(0, visLength, dataTemp, 0); 
    	        	
    				// if we are getting too long, we have to:
    				// *find a place to split the text 
    				// *chop a word in two
    				if (measureRange(dataTemp, 0, visLength) > width ){

    					// With no earlier space on this line, the word itself has to be split.
    					if (possibleEnd == 0)
    					{
    						//split the word between two characters
    						int charsBack = 0;
    						boolean breakStringNow = false; 
    						for (int h=0;h< (pos - lineStart) - possibleEnd; h++){
    							// Walks back from pos for a break; at a 0xAD char it breaks with a
    							// '-' appended if that still fits.
    							if ((dataArray[pos-h] != 0x82)&&(dataArray[pos-h] != 0xAD)) {
    								charsBack++;
    							} else if (dataArray[pos-h] == 0xAD) {
    								char hyphen[] = {'-'};
    								if (measureRange(dataTemp, 0, line.length()-charsBack)
    										<= (width - measureRange(hyphen,0,hyphen.length)) )
    								{ 
    									line.delete(line.length()-charsBack, line.length());
    									line.append('-');
    									pos -= h;
    									breakStringNow = true;
    									break; 
    								} 
    							} else if (measureRange(dataTemp, 0, line.length()-charsBack) <= width )
    							{ line.delete(line.length()-charsBack, line.length());
    							pos -= h;
    							breakStringNow = true;
    							break; 
    							}
    						}
    	            	if (!breakStringNow)
    	            	{
    	            		for (int h=possibleEnd; h< line.length()-beforePossibleEnd-1; h++){
    	            			if ( measureRange(dataTemp, 0, h) > width )
    	            			{
    	            				line.delete(h, (pos - lineStart)+1 );
    	            				pos = lineStart+h-1;
    	            			}
    	            		}
    	            	}
    					}else{
    	        		
    						// Cuts back to just before the last space that fitted; pos returns to
    						// that space, so the next line starts after it.
    						line.delete(beforePossibleEnd, line.length());
        		
    						pos = possibleEnd;
    					}// end of this line.
    					breakLine = true;
    				}else{ // we didn't reach the end of the line.
    					if (((pos == textLength - 1) || c == '\n'))
    						breakLine = true;
    					else
    					{
    	        		
    						// Records this space as the latest break point, along with the line
    						// length before it.
    						possibleEnd = pos;
    						beforePossibleEnd = line.length() - 1;
    					}
    				}	
        		
    			}
    			if ( breakLine )
    			{

    				lineVector.addElement(line.toString());

    				line = new StringBuffer();
    				possibleEnd = 0;
    				beforePossibleEnd = 0;
    				// The next line starts after the char that ended this one.
    				lineStart = pos+1;
    			}
    		}
    	}

    	String[] result = new String[lineVector.size()];

    	for (int i=0; i < lineVector.size(); i++) result[i] = (String) lineVector.elementAt(i);



    	return result;

    }	
    

    
    /**
     * Find total length of the string using variable-length strings
     * returns 0 on error
     */
    private int measureChars( char[] chars )
    {
    	// Empty input measures 0. Spacing goes only between chars, so "ab" with spacing 1 is 7+1+7
    	// = 15.
    	if ( chars.length < 1 ) return 0;
    	
    	int width = charWidth( chars[0] );

		for (int i=1;i<chars.length;i++)
		{
			width += charWidth( chars[i] ) + letterSpacing;
		}

		return width;
    }

    

    

    /**
     * Return printed width of a character of any type. No errors thrown.
     * If character does not exist returns 0.
     * @param c
     * @return
     */
    private static int charWidth( char c )
    {
    	// space
    	if ( c == ' ' ) return spaceAdvance;

    	// find character in table
		if (indexOfChar( c, 0, glyphChars.length-1) < 0) return 0;
		
		// byte-based font
		if ( c < 0x4e00 ) return 7;
		// kanji is double-width
		return 14;
    }

    

    
    /**
     * Return index of char within data, -1 if not found.
     * @param c
     * @param lo
     * @param hi
     * @return
     */
    private static int indexOfChar( char c, int lo, int hi )
    {
    	
    	// start at given end of table portion
    	if (hi < lo ) return -1;
        	
    	// Bisection over the sorted table; with duplicate chars, any one of them may be found.
    	int mid = (lo+hi)/2;
		
		// if we find it, return it
		if (glyphChars[mid]  == c) return mid;
		
		// otherwise pick the appropriate half to keep searching
		if (c <  glyphChars[mid] )
			return indexOfChar( c, lo, mid-1 );
		
		return indexOfChar( c, mid+1, hi );
					
    }
    
    public static byte[] readResource(String path) {
        try {
            // getInstance only supplies a Class for the lookup; the path is resolved from the jar
            // root.
            DataInputStream is = new DataInputStream(getInstance().getClass().getResourceAsStream("/" + path));
            // Read to the end, as available() may report less than the whole resource; any
            // failure returns null.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = is.read(); b != -1; b = is.read())
            	out.write(b);
            byte[] data = out.toByteArray();
            try {
                is.close();
                } catch (Exception e) {}
            return data;
            
        } catch (Exception e) { }
        return null;
    }    
    private static final Object getInstance() {
        if (instance == null) {
            instance = new BitmapFont();
        }
        return instance;
    }    
    
}
