/*
 * Saves and loads game data in MIDP record stores, one store per data type: 0 is progress, 1 the
 * player profile, 2 settings and 3 star ratings. save encodes fields into the shared buffer as
 * big-endian ints and single bytes, then writeRecord wipes the store and adds the buffer as one
 * record. load reads the store's last record and decodes it in the same order, so each save branch
 * and its load branch must keep the same layout field by field. setState also fills GameLoop.texts
 * from lang.dat, split into lines by readLines.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveManager
{
	public static boolean	reloading	= false;
	/**
	 * Each save branch allocates it, writeRecord stores its first bufferPointer bytes, and save
	 * then sets it to null.
	 */
	public static byte[]	buffer;
	/**
	 * Shared by readRecord, writeRecord and recreateStore, each of which resets it before opening.
	 */
	private static RecordStore	recordStore			= null;

	/**
	 * Last value passed to setState; -1 until the first call.
	 */
	public static byte			state				= -1;
	
	/**
	 * Holds the index given to loadTexts, which setState compares with GameScreen.selectedLanguage
	 * to skip a reload.
	 */
	public static int		level				= 0;

	public final static int[] segmentSizes = {40, 91, 190, 69};

	public static final int totalSize = segmentSizes[0] + segmentSizes[1] + segmentSizes[2] + segmentSizes[3];

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	private static int readInt(final byte[] array, final int off)
	{
		// Masking each byte with 0xFF keeps a negative byte from sign-extending into the higher
		// bits; bytes 00 00 01 FF give 511.
		return	(array[off] & 0xFF) << 24		|
				(array[off + 1] & 0xFF) << 16	|
				(array[off + 2] & 0xFF) << 8	|
				 array[off + 3] & 0xFF;
	}

	/**
	 * Writes index to index + 3 big-endian, so 511 becomes 00 00 01 FF; returning 4 lets callers
	 * advance their index with +=.
	 */
	private static int writeInt(final int value, final byte[] buffer, int index)
	{
		buffer[index++] = (byte)(value >> 24 & 0xFF);
		buffer[index++] = (byte)(value >> 16 & 0xFF);
		buffer[index++] = (byte)(value >> 8 & 0xFF);
		buffer[index]	= (byte)(value & 0xFF);

		return 4;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	private static boolean recreateStore(final String recordStoreName)
	{
		recordStore = null;

		try
		{
			// Opening with create=true means a missing store is created first and then deleted.
			// It is closed before the delete, as an open store cannot be deleted.
			if ((recordStore = RecordStore.openRecordStore(recordStoreName, true)) != null)
			{
				recordStore.closeRecordStore();
				
				RecordStore.deleteRecordStore(recordStoreName);
				recordStore = null;
			}
		}
		catch (final RecordStoreException e) {}

		catch (Exception e)
		{
			// A RecordStoreException is caught above and still counts as success; only other
			// exceptions return false, and writeRecord then skips the write.
			return false;
		}
		
		return true;
	}
	
	public static void setState(final byte state)
	{
		// Nothing changes when the state is the same and the loaded texts already match the
		// selected language.
		if (state == SaveManager.state && GameScreen.selectedLanguage == level) return;
		
		switch (state)
		{
			case 0:
				
				// Texts load only if absent; level becomes 9999, so a later state 1 or 2 reloads
				// unless selectedLanguage is 9999.
				if (GameLoop.texts[0] == null)
				{
					loadTexts(9999);
				}
				break;
				
			case 1: case 2:
				
				// loadTexts also stores the selection in level.
				loadTexts(GameScreen.selectedLanguage);
				break;
		}
		
		// States other than 0, 1 and 2 are only recorded.
		SaveManager.state = state;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	private static String[] readLines(String fileName)
	{
		try
		{
			final String charset = "UTF-8";
			final byte[] fileBuffer = ResourceLoader.getInstance().readResource(fileName);
			final Vector lines		= new Vector();
			
			ByteArrayInputStream	bais 	= new ByteArrayInputStream(fileBuffer);
			ByteArrayOutputStream	line	= new ByteArrayOutputStream();

			// Splitting the raw bytes on LF (10) before decoding each line as UTF-8 is sound,
			// since byte 10 never occurs inside a multi-byte UTF-8 sequence.
			int singleByte = bais.read();

			// Bytes after the final LF are never added, so the last line is kept only if the file
			// ends with a newline.
			while (singleByte != -1)
			{
				if (singleByte != 10) line.write(singleByte);

				if (singleByte == 10)
				{
					lines.addElement(new String(line.toByteArray(), charset));

					line.reset();
				}

				singleByte = bais.read();
			}
			
			String[] result = new String[lines.size()];
			
			for (int i = 0; i < lines.size(); i++)
			{
				result[i] = (String)lines.elementAt(i);
				
				// A caret stands for a line break inside one text entry.
				result[i] = replaceAll(result[i], "^", "\n");
				
				// Strips the CR of a CRLF ending so CRLF and LF files give the same strings.
				if (result[i].endsWith("\r")) result[i] = result[i].substring(0, result[i].length() - 1); 
			}
			
			return result;
		}

		catch (final Exception e) {}
		
		// Any exception gives null, which loadTexts then stores in GameLoop.texts.
		return null;
	}
	
	private static String replaceAll(String text, final String pattern, final String replace)
	{
		if (text.length() == 0) return text;
		
		final int l = pattern.length();
        
        // An empty pattern returns early because indexOf("") is 0 and the loop would never
        // advance.
        if (l == 0) return text;
        
        int i = text.indexOf(pattern);
        
        final StringBuffer b = new StringBuffer();
        
        while (i != -1)
        {
            // Example: ("a^b^", "^", "\n") gives "a\nb\n".
            if (i != 0) b.append(text.substring(0, i)).append(replace);
            else		b.append(replace);
            
            text = text.substring(i + l);
            i = text.indexOf(pattern);
        }
        
        b.append(text);
        
        return b.toString();
    }

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	private static void loadTexts(final int index)
	{
		// lang.dat is read whatever index is given; the index is only stored in level.
		GameLoop.texts = readLines("lang.dat");

		SaveManager.level	= index;

		System.gc();
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	private static byte[] readRecord(final String recordStoreName)
	{
		byte[] buffer		= null;
							recordStore		= null;

		try
		{
			// With create set to false a missing store throws, and the catch below wipes it.
			recordStore = RecordStore.openRecordStore(recordStoreName, false);

			final int numRecords = recordStore.getNumRecords();

			// An empty store is deleted, and null tells load to keep the current values.
			if (numRecords == 0)
			{
				recordStore.closeRecordStore();
				recreateStore(recordStoreName);
				return null;
			}
			
			// the last record holds the data
			for (int i = 0; i < numRecords; i++)
			{
				// Record IDs 1 to numRecords are assumed; writeRecord leaves a single record, ID 1
				// in a freshly created store.
				buffer				= recordStore.getRecord(i + 1);
			}

			recordStore.closeRecordStore();

			return buffer;
		}
		
		catch (final Exception e)
		{
			// An unreadable store is closed and wiped so the next save starts clean; callers keep
			// their defaults.
			try
			{
				// recordStore is still null if the open failed, so this close can throw; that is
				// caught.
				recordStore.closeRecordStore();
			}
			catch (final Exception closeError) {}
			recreateStore(recordStoreName);
			return null;
		}
	}
	
	private static void writeRecord(final String recordStoreName, final int bufferPointer)
	{
		// Writes only when the wipe succeeded, so the store then holds just this one record.
		if (recreateStore(recordStoreName))
		{
			recordStore = null;

			try
			{
				recordStore = RecordStore.openRecordStore(recordStoreName, true);

				// When space is short, nothing is written and the store is closed empty after the
				// wipe.
				if (bufferPointer > recordStore.getSizeAvailable())
				{
					recordStore.closeRecordStore();
					return;
				}
				
				recordStore.addRecord(buffer, 0, bufferPointer);

				recordStore.closeRecordStore();
			}

			catch (final Exception e)
			{
				// On failure the store is wiped again, so load will return false.
				recreateStore(recordStoreName);
				
				return;
			}
		}
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	public static boolean load(final int type)
	{
		// Returns true only when a record was found and decoded; false means it was missing, empty
		// or unreadable, and the fields keep their values.
		int index = 0;

		final byte[] data;

		// Progress layout: three ints, then per stage a best and a challenge-best int, each
		// followed by a cleared byte and an int per best score, then one byte per stageUnlocked
		// entry.
		if (type == 0)
		{
			if ((data = readRecord("AMP_C")) != null)
			{
				RaceGame.worldBonusLevel = readInt(data, 0);
				index += 4;

				RaceGame.upgradeLevel = readInt(data, 4);
				index += 4;

				GameScreen.outfitCount = readInt(data, 8);
				index += 4;

				// Loop counts and bestScores lengths must match those at save time; a shorter
				// record throws ArrayIndexOutOfBoundsException out of load.
				for (int i = 0; i < 6; i++)
				{
					RaceGame.stageBest[i]								= readInt(data, index);
					index										+= 4;
					// Stages 0..5 map onto challengeBest as [0][0], [0][1], [1][0], [1][1] and so on.
					RaceGame.challengeBest[i / 2][i % 2]	= readInt(data, index);
					index										+= 4;

					for (int j = 0; j < RaceGame.bestScores[i].length; j++)
					{
						RaceGame.stageCleared[i][j] = data[index++] != 0;

						RaceGame.bestScores[i][j] = readInt(data, index);
						index						+= 4;
					}
				}

				for (int i = 0; i < RaceGame.stageUnlocked.length; i++) RaceGame.stageUnlocked[i] = data[index++];

				return true;
			}

			return false;
		}
		
		if (type == 3)
		{
			if ((data = readRecord("AMP_R")) != null)
			{
				for (int i = 0; i < RaceGame.stageStars.length; i++) RaceGame.stageStars[i] = data[index++];

				return true;
			}

			return false;
		}
		
		if (type == 1)
		{
			if ((data = readRecord("AMP_P")) != null)
			{
				// The first five ints use fixed offsets 0 to 16, while index advances alongside
				// for the fields that follow.
				GameScreen.playTicks = readInt(data, 0);
				index += 4;

				GameScreen.longestCombo = readInt(data, 4);
				index += 4;

				GameScreen.bestComboScore = readInt(data, 8);
				index += 4;

				GameScreen.selectedRider = readInt(data, 12);
				index += 4;

				GameScreen.selectedOutfit = readInt(data, 16);
				index += 4;

				for (int i = 0; i < 3; i++) GameScreen.unlocked[i] = data[index++] != 0;

				for (int i = 0; i < 4; i++)
				{
					RaceGame.attributeLevels[i] = readInt(data, index);
					index += 4;
				}
				
				// Length-prefixed code, decoded with the platform default encoding from bytes that
				// hold the low 8 bits of each char.
				byte length = data[index++];

				GameScreen.playerLetter = new String(data, index, length);

				// Picks the name whose letter shares the code's first character; if several match,
				// the last wins.
				for (int i = 0; i < GameScreen.playerLetters.length; i++) if (GameScreen.playerLetter.charAt(0) == GameScreen.playerLetters[i].charAt(0)) GameScreen.playerName = GameScreen.playerNames[i];
				
				GameScreen.profileSaved = true;
				
				return true;
			}

			return false;
		}
		else
		{
			// Any type other than 0, 1 or 3 reads the settings record: a vibrate byte, then
			// GameScreen.selectedLanguage as an int.
			if ((data = readRecord("AMP_S")) != null)
			{
				// Only a stored 1 enables vibration.
				GameCanvas.vibrationEnabled = data[index++] == 1;

				GameScreen.selectedLanguage = readInt(data, index);

				return true;
			}
		}

		return false;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void save(final int type)
	{
		// type picks the store as in load, but only type 2 writes settings, while load reads
		// settings for any type other than 0, 1 and 3.
		int index = 0;

		if (type == 0)
		{
			// The bytes written, 12 plus 8 per stage plus 5 per best score plus one per
			// stageUnlocked entry, must fit in these 255.
			buffer = new byte[255];

			index += writeInt(RaceGame.worldBonusLevel, buffer, index);
			index += writeInt(RaceGame.upgradeLevel, buffer, index);
			index += writeInt(GameScreen.outfitCount, buffer, index);

			for (int i = 0; i < 6; i++)
			{
				index += writeInt(RaceGame.stageBest[i],									buffer, index);
				index += writeInt(RaceGame.challengeBest[i / 2][i % 2], buffer, index);

				for (int j = 0; j < RaceGame.bestScores[i].length; j++)
				{
					buffer[index++] = (byte)(RaceGame.stageCleared[i][j] ? 1 : 0);
					index			+= writeInt(RaceGame.bestScores[i][j], buffer, index);
				}
			}

			for (int i = 0; i < RaceGame.stageUnlocked.length; i++) buffer[index++] = RaceGame.stageUnlocked[i];

			writeRecord("AMP_C", index);
		}
		else if (type == 3)
		{
			// RaceGame.stageStars must not exceed 8 entries.
			buffer = new byte[8];

			for (int i = 0; i < RaceGame.stageStars.length; i++) buffer[index++] = RaceGame.stageStars[i];

			writeRecord("AMP_R", index);
		}
		else if (type == 1)
		{
			// Five ints, three flags and four ints fill 39 bytes, so the length byte sits at
			// offset 39 and the code starts at 40.
			buffer = new byte[64];

			index += writeInt(GameScreen.playTicks,	buffer, index);
			index += writeInt(GameScreen.longestCombo,		buffer, index);
			index += writeInt(GameScreen.bestComboScore,		buffer, index);
			index += writeInt(GameScreen.selectedRider,	buffer, index);
			index += writeInt(GameScreen.selectedOutfit,	buffer, index);

			for (int i = 0; i < 3; i++)
			{
				buffer[index++]	= (byte)(GameScreen.unlocked[i] ? 1 : 0);
			}

			for (int i = 0; i < 4; i++)
			{
				index += writeInt(RaceGame.attributeLevels[i], buffer, index);
			}

			// Names are compared by reference, so playerName must be one of the playerNames
			// instances for playerLetter to update.
			for (int i = 0; i < GameScreen.playerNames.length; i++) if (GameScreen.playerName == GameScreen.playerNames[i]) GameScreen.playerLetter = GameScreen.playerLetters[i];
			
			buffer[index++] = (byte)GameScreen.playerLetter.length();

			// Only the low 8 bits of each char are stored; index ends at 40 plus the code length,
			// so the padded record is 49 bytes for any code of up to 9 characters.
			for (int i = 0; i < GameScreen.playerLetter.length(); i++) buffer[index++] = (byte)GameScreen.playerLetter.charAt(i);

			// the record is padded as if the code had 9 characters
			writeRecord("AMP_P", index + (9 - GameScreen.playerLetter.length()));
			
			GameScreen.profileSaved = true;
		}
		else if (type == 2)
		{
			// Settings take 5 bytes: the vibration flag, then selectedLanguage as an int.
			buffer = new byte[8];

			buffer[index++] = (byte)(GameCanvas.vibrationEnabled ? 1 : 0);

			index += writeInt(GameScreen.selectedLanguage, buffer, index);

			writeRecord("AMP_S", index);
		}
		
		// Runs for every type, including those with no branch, which write nothing.
		buffer = null;
	}
}
