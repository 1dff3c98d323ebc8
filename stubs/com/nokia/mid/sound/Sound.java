package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API: the speaker is the device's, so tunes are not sounded.
 */
public class Sound
{
	public Sound (byte[] data, int type)
	{
	}

	public void setGain (int gain)
	{
	}

	public void play (int loop)
	{
	}

	public void stop()
	{
	}
}
