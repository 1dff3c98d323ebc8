package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: the backlight is the device's, so this does nothing.
 */
public class DeviceControl
{
	public static void setLights (int num, int level)
	{
	}
}
