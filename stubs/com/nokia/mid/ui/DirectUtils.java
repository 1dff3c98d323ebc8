package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API, done with plain MIDP 2 images and graphics.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics (Graphics g)
	{
		return new DirectGraphics (g);
	}

	/**
	 * A mutable image of the given size filled with the colour; MIDP's mutable images are opaque,
	 * so the alpha byte is dropped.
	 */
	public static Image createImage (int width, int height, int argb)
	{
		Image image = Image.createImage (width, height);
		Graphics g = image.getGraphics();
		g.setColor (argb & 0xFFFFFF);
		g.fillRect (0, 0, width, height);
		return image;
	}
}
