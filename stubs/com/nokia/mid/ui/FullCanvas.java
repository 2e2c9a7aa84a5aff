package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's API (Nokia UI), which no registry serves: a Canvas in full-screen
 * mode, so the phone's soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas
{

	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
