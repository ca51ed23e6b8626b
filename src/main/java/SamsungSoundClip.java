/*
 * Plays sounds through the Samsung AudioClip API. loadClip builds one clip per resource. playClip
 * plays a slot of GameScreen.audioClips and records music tracks. stopClips stops every loaded
 * clip, and resumeClip queues the last track in GameScreen.pendingTrack.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

public final class SamsungSoundClip 
{
	public final Object loadClip(String resourceName)
	{
		Object sound = null;
		InputStream is = this.getClass().getResourceAsStream( resourceName );
		AudioClip p = null;
		
		try
		{
			// The clip is built from the name, not the stream. If the resource is missing, is
			// stays null and close throws, but the catch still returns the clip.
			p = new AudioClip(1, resourceName);
			sound = p;
			is.close();
		}
		catch ( Exception e)
		{
			sound = p;
			e.printStackTrace();
		}
		return sound;
	}

	
	public static final void playClip(int soundIndex)
	{		
		if (soundIndex == -1 || !GameScreen.soundEnabled)
			return;

		// Indexes 0 to 3 and 7 are kept in currentTrack for resuming; other indexes leave it
		// unchanged.
		switch( soundIndex )
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
			GameScreen.currentTrack = soundIndex;
		}

		Object sound = GameScreen.audioClips[soundIndex];

		try
		{
			((AudioClip)sound).play(-1, 5 );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		GameScreen.pendingTrack = -1;
	}

	public static final void stopClips()
	{
		try 
		{
			if( GameScreen.audioClips == null )
				return;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return;
		}

		// Unlike the Player path, this stops every loaded clip up to trackCount and skips empty
		// slots.
		for( int i = 0; i < GameScreen.trackCount; ++i )
		{
			if( GameScreen.audioClips[ i ] != null )
				((AudioClip)GameScreen.audioClips[ i ]).stop();
		}
	}

	public static void resumeClip() {
		if( GameScreen.currentTrack >= 0 && GameScreen.audioClips != null && GameScreen.soundEnabled )
			GameScreen.pendingTrack = GameScreen.currentTrack;
	}
}
