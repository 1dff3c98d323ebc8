/*
 * Holds a static table of sounds decoded from letter strings and plays at most one of them at a
 * time. loadSounds must run before playSound, because playSound indexes that table by id. Starting
 * a sound first stops the current one, and a volume of 0 turns playback off.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public final class SoundPlayer
{
	private static Sound[] sounds = null;
	private static Sound current = null;

	public static boolean enabled = true;
	public static int volume = 1;

	static
	{
		DeviceControl.setLights (0, 100); // backlight at full brightness
	}

	public static void loadSounds (String[] sds)
	{
		int count = sds.length;
		sounds = new Sound [count];
		for (int i=0; i<count; i++)
			sounds[i] = decodeSound (sds[i]);
	}

	// each byte is stored as two letters 'A'..'P', high nibble first
	private static Sound decodeSound (String letters)
	{
		int j = 0;
		byte[] bytes = new byte [letters.length() / 2];
		for (int i=0; i<bytes.length; i++)
		{
			// Subtracting 65 maps 'A'..'P' to 0..15, so "BC" gives 1 and 2, and the byte becomes
			// 0x12 = 18.
			byte a = (byte) (letters.charAt (j++) - 65);
			byte b = (byte) (letters.charAt (j++) - 65);
			bytes[i] = (byte) ((a << 4) + b);
		}
		return new Sound (bytes, 1);
	}

	public static void playSound (int id, int repeat)
	{
		if (volume == 0) return;
		stopSound();
		current = sounds[id];
		// Errors from setting the gain or playing are ignored, and current stays set so that the
		// next stopSound still stops it.
		try {
			current.setGain (volume);
			current.play (repeat);
		}
		catch (Exception e) {}
	}

	public static void stopSound()
	{
		if (current != null) {
			current.stop();
			current = null;
		}
	}


	private static final int[] keyCodes =
			{ 48, 49, 50, 51,
			  52, 53, 54, 55,
			  56, 57, -1, -2,
			  -3, -4, -6, -7 };
	private static final int[][] keyMap =
			{ {  0 },
			  {  1 },
			  {  2, 10 },
			  {  3 },
			  {  4, 12 },
			  {  5, 14 },
			  {  6, 13 },
			  {  7 },
			  {  8, 11 },
			  {  9 },
			  { 10 },
			  { 11 },
			  { 12 },
			  { 13 },
			  { 15 },
			  { 16 } };
	
	private static int[] pending = new int[17];
	private static int head = 0;
	private static int tail = 0;
	private static int[] queue = new int[20];
	
}
