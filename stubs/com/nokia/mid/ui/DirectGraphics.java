// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	/**
	 * Draws img like Graphics.drawImage; manipulation bit 0x2000 mirrors it left-right.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
