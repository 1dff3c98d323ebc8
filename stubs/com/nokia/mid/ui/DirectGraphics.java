package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API: draws images turned counter-clockwise through MIDP 2's
 * Graphics.drawRegion.
 */
public class DirectGraphics
{
	private Graphics graphics;

	DirectGraphics (Graphics g)
	{
		graphics = g;
	}

	/**
	 * degrees is 0, 90, 180 or 270, counter-clockwise; MIDP's transforms turn clockwise, so 90 is
	 * TRANS_ROT270 and 270 is TRANS_ROT90.
	 */
	public void drawImage (Image image, int x, int y, int anchor, int degrees)
	{
		int transform = Sprite.TRANS_NONE;
		if (degrees == 90) transform = Sprite.TRANS_ROT270;
		else if (degrees == 180) transform = Sprite.TRANS_ROT180;
		else if (degrees == 270) transform = Sprite.TRANS_ROT90;
		graphics.drawRegion (image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
