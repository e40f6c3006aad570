/*
 * Routes the Nokia full-screen canvas's paint, key and pointer events either to currentScreen,
 * when one is set, or to the static GameLoop. Key presses become bits in keyState, set on press
 * and cleared on release by the same mapping, and polling code reads them through consumeKeyBit.
 * Each press is also forwarded to GameLoop.handleKey as a bit offset. Painting takes one of three
 * paths: a centred message when the size is not 640x360, a blinking pause band while
 * GameLoop.pauseFrame is positive, or the game frame with soft-key art picked by GameLoop.state.
 * Two bottom-corner touch rectangles stand in for the soft keys, and visibility changes ask
 * GameLoop to pause or go back.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that hands painting and input to currentScreen when one is set, and otherwise
 * to GameLoop through the keyState bit set.
 */
public final class GameCanvas extends FullCanvas{
	/**
	 * Set by the constructor, so it refers to the most recently constructed canvas.
	 */
	public static GameCanvas instance = null;
	
	/**
	 * While non-null, paint and keyPressed go to this screen and keyReleased returns at once. A
	 * key held when a screen is set therefore keeps its keyState bit until resetKeyState runs or a
	 * release arrives after the screen is cleared.
	 */
	public static Screen currentScreen;
	public static int frameCount;
	// Colours the display reports; GameScreen picks its gradient banding from it
	public static int numColors;
	
	/**
	 * vibrate does nothing unless both this and feedbackEnabled are true.
	 */
	public static boolean vibrationEnabled = true;
	public static boolean feedbackEnabled = true;
	
	public static Image[] buttonImages;
	/**
	 * Indexed by leftSpriteIndex and rightSpriteIndex; index 0 draws nothing.
	 */
	public static final byte[] overlaySpriteIds = { 0, 10, 11, 12, 13 };
	public static byte leftSpriteIndex = 0;
	public static byte rightSpriteIndex = 0;
	public static Image shadeImage;
	/**
	 * Cached from shadeImage; stays 0 when Shade.png fails to load.
	 */
	public static int shadeHeight;
	
	/**
	 * Fixed seed 0, so the random sequence starts the same on every run.
	 */
	public static Random random = new Random(0L);
	public static boolean unsupportedOrientation = false;
	
	// Bit set of currently held keys; bit n corresponds to the offset passed to GameLoop.handleKey
	public static int keyState;
	
	/**
	 * Each row is {x, y, width, height}: a 50x35 rectangle in the bottom-left corner and one in
	 * the bottom-right corner of the 640x360 area.
	 */
	private static final int[][] touchZones = { { 0, 325, 50, 35 }, { 590, 325, 50, 35 } };
	
	/**
	 * Returns 0 for limit 0 instead of dividing by zero. Otherwise the remainder has magnitude
	 * below |limit| and Math.abs makes it non-negative, so limit 10 gives 0..9 and limit -10 also
	 * gives 0..9.
	 */
	public static int randomBelow( int limit )
	{
		return limit == 0 ? 0 : Math.abs( random.nextInt() % limit );
	}
	
	/**
	 * A negative limit keeps the remainder's sign, so limit -5 gives -4..4, while a positive limit
	 * gives 0..limit-1. Unlike randomBelow, a zero limit reaches the % operator and throws
	 * ArithmeticException.
	 */
	public static int randomModulo( int limit )
	{
		return limit < 0 ? ( random.nextInt() % -limit ) : ( Math.abs( random.nextInt() ) % limit );
	}
	
	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		// Any failed load ends the whole block silently. If Shade.png fails, buttonImages stays
		// null; if one button fails, it and all later slots stay null.
		try {
			shadeImage = Image.createImage("/Shade.png");
			shadeHeight = shadeImage.getHeight();
			buttonImages = new Image[6];
			for (int i = 0; i < buttonImages.length; i++)
			{
				ResourceLoader.getInstance();
				buttonImages[i] = ResourceLoader.loadImage("button" + (i + 1) + ".png");
			}
		}
		catch (Exception e) { }
		// Evaluates the starting size so unsupportedOrientation is set before the first paint; a
		// wrong size also runs the pause-and-resume pair during construction.
		sizeChanged(getWidth(), getHeight());
	}
	
	// The game only runs in a 640x360 landscape layout
	public final void sizeChanged( int realWidth, int realHeight )
	{
		// Only an exact 640x360 passes; a 360x640 portrait screen or any other size sets the flag.
		if ( realWidth == 640 && realHeight == 360 )
		{
			unsupportedOrientation = false;
			return;
		}
		unsupportedOrientation = true;
		// Passes through GameLoop's pause path and then resumes, as if the canvas had been hidden
		// and shown again.
		hideNotify();
		showNotify();
	}

	public final void paint(Graphics g) {
		if ( unsupportedOrientation )
		{
			// GameLoop.font is created here on first need if start-up has not already done it.
			if (GameLoop.font == null)
			{
				GameLoop.font = BitmapFont.parse( BitmapFont.readResource( "BitMap.bin" ) );
			}

			g.setColor( 0 );
			g.fillRect( 0, 0, getWidth(), getHeight() );
			// Drawn in font 0 at the centre of the actual screen size, not the fixed 640x360 area.
			Renderer.drawString( g, 0, "\u672c\u6e38\u620f\u4e0d\u652f\u6301\u7eb5\u5c4f\u64cd\u4f5c\uff01", getWidth() / 2, getHeight() / 2, 3 );
		}
		else
		{
			if (currentScreen != null)
			{
				currentScreen.paint(g);
			}
			else
			{
				Renderer.beginFrame(g);
				try
				{
					// Once pauseFrame is positive, each paint advances it by one. On frame 1 the
					// game frame is drawn and then blackened; later frames repaint only the band
					// and icon, so the rest stays black.
					if (GameLoop.pauseFrame > 0)
					{
						if (GameLoop.pauseFrame == 1)
						{
							GameLoop.paint(g);
							g.setColor(0);
							g.fillRect(0, 0, 640, 360);
						}
						g.setColor(0);
						// The band spans 180 ± Renderer.metrics[0], with a 1-pixel red line on each
						// edge.
						g.fillRect(0, 180 - Renderer.metrics[0], 640, Renderer.metrics[0] << 1);
						g.setColor(0xEF0000);
						g.fillRect(0, 180 - Renderer.metrics[0], 640, 1);
						g.fillRect(0, 180 + Renderer.metrics[0], 640, 1);
						// The icon shows for 20 frames in each 40: pauseFrame 45 gives 45 % 40 = 5
						// and is visible, while 65 gives 25 and is hidden.
						if (GameLoop.pauseFrame % 40 < 20)
						{
							g.setColor(0xFFFFFF);
							// With Renderer.metrics[0] = 20, this is a 20x20 square at x 310..330,
							// y 170..190, and the bars are 5 wide at x 314 and x 322, spanning y 175..185.
							g.drawRoundRect(320 - (Renderer.metrics[0] >> 1), 180 - (Renderer.metrics[0] >> 1), Renderer.metrics[0], Renderer.metrics[0], 4, 4);
							g.fillRect(320 - (Renderer.metrics[0] >> 2) - (Renderer.metrics[0] >> 3) + 1, 180 - (Renderer.metrics[0] >> 2), Renderer.metrics[0] >> 2, Renderer.metrics[0] >> 1);
							g.fillRect(320 + (Renderer.metrics[0] >> 3), 180 - (Renderer.metrics[0] >> 2), Renderer.metrics[0] >> 2, Renderer.metrics[0] >> 1);
						}
						// The corner sprite is overlaySpriteIds[2], sprite 11, at the bottom-right
						// corner.
						Renderer.drawSprite(overlaySpriteIds[2], 639, 359, 0, 0);
						GameLoop.pauseFrame++;
					}
					else
					{
						GameLoop.paint(g);
						if (!Renderer.overlayHidden)
						{
							// Anchors 36 and 40 are Graphics.BOTTOM|LEFT and BOTTOM|RIGHT, pinning
							// each image to a bottom corner of the 640x360 area. State 13 puts
							// image 5 on the left and image 4 on the right, the reverse of the
							// pairing in states 3 and 12.
							if (GameLoop.state == 3)
							{
								g.drawImage(buttonImages[0], 0, 360, 36);
								g.drawImage(buttonImages[1], 640, 360, 40);
							}
							else if (GameLoop.state == 12)
							{
								g.drawImage(buttonImages[2], 0, 360, 36);
								g.drawImage(buttonImages[3], 640, 360, 40);
							}
							else if (GameLoop.state == 13)
							{
								g.drawImage(buttonImages[5], 0, 360, 36);
								g.drawImage(buttonImages[4], 640, 360, 40);
							}
							else
							{
								// Other states draw the sprites chosen by leftSpriteIndex and
								// rightSpriteIndex at the bottom corners, skipping a side whose
								// index is 0.
								if (leftSpriteIndex != 0)
								{
									Renderer.drawSprite(overlaySpriteIds[leftSpriteIndex], 1, 359, 0, 0);
								}
								if (rightSpriteIndex != 0)
								{
									Renderer.drawSprite(overlaySpriteIds[rightSpriteIndex], 639, 359, 0, 0);
								}
							}
						}
					}
				}
				catch (Exception e) { }
				// Reached even after the empty catch swallows a drawing exception. The clip is
				// widened past 640x360 so the two black strips, 20 pixels below and to the right,
				// cover anything drawn outside the game area.
				g.setClip(0, 0, 660, 380);
				g.setColor(0);
				g.fillRect(0, 360, 645, 20);
				g.fillRect(640, 0, 20, 365);
			}
		}
	}

	/**
	 * Clears every held-key bit at once, including any left set while currentScreen blocked
	 * keyReleased.
	 */
	public static void resetKeyState()
	{
		keyState = 0;
	}
	
	/**
	 * Sets the key's bit in keyState and passes its bit offset to GameLoop.handleKey; an unmapped
	 * key passes -1.
	 */
	public final void keyPressed( int keyCode )
	{
	    if (currentScreen != null)
	    {
	        currentScreen.handleKey(keyCode);
	    }
	    else
	    {
	        // Stays -1 for any key the chain below does not map.
	        int keyIndex = -1;
		    int gameAction = 0;
	        try{
		        // getGameAction throws IllegalArgumentException for an invalid code; the catch
		        // then skips the switch as well, leaving gameAction 0.
		        gameAction = getGameAction(keyCode);
		    	switch (keyCode)
		    	{
		    		case KEY_NUM2:
		    		case 'W':
		    		{
		    			gameAction = UP;
		    		}
		    		break;

		    		case KEY_NUM4:
			        case 'R':
		    		{
		    			gameAction = LEFT;
		    		}
		    		break;

		    		case KEY_NUM6:
			        case 'Y':
		    		{
		    			gameAction = RIGHT;
		    		}
		    		break;

		    		case KEY_NUM8:
			        case 'I':
		    		{
		    			gameAction = DOWN;
		    		}
		    		break;

		    		case KEY_NUM5:
			        case 'T':
		    		{
		    			gameAction = FIRE;
		    		}
		    		break;

		    		default: if(keyCode < -5 || keyCode > -1) gameAction = 0;
		    	}
	        }catch(Exception e){}
		    // -6 / -7: left and right soft keys, -8: clear key
		    if (keyCode == -6)
		    {
		        // The chain sets at most one bit per press, and bit n is 1 << keyIndex; for
		        // example, the left soft key sets 32 = 1 << 5.
		        keyState |= 32;
		        keyIndex = 5;
	        }
	        else if (keyCode == -7)
	        {
		        keyState |= 64;
		        keyIndex = 6;
	        }
	        else if (keyCode == KEY_POUND)
	        {
		        keyState |= 128;
		        keyIndex = 7;
	        }
		    else if (keyCode == KEY_STAR)
		    {
		        keyState |= 256;
		        keyIndex = 8;
	        }
			else if (keyCode == -8)
			{
				// keyReleased clears bit 16 again, as it does every other key's bit.
				keyState |= 65536;
				keyIndex = 16;
			}
			else if (gameAction == UP)
	        {
		        // Game actions take bits 0 to 4: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16.
		        keyState |= 1;
		        keyIndex = 0;
	        }
		    else if (gameAction == DOWN)
		    {
		        keyState |= 2;
		        keyIndex = 1;
	        }
		    else if (gameAction == LEFT)
		    {
		        keyState |= 4;
		        keyIndex = 2;
	        }
		    else if (gameAction == RIGHT)
		    {
		        keyState |= 8;
		        keyIndex = 3;
	        }
		    else if (gameAction == FIRE)
		    {
		        keyState |= 16;
		        keyIndex = 4;
	        }
		    else if (keyCode == KEY_NUM1)
		    {
		        // The remaining digits use bits 9 to 15.
		        keyState |= 512;
		        keyIndex = 9;
	        }
		    else if (keyCode == KEY_NUM2)
		    {
		        keyState |= 1024;
		        keyIndex = 10;
	        }
		    else if (keyCode == KEY_NUM3)
		    {
		        keyState |= 2048;
		        keyIndex = 11;
	        }
		    else if (keyCode == KEY_NUM4)
		    {
		        keyState |= 4096;
		        keyIndex = 12;
	        }
		    else if (keyCode == KEY_NUM7)
		    {
		        keyState |= 8192;
		        keyIndex = 13;
	        }
		    else if (keyCode == KEY_NUM9)
		    {
		        keyState |= 16384;
		        keyIndex = 14;
	        }
		    else if (keyCode == KEY_NUM0)
		    {
		        keyState |= 32768;
		        keyIndex = 15;
	        }
			// This is called even when keyIndex is -1.
			GameLoop.handleKey(keyIndex);
	    }
	}

	public final void keyReleased( int keyCode )
	{
	    if (currentScreen != null) return;
	    // As in keyPressed, a code the platform rejects gets no game action.
	    int gameAction = 0;
	    try{
	        gameAction = getGameAction(keyCode);
	    }catch(Exception e){}
	    // Unlike keyPressed, this switch runs even when getGameAction threw, so the forced letter
	    // and digit mappings still apply.
	    switch (keyCode)
	    {
		    case KEY_NUM2:
		    case 'W':
		    {
			    gameAction = UP;
		    }
		    break;
		    case KEY_NUM4:
		    case 'R':
		    {
			    gameAction = LEFT;
		    }
		    break;
		    case KEY_NUM6:
		    case 'Y':
		    {
			  gameAction = RIGHT;
		    }
		    break;
		    case KEY_NUM8:
		    case 'I':
		    {
			    gameAction = DOWN;
		    }
		    break;
		    case KEY_NUM5:
		    case 'T':
		    {
			    gameAction = FIRE;
		    }
		    break;

		    default: if(keyCode < -5 || keyCode > -1) gameAction = 0;
	    }
	    // Each mask is the complement of the press bit (for example, -33 is ~32), so only that
	    // key's bit is cleared. The branch order matches keyPressed, so a release undoes its own
	    // press.
	    if (keyCode == -6)
        {
			keyState &= -33;
        }
	    else if (keyCode == -7)
        {
			keyState &= -65;
        }
	    else if (keyCode == KEY_POUND)
        {
			keyState &= -129;
        }
	    else if (keyCode == KEY_STAR)
        {
			keyState &= -257;
        }
	    else if (keyCode == -8)
        {
			keyState &= -65537;
        }
	    else if (gameAction == UP)
        {
			keyState &= -2;
        }
	    else if (gameAction == DOWN)
        {
			keyState &= -3;
        }
	    else if (gameAction == LEFT)
        {
			keyState &= -5;
        }
	    else if (gameAction == RIGHT)
        {
			keyState &= -9;
        }
	    else if (gameAction == FIRE)
        {
			keyState &= -17;
        }
	    else if (keyCode == KEY_NUM1)
        {
			keyState &= -513;
        }
	    else if (keyCode == KEY_NUM2)
        {
			keyState &= -1025;
        }
	    else if (keyCode == KEY_NUM3)
        {
			keyState &= -2049;
        }
	    else if (keyCode == KEY_NUM4)
        {
			keyState &= -4097;
        }
	    else if (keyCode == KEY_NUM7)
        {
			keyState &= -8193;
        }
	    else if (keyCode == KEY_NUM9)
        {
			keyState &= -16385;
        }
	    else if (keyCode == KEY_NUM0) {
		    keyState &= -32769;
	    }
	}
	
	/**
	 * Tests bit 1 << index. With clear true, the bit is known to be set and XOR removes it, so a
	 * held key reports true once per press until keyPressed sets the bit again. Returns false
	 * whenever the bit is not set, whatever clear is.
	 */
	public static boolean consumeKeyBit( byte index, boolean clear )
	{
		final int bit = ( 1 << index );
		if ( ( keyState & bit ) != 0 )
		{
			if ( clear )
			{
				keyState ^= bit;
			}
			return true;
		}
		return false;
	}

	/**
	 * Edges are excluded: a touch at x equal to rx or rx + width misses.
	 */
	private static boolean isInsideRect( int x, int y, int rx, int ry, int width, int height )
	{
		return ( ( x > rx ) && ( x < rx + width ) && ( y > ry ) && ( y < ry + height ) );
	}

	/**
	 * Returns the first zone containing the point, or -1 when none does.
	 */
	private int touchZoneAt( int x, int y )
	{
		int index = -1;
		for ( int i = 0; i < touchZones.length; ++i )
		{
			if ( isInsideRect( x, y, touchZones[ i ][ 0 ], touchZones[ i ][ 1 ], touchZones[ i ][ 2 ], touchZones[ i ][ 3 ] ) )
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Zone 0 acts as key -6 and zone 1 as key -7; touches elsewhere are ignored.
	 */
	public final void pointerPressed( int x, int y )
	{
		final int zone = touchZoneAt( x, y );
		if ( zone == 0 )
		{
			keyPressed( -6 );
		}
		else if ( zone == 1 )
		{
			keyPressed( -7 );
		}
	}
	
	/**
	 * A release is matched by position, not by its press, so lifting outside the zone where the
	 * press began leaves the soft-key bit set.
	 */
	public final void pointerReleased( int x, int y )
	{
		final int zone = touchZoneAt( x, y );
		if ( zone == 0 )
		{
			keyReleased( -6 );
		}
		else if ( zone == 1 )
		{
			keyReleased( -7 );
		}
	}
	
	/**
	 * States 102 and 106 both go to state 106; every other state asks GameLoop to pause.
	 */
	public final void hideNotify()
	{
		if ( ( ( GameLoop.state != 102 ) && ( GameLoop.state != 106 ) ) )
		{
			GameLoop.requestPause();
		}
		else
		{
			GameLoop.requestState( 106 );
		}
	}

	/**
	 * Every show, including the one sizeChanged triggers, asks GameLoop to go back.
	 */
	public final void showNotify()
	{
		GameLoop.requestBack();
	}

	/**
	 * Runs the Nokia vibrator at strength 50 for duration milliseconds; any exception is ignored.
	 */
	public static void vibrate( int duration )
	{
		try
		{
			if ( ( ( feedbackEnabled ) && ( vibrationEnabled ) ) )
			{
				DeviceControl.startVibra( 50, duration );
			}
		}
		catch ( Exception e ) { }
	}

}
