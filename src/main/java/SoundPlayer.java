/*
 * Routes sound loading, playing, stopping and resuming either to SamsungSoundClip or to MIDP
 * Players, chosen by flag 0x2000000 in PlatformConfig.flags. Loaded sounds live in
 * GameScreen.audioClips. playSound records music tracks in currentTrack and clears pendingTrack.
 * resumeSound copies currentTrack back into pendingTrack.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{

	public static final Object loadPlayer( String fileName, String type )
	{
		// flag 0x2000000: the device uses the Samsung AudioClip API
		if( (PlatformConfig.flags & 0x2000000) != 0 )
			return new SamsungSoundClip().loadClip( fileName );
		else
		{
			Object sound = null;
			InputStream is = "".getClass().getResourceAsStream( fileName );
			Player p = null;
			
			try
			{
				p = Manager.createPlayer( is, type );
				// Realizing and prefetching at load means start does less work later. On any
				// failure the Player is still returned, whether null or only partly prepared.
				p.realize();
				p.prefetch();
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
	}

	public final static void playSound(int soundIndex, int loopCount)
	{
		// Indexes at or past trackCount are allowed only on devices with the extra sounds.
		if( soundIndex >= GameScreen.trackCount && !PlatformConfig.isPlatformZero())
			return;
		
		// flag 8: only sounds 0 and 1 are played
		if( ( PlatformConfig.flags & 8) != 0 && soundIndex != 0 && soundIndex != 1 )
			return;
		
		if( (PlatformConfig.flags & 0x2000000) != 0 )
		{
			SamsungSoundClip.playClip( soundIndex );
			return;
		}

		if (soundIndex == -1 || !GameScreen.soundEnabled)
			return;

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
			// On platform 12 every index plays the first slot, though currentTrack still records
			// the requested index.
			if( PlatformConfig.platformId == 12 )
				sound = GameScreen.audioClips[0];
			((Player)sound).setLoopCount(loopCount);
			((Player)sound).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		GameScreen.pendingTrack = -1;
	}

	public final static void stopSounds()
	{
		if( ( PlatformConfig.flags & 0x2000000) != 0 )
			SamsungSoundClip.stopClips();
		else
		{
			try
			{
				if(GameScreen.audioClips == null)
					return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}

			// The count is fixed at 17 on platform zero and 10 elsewhere, not taken from
			// trackCount. With flag 8, only slots 0 and 1 are stopped.
			for( int i = 0, l = (PlatformConfig.isPlatformZero())? 17: 10; i < l; ++i )
				if((PlatformConfig.flags & 8) == 0 || i == 0 || i == 1)
				{
					try
					{
						((Player)GameScreen.audioClips[i]).stop();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
		}
	}

	public static void resumeSound() {
		// With flag 8, tracks other than 0 and 1 are never queued, which matches the filter in
		// playSound.
		if((PlatformConfig.flags & 8) != 0 && GameScreen.currentTrack != 0 && GameScreen.currentTrack != 1) return;

		if( (PlatformConfig.flags & 0x2000000) != 0  )
			SamsungSoundClip.resumeClip();
		else
		{
			// Resuming only queues the sound in pendingTrack; playSound clears it once a sound
			// starts.
			if( GameScreen.currentTrack >= 0 && GameScreen.audioClips != null && GameScreen.audioClips[ GameScreen.currentTrack ] != null && GameScreen.soundEnabled)
				GameScreen.pendingTrack = GameScreen.currentTrack;
		}
	}
}
