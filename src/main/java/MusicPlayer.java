/*
 * Plays MIDI tracks through MMAPI players, one slot per entry in trackFiles. preloadTracks creates
 * and realizes the players whose flag bit 0 is clear; flagged tracks are created on demand and
 * dropped when replaced or stopped. scheduleTrack records a pending track and a start time, and
 * updateMusic does nothing until the clock passes that time. It then swaps in the pending track,
 * realizes its player, sets the volume and starts it. Because the scheduled time is not reset once
 * it passes, later updateMusic calls restart a looping track after its player stops; stopMusic
 * clears looping and the schedule.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	/**
	 * Levels passed to VolumeControl.setLevel, whose range is 0 to 100; volumeIndex starts at 3,
	 * giving 90.
	 */
	public static final int[] volumeLevels = { 0, 30, 60, 90 };
	public static final String[] trackFiles = { "/Intro.mid", "/Win.mid", "/Fail.mid", "/Beat.mid", "/Throw.mid", "/Coin.mid", "/Magic.mid", "/Gate.mid", "/SOR.mid", "/LimboBar.mid" };
	// Bit 0 set: the player is created on demand and released after use instead of being preloaded
	public static final int[] trackFlags = { 1, 1, 1, 0, 0, 0, 0, 0, 1, 0 };
	public static boolean enabled = false;
	public static int volumeIndex = volumeLevels.length - 1;
	public static final int trackCount = trackFiles.length;
	public static byte currentTrack = -1;
	public static boolean currentLooping;
	public static byte pendingTrack = -1;
	public static boolean pendingLooping;
	/**
	 * Long.MAX_VALUE means nothing is scheduled, so updateMusic's time check can never pass.
	 */
	public static long scheduledTime = Long.MAX_VALUE;
	public static boolean playPending;
	public static Player[] players = new Player[ trackCount ];
	public static boolean inUpdate = false;

	public static void preloadTracks()
	{
		// A failed create or realize is ignored, leaving the slot null or unrealized; updateMusic
		// creates or realizes it later.
		for ( int i = 0; i < trackCount; i++ )
		{
			if ( ( trackFlags[ i ] & 1 ) == 0 )
			{
				try
				{
					players[ i ] = Manager.createPlayer( Amped.instance.getClass().getResourceAsStream( trackFiles[ i ] ), "audio/midi" );
					players[ i ].realize();
				}
				catch ( Exception e ) { }
				continue;
			}
			players[ i ] = null;
			scheduledTime = Long.MAX_VALUE;
		}
		playPending = false;
		inUpdate = false;
	}

	public static void updateMusic()
	{
		if ( GameLoop.paused )
		{
			return;
		}
		inUpdate = true;
		// scheduledTime stays in the past after this point, so each later call enters here again.
		if ( System.currentTimeMillis() >= scheduledTime)
		{
			if (enabled)
			{
				if (!playPending && !currentLooping)
				{
					playPending = false;
					inUpdate = false;
					return;
				}
				if ( ( ( currentTrack != -1 ) && ( players[ currentTrack ] != null ) ) )
				{
					int trackState = players[ currentTrack ].getState();
					int previousState = 0;
				}
				
				// A track that is still playing is left alone
				if ( ( ( ( currentTrack != -1 ) && ( players[ currentTrack ] != null ) ) && ( players[ currentTrack ].getState() == Player.STARTED ) ) )
				{
					playPending = false;
					inUpdate = false;
					return;
				}
				Player currentPlayer;
				
				// The pending track replaces the current one; a flagged current player is closed
				// and dropped first.
				if ( playPending )
				{
					
					if ( ( ( currentTrack != -1 ) && ( ( trackFlags[ currentTrack ] & 1 ) != 0 ) ) )
					{
						try
						{
							players[ currentTrack ].close();
						}
						catch ( Exception e ) { }
						if ( ( ( trackFlags[ currentTrack ] & 1 ) != 0 ) )
						{
							players[ currentTrack ] = null;
						}
					}
					currentTrack = pendingTrack;
					currentLooping = pendingLooping;
				}
				
				currentPlayer = players[ currentTrack ];
				if ( players[ currentTrack ] == null )
				{
					try
					{
						InputStream sourceStream = Amped.instance.getClass().getResourceAsStream( trackFiles[ currentTrack ] );
						currentPlayer = players[ currentTrack ] = Manager.createPlayer( sourceStream, "audio/midi" );
					}
					catch ( Exception e ) { }
				}
				
			    // If realize fails, the player is created once more from a fresh stream and
			    // realized; a second failure leaves the slot as it is.
			    if ( ( ( ( currentPlayer != null ) ) && ( currentPlayer.getState() != Player.REALIZED ) ) )
			    {
				    try
				    {
				        currentPlayer.realize();
				    }
				    catch ( Exception e )
				    {
					    try
					    {
						    players[ currentTrack ] = Manager.createPlayer( Amped.instance.getClass().getResourceAsStream( trackFiles[ currentTrack ] ), "audio/midi" );
						    currentPlayer = players[ currentTrack ];
						    currentPlayer.realize();
				        }
					    catch ( Exception e_ ) { }
			        }
			    }
			    try
			    {
					// Volume is applied before every start, so a changed volumeIndex takes effect
					// on the next play.
					VolumeControl volumeControl = ( VolumeControl ) currentPlayer.getControl( "VolumeControl" );
				    volumeControl.setLevel( volumeLevels[ volumeIndex ] );
				    currentPlayer.start();
				}
				catch ( Exception e ) { }
			}
		    playPending = false;
		}
		inUpdate = false;
	}

	/**
	 * Ignored while disabled, and a later call replaces an earlier pending one. delay is in
	 * milliseconds: delay 500 starts the track at the first updateMusic call at least 500 ms
	 * later.
	 */
	public static void scheduleTrack( byte track, boolean looping, int delay )
	{
		if ( enabled )
		{
			pendingTrack = track;
			pendingLooping = looping;
			scheduledTime = ( System.currentTimeMillis() + delay );
			playPending = true;
		}
	}

	public static void stopMusic()
	{
		if ( currentTrack == -1 )
		{
			return;
		}
		playPending = false;
		currentLooping = false;
		pendingLooping = false;
		// Only a player not in the REALIZED state, such as a STARTED one, is closed. The finally
		// drops flagged players even if close throws, so they are recreated on their next play.
		if ( ( ( currentTrack != -1 ) && ( players[ currentTrack ] != null ) )
			 && ( players[ currentTrack ].getState() != Player.REALIZED ) )
		{
			try
			{
				players[ currentTrack ].close();
			}
			finally
			{
				if ( ( ( trackFlags[ currentTrack ] & 1 ) != 0 ) )
				{
					players[ currentTrack ] = null;
				}
			}
		}
		// Ends the schedule, so updateMusic stops re-checking.
		scheduledTime = Long.MAX_VALUE;
	}

}
