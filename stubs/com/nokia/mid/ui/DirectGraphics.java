// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * This stub holds only the horizontal flip and one drawImage. Nokia's DirectGraphics also declares
 * vertical flip, rotations, and pixel and polygon drawing.
 */
public interface DirectGraphics {
	/**
	 * Manipulation bit that mirrors an image left-right.
	 */
	int FLIP_HORIZONTAL = 0x2000;

	/**
	 * Draws img like Graphics.drawImage; manipulation FLIP_HORIZONTAL mirrors it left-right.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
