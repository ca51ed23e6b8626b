// Stand-in for the handset's com.samsung.util.AudioClip device API (not available off the device):
// it plays the named resource through the MIDP media API so that SamsungSoundClip can run here.
package com.samsung.util;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AudioClip
{
	private Player player;

	public AudioClip(int type, String resourceName) throws java.io.IOException
	{
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(resourceName),
					resourceName.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
			player.realize();
		}
		catch (javax.microedition.media.MediaException e)
		{
			throw new java.io.IOException(e.getMessage());
		}
	}

	public void play(int loop, int volume)
	{
		try
		{
			player.setLoopCount(loop == 0 ? 1 : loop);
			player.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void stop()
	{
		try
		{
			player.stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
