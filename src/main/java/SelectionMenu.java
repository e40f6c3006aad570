/*
 * Keeps one menu in static fields, built either row by row with initMenu and addItem into the
 * shared storedItems table, or all at once from a caller's table with initWithItems. handleInput
 * consumes at most one keyState bit per call through GameCanvas.consumeKeyBit. Up and down move
 * selectedRow, left and right cycle the row's option, and fire or the left soft key confirms or
 * cycles. drawMenu draws each non-null row's chosen text, stepping by stepX and stepY, with
 * blinking arrows on the highlighted row.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A single static menu of rows. Each row holds option ids into GameLoop.texts, selectedRow
 * is the highlighted row, and selectedIndices holds each row's chosen option.
 */
public final class SelectionMenu {
	
	public static short originX;
	public static short originY;
	public static byte[] selectedIndices;
	public static byte itemCount;
	public static byte selectedRow;
	/**
	 * Set when a single-option row is confirmed; handleInput then ignores keys until the next init
	 * call clears it.
	 */
	public static boolean inputLocked;
	/**
	 * True only after a handleInput call that changed some row's option.
	 */
	public static boolean selectionChanged;
	/**
	 * Counts drawMenu calls since the last navigation input or option change.
	 */
	public static int animTick = 0;
	public static short itemFlags;
	public static byte fontId;
	public static byte unselectedPalette;
	public static byte selectedPalette;
	public static int optionMode;
	public static int totalHeight;
	public static short[][] items;
	public static byte stepX;
	public static byte stepY;
	/**
	 * Twenty rows shared by every initMenu menu; a 21st addItem throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static short[][] storedItems = new short[ 20 ][];
	public static boolean centered;
	
	/**
	 * With centered set, originY moves up stepY / 2 at init and again on each addItem, keeping the
	 * block near y. For example, stepY 30 and three rows leave originY at y - 60, so the rows sit
	 * at y - 60, y - 30 and y.
	 */
	public static void initMenu( int x, int y, int dx, int dy, boolean center, int mode, int flags, int font, int unselectedPal, int selectedPal )
	{
		items = storedItems;
		originX = ( short ) x;
		originY = ( short ) y;
		centered = center;
		stepX = ( byte ) dx;
		stepY = ( byte ) dy;
		totalHeight = 0;
		if ( ( centered ) )
		{
			originY -= ( stepY / 2 );
		}
		itemCount = 0;
		selectedRow = 0;
		optionMode = mode;
		inputLocked = false;
		selectionChanged = false;
		itemFlags = ( short ) flags;
		fontId = ( byte ) font;
		unselectedPalette = ( byte ) unselectedPal;
		selectedPalette = ( byte ) selectedPal;
		// Sized to all 20 stored rows, not just the ones added.
		selectedIndices = new byte[ items.length ];
		for ( int i = 0; i < items.length; i++ )
		{
			if ( ( ( items[ i ] ) != null ) )
			{
				selectedIndices[ i ] = 0;
			}
		}
	}

	/**
	 * Returns the new row's index; rows are appended in call order.
	 */
	public static int addItem( short[] item )
	{
		items[ itemCount ] = item;
		byte index = itemCount++;
		if ( ( centered ) )
		{
			originY -= ( stepY / 2 );
		}
		totalHeight = ( itemCount * stepY );
		return index;
	}

	/**
	 * centered is not touched here and no centring shift is applied; itemCount comes straight from
	 * the table's length.
	 */
	public static void initWithItems( short[][] itemTable, int x, int y, int dx, int dy, int defaultRow, int mode, int flags, int font, int unselectedPal, int selectedPal )
	{
		items = itemTable;
		originX = ( short ) x;
		originY = ( short ) y;
		stepX = ( byte ) dx;
		stepY = ( byte ) dy;
		itemCount = ( byte ) itemTable.length;
		selectedRow = ( byte ) defaultRow;
		optionMode = mode;
		inputLocked = false;
		selectionChanged = false;
		itemFlags = ( short ) flags;
		fontId = ( byte ) font;
		unselectedPalette = ( byte ) unselectedPal;
		selectedPalette = ( byte ) selectedPal;
		selectedIndices = new byte[ itemTable.length ];
		for ( int i = 0; i < itemTable.length; i++ )
		{
			if ( ( ( items[ i ] ) != null ) )
			{
				selectedIndices[ i ] = 0;
			}
		}
	}

	/**
	 * The first set bit in the order up, down, left, right, confirm is consumed and acted on. Rows
	 * and options wrap: up from row 0 of 4 gives (4 + 0 - 1) % 4 = 3.
	 */
	public static void handleInput()
	{
		selectionChanged = false;
		if ( ( !inputLocked ) )
		{
				if ( ( GameCanvas.consumeKeyBit( ( byte ) 0, true ) ) )
				{
					selectedRow = ( byte ) ( ( itemCount + selectedRow - 1 ) % itemCount );
					animTick = 0;
				}
				else if ( ( GameCanvas.consumeKeyBit( ( byte ) 1, true ) ) )
				{
					selectedRow = ( byte ) ( ( itemCount + selectedRow + 1 ) % itemCount );
					animTick = 0;
				}
				else if ( ( GameCanvas.consumeKeyBit( ( byte ) 2, true ) ) )
				{
					byte previousIndex = selectedIndices[ selectedRow ];
					selectedIndices[ selectedRow ] = ( byte ) ( ( items[ selectedRow ].length + selectedIndices[ selectedRow ] - 1 ) % items[ selectedRow ].length );
					// A one-option row always computes the same index, so left or right on it
					// never flags a change.
					if ( ( ( previousIndex != selectedIndices[ selectedRow ] ) ) )
					{
						selectionChanged = true;
					}
					animTick = 0;
				}
				else if ( ( GameCanvas.consumeKeyBit( ( byte ) 3, true ) ) )
				{
					byte previousIndex = selectedIndices[ selectedRow ];
					selectedIndices[ selectedRow ] = ( byte ) ( ( items[ selectedRow ].length + selectedIndices[ selectedRow ] + 1 ) % items[ selectedRow ].length );
					if ( ( ( previousIndex != selectedIndices[ selectedRow ] ) ) )
					{
						selectionChanged = true;
					}
					animTick = 0;
				}
				else if ( ( ( ( GameCanvas.consumeKeyBit( ( byte ) 5, true ) ) || ( GameCanvas.consumeKeyBit( ( byte ) 4, true ) ) ) ) )
				{
					// A single-option row confirms; otherwise the option cycles forward
					if ( ( ( items[ selectedRow ].length ) == 1 ) )
					{
						inputLocked = true;
					}
					else
					{
						selectedIndices[ selectedRow ] = ( byte ) ( ( items[ selectedRow ].length + selectedIndices[ selectedRow ] + 1 ) % items[ selectedRow ].length );
						selectionChanged = true;
					}
				}
		}
		if ( ( selectionChanged ) )
		{
			animTick = 0;
		}
	}

	public static void drawMenu( Graphics g )
	{
		++animTick;
		int x = originX;
		int y = originY;
		for ( int i = 0; i < itemCount; i++ )
		{
			if ( ( ( items[ i ] ) != null ) )
			{
				// Text id 140 on an unhighlighted row switches the shared font to colour scheme 4
				// for this one draw and back to 1 afterward.
				if ( ( ( items[ i ][ selectedIndices[ i ] ] == 140 ) ) && ( i != selectedRow ) )
				{
					GameLoop.font.setColorScheme( 4 );
				}
				// Because + binds tighter than |, the palette goes into bits 8 and up before Graphics.TOP
				// is ORed in. For example, flags 1 and palette 2 give 529.
				Renderer.drawString( g, fontId, GameLoop.texts[ items[ i ][ selectedIndices[ i ] ] ], x, y, Graphics.TOP | itemFlags + ( ( i != selectedRow ) ? ( ( unselectedPalette ) << 8 ) : ( ( selectedPalette ) << 8 ) ) );
				if ( ( ( items[ i ][ selectedIndices[ i ] ] == 140 ) ) && ( i != selectedRow ) )
				{
					GameLoop.font.setColorScheme( 1 );
				}
				if ( ( i == selectedRow ) )
				{
					if ( items[i].length > 1 ) {
						// Arrows show on 3 of every 8 frames, when GameLoop.frameCount & 7 is 0, 1
						// or 2.
						if ( ( ( GameLoop.frameCount & 7 ) <= 2 ) )
						{
							// Graphics.HCENTER in itemFlags places the arrows half the text width either side
							// of x; otherwise the text starts at x.
							if ( ( ( itemFlags & Graphics.HCENTER ) == 0 ) )
							{
								// Sprite 14 sits 4 pixels left of the text and sprite 15 at its
								// right end, both at y plus half of Renderer.metrics[fontId] plus
								// 2.
								Renderer.drawSprite( 14, x - 4, y + ( Renderer.metrics[ fontId ] >> 1 ) + 2, 0, 0 );
								Renderer.drawSprite( 15, x + Renderer.stringWidth( ( GameLoop.texts[ items[ i ][ selectedIndices[ i ] ] ] ) ), y + ( Renderer.metrics[ fontId ] >> 1 ) + 2, 0, 0 );
							}
							else
							{
								Renderer.drawSprite( 14, x - 4 - Renderer.stringWidth( ( GameLoop.texts[ items[ i ][ selectedIndices[ i ] ] ] ) ) / 2, y + ( Renderer.metrics[ fontId ] >> 1 ), 0, 0 );
								Renderer.drawSprite( 15, x + Renderer.stringWidth( ( GameLoop.texts[ items[ i ][ selectedIndices[ i ] ] ] ) ) / 2, y + ( Renderer.metrics[ fontId ] >> 1 ), 0, 0 );
							}
						}
					} else {
						// A single-option row shows only sprite 15, placed
						// Renderer.spriteInfo[15][3] pixels left of where the text starts.
						if ( ( itemFlags & Graphics.HCENTER ) == 0 )
						{
							Renderer.drawSprite( 15, x - Renderer.spriteInfo[ 15 ][ 3 ], y + ( Renderer.metrics[ fontId ] >> 1 ) + 2, 0, 0 );
						} else {
							Renderer.drawSprite( 15, x - Renderer.spriteInfo[ 15 ][ 3 ] - Renderer.stringWidth( ( GameLoop.texts[ items[ i ][ selectedIndices[ i ] ] ] ) ) / 2, y + ( Renderer.metrics[ fontId ] >> 1 ) + 2, 0, 0 );
						}
					}
				}
				// Only non-null rows advance the position, so a null row takes no space.
				x += stepX;
				y += stepY;
			}
		}
	}
	
	/**
	 * Has no bounds check and does not set selectionChanged.
	 */
	public static void setSelection( int index, int value )
	{
		selectedIndices[ index ] = ( byte ) value;
	}

}
