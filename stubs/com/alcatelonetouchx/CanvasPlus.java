package com.alcatelonetouchx;

import javax.microedition.lcdui.Font;

/**
 * Stand-in for the phone maker's API (Alcatel), which no registry serves: getFont hands on to the
 * MIDP Font.
 */
public class CanvasPlus
{

	public static Font getFont(int face, int style, int size)
	{
		return Font.getFont(face, style, size);
	}
}
