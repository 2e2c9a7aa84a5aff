package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone maker's API (Nokia UI), which no registry serves: only the one member
 * called, whose result the caller drops.
 */
public class DirectUtils
{

	public static Graphics getDirectGraphics(Graphics g)
	{
		return g;
	}
}
