/*
 * Reads game data from a bundled resource through DataInputStream. In that data, arrays and images
 * are stored as an int count or byte length followed by their contents. open looks up the resource
 * and wraps it. The read methods then consume the stream strictly in the order the resource was
 * written, so callers must request blocks in that order or pass over unwanted ones with
 * skipBlocks. loadStrings combines open, one string-array read and close.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader extends DataInputStream
{
	public boolean ready = false;

	private ResourceReader (InputStream stream)
	{
		super (stream);
	}

	/**
	 * Any exception during lookup is swallowed, and the method then returns null.
	 */
	public static ResourceReader open (String filename)
	{
		ResourceReader stream = null;
		try {
			InputStream file = filename.getClass().getResourceAsStream (filename);
			System.gc();
			stream = new ResourceReader (file);
		}
		catch (Exception e) {}
		return stream;
	}

	public byte[] readByteArray() throws IOException
	{
		byte[] data = null;
		int size = readInt();
		data = new byte [size];
		readFully (data);
		return data;
	}

	public short[] readShortArray() throws IOException {
		short[] data = null;
		int size = readInt();
		data = new short [size];
		for (int i=0; i<data.length; i++) data[i] = readShort();
		return data;
	}

	public void skipBlocks (int num) throws IOException {
		// Each block is an int length followed by that many bytes, the same shape readByteArray
		// reads.
		for (int i=num; i>0; i--) skipBytes (readInt());
	}

	public Image readImage() throws IOException
	{
		byte[] data = readByteArray();
		Image image = Image.createImage (data, 0, data.length);
		return image;
	}

	public Image[] readImages() throws IOException
	{
		int count = readInt();
		Image[] images = new Image[count];
		int size = readInt();
		byte[] data = new byte[size];
		readFully (data);

		// every image starts with the same shared header, followed by its own bytes
		while (--count >= 0)
		{
			// For example, with a 10-byte header and full of 50, the header fills the first 10
			// bytes and the remaining 40 come from the stream. Slots fill from the last index
			// down.
			int full = readInt();
			byte[] block = new byte[full];
			System.arraycopy (data, 0, block, 0, size);
			readFully (block, size, full - size);
			Image image = Image.createImage (block, 0, full);
			images[count] = image;
		}
		return images;
	}

	public String[] readStringArray() throws IOException
	{
		int count = readInt();
		String[] list = new String[count];
		for (int i=0; i<count; i++)
		{
			list[i] = readUTF();
		}
		return list;
	}

	public static String[] loadStrings (String filename) throws IOException
	{
		ResourceReader in = open (filename);
		String[] data = in.readStringArray();
		in.close();
		return data;
	}
}
