/*
 * Plays MIDI tracks from trackPaths, one player slot per track, each starting after a delay.
 * schedule records the next track, whether it loops, and a start time in milliseconds. Once that
 * time has passed, update switches to that track, creates and realizes its player if needed, sets
 * the volume and starts it. A looping track is restarted by later update calls whenever its player
 * is no longer STARTED. stop closes the player and pushes startTime to Long.MAX_VALUE so update
 * stops acting.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicManager
{
	/**
	 * Levels passed to VolumeControl.setLevel on its 0 to 100 scale, picked by volumeIndex.
	 */
	public final static int[] volumes = {0, 30, 60, 90};
	
	public final static String[] trackPaths = {"/Intro.mid", "/Win.mid", "/Fail.mid", "/Beat.mid", "/Throw.mid", "/Coin.mid", "/Magic.mid", "/Gate.mid", "/SOR.mid", "/LimboBar.mid"};
	
	/**
	 * Bit 0 set means the player is created on demand and dropped after use; a cleared bit means
	 * it is created once in createPlayers and kept.
	 */
	public final static int[] trackFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	
	public static boolean	enabled			= false;
	/**
	 * volumes.length - 3 is index 1, so playback starts at level 30.
	 */
	public static int		volumeIndex		= volumes.length - 3;

	public static boolean	nextLoop;
	/**
	 * -1 means no track; otherwise it indexes players, trackPaths and trackFlags.
	 */
	public static byte		currentTrack			= -1;
	public static boolean	currentLoop;
	public static byte		nextTrack			= -1;

	/**
	 * Long.MAX_VALUE means nothing is due, since update acts only once the clock reaches this
	 * value.
	 */
	public static long		startTime			= Long.MAX_VALUE;
	public static boolean	pending;
	public static final int	trackCount					= trackPaths.length;

	public static Player[]	players				= new Player[trackCount];
	public static boolean	busy				= false;

//--------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static void createPlayers()
	{
		for (int i = 0; i < trackCount; i++)
		{
			if ((trackFlags[i] & 1) == 0)
			{
				try
				{
					// Errors are swallowed; update later creates or realizes any slot left null or
					// unrealized.
					players[i] = Manager.createPlayer(Amped.instance.getClass().getResourceAsStream(trackPaths[i]), "audio/midi");

					players[i].realize();
				}
				catch (Exception e) {}
			}
			else
			{
				players[i]	= null;
				startTime			= Long.MAX_VALUE;
			}
		}
		
		pending = false;
		busy = false;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void update()
	{
		// While paused nothing is checked, so a due track waits.
		if (GameLoop.paused) return;
		
		busy = true;

		final long now = System.currentTimeMillis();

		if (now >= startTime)
		{
			if (enabled && (pending || currentLoop))
			{
				if (currentTrack != -1 && players[currentTrack] != null)
				{
					players[currentTrack].getState();
				}

				// A STARTED player is left alone, yet pending is still cleared below, so a request
				// due while a track plays is dropped; schedule takes effect only when nothing is
				// playing, as after stop.
				if (currentTrack == -1 || players[currentTrack] == null || players[currentTrack].getState() != Player.STARTED)
				{
					if (pending)
					{
						// Only on-demand players are closed and released; kept players stay for
						// reuse.
						if (currentTrack != -1 && (trackFlags[currentTrack] & 1) != 0)
						{
							try
							{
								players[currentTrack].close();
							}
							catch (final Exception e) {}

							if ((trackFlags[currentTrack] & 1) != 0) players[currentTrack] = null;
						}

						currentTrack		= nextTrack;
						currentLoop	= nextLoop;
					}

					// Without a pending request this is the looping track, restarted with its
					// existing player.
					Player player = players[currentTrack];
					
					if (players[currentTrack] == null)
					{
						try
						{
							InputStream stream = Amped.instance.getClass().getResourceAsStream(trackPaths[currentTrack]);
							
							player = players[currentTrack] = Manager.createPlayer(stream, "audio/midi");
							
						} catch (Exception e) {}
					}
					
					// If realize fails, the player is rebuilt from the resource once and realized
					// again.
					if (player != null && player.getState() != Player.REALIZED)
					{
						try
						{
							player.realize();
						}
						catch (final Exception e)
						{
							try
							{
								player = players[currentTrack] = Manager.createPlayer(Amped.instance.getClass().getResourceAsStream(trackPaths[currentTrack]), "audio/midi");

								player.realize();
							}
							catch (final Exception e2) {}
						}
					}

					try
					{
						// Volume is set before every start, so a new volumeIndex applies at the
						// next start; a null player throws into the catch and nothing plays.
						final VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");

						volumeControl.setLevel(volumes[volumeIndex]);

						player.start();
					}
					catch (Exception e) {}
				}
			}

			pending = false;
		}

		busy = false;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void schedule(final byte track, final boolean loop, final int time)
	{
		// Requests made while disabled are ignored; time 500 starts the track at the first update
		// 500 ms or more later.
		if (enabled)
		{
			nextTrack			= track;
			nextLoop	= loop;
			startTime			= System.currentTimeMillis() + time;
			pending			= true;
		}
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void stop()
	{
		if (currentTrack == -1) return;
		
		pending = false;

		currentLoop	= false;
		nextLoop	= false;

		if (currentTrack != -1 && players[currentTrack] != null)
		{
			final int state = players[currentTrack].getState();

			// A REALIZED player stays open; in other states it is closed, and an on-demand slot is
			// cleared in finally even if close throws.
			if (state != Player.REALIZED)
			{
				try
				{
					players[currentTrack].close();
				}

				finally
				{
					if ((trackFlags[currentTrack] & 1) != 0) players[currentTrack] = null;
				}
			}
		}

		startTime = Long.MAX_VALUE;
	}
}
