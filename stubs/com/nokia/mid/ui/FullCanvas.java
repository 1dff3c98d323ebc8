package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API: a Canvas that takes the whole screen, through MIDP 2's
 * full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas ()
	{
		setFullScreenMode (true);
	}
}
