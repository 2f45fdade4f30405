/*
 * Starts the game once through headless MicroEmulator, then lets tests drive their own canvases.
 * start() boots the emulator and records when the title first appears. title() builds a new
 * canvas, and frame() advances it by painting it off screen. The key helpers press keys and add
 * frames on top. Canvases made by tests are never shown, but they share the emulator's record
 * store and the static highScores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, once per test JVM: MicroEmulator without a window, an
 * in-memory record store, and Midlet by class. Then drives canvases frame by frame.
 */
public class Phone {
	/**
	 * The soft keys are -6 and -7 because of FullCanvas's full-screen mode; the arrow keys and
	 * SELECT use the emulator's negative key codes.
	 */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
	static Midlet midlet;
	static GameCanvas shown;
	static long startedAt, titleAt;

	/** The running Midlet, once its shown canvas has reached the title menu. */
	static synchronized Midlet start() throws Exception {
		if (midlet == null) {
			startedAt = System.currentTimeMillis();
			// The RMS is kept in memory, and the game is loaded by the system class loader, so
			// tests can reach package fields.
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
			// Polls every 50 ms for up to 10 s.
			for (int i = 0; i < 200 && titleAt == 0; i++) {
				Thread.sleep(50);
				if (MIDletBridge.getCurrentMIDlet() instanceof Midlet) {
					midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
					shown = (GameCanvas) Display.getDisplay(midlet).getCurrent();
					if (shown != null && shown.screenState == GameCanvas.SCREEN_TITLE && shown.subState == 3)
						titleAt = System.currentTimeMillis();
				}
			}
			if (titleAt == 0)
				throw new AssertionError("the game did not reach its title menu");
		}
		return midlet;
	}

	/** A new canvas of the running Midlet, driven through its intro to the title menu. */
	static GameCanvas title() throws Exception {
		GameCanvas c = new GameCanvas(start());
		for (int i = 0; i < 40 && !(c.screenState == GameCanvas.SCREEN_TITLE && c.subState == 3); i++)
			frame(c);
		return c;
	}

	static Image screen;

	/**
	 * One paint call is one game frame; every state change the tests see comes from here. The
	 * off-screen 176 by 208 image is created once and reused.
	 */
	static void frame(GameCanvas c) {
		if (screen == null)
			screen = Image.createImage(176, 208);
		Graphics g = screen.getGraphics();
		g.setClip(0, 0, 176, 208);
		c.paint(g);
	}

	static void frames(GameCanvas c, int n) {
		for (int i = 0; i < n; i++)
			frame(c);
	}

	/** One key press lasting one frame. */
	static void press(GameCanvas c, int key) {
		c.keyPressed(key);
		frame(c);
		// The key is released after the frame, so it is held for exactly one frame.
		c.keyReleased(key);
	}

	static void press(GameCanvas c, int key, int times) {
		for (int i = 0; i < times; i++)
			press(c, key);
	}

	/** Confirms the current screen and takes the frames that open the next one. */
	static void confirm(GameCanvas c) {
		press(c, SELECT);
		frames(c, 2);
	}

	/** From the title menu, picks an entry and opens it. */
	static void open(GameCanvas c, int entry) {
		press(c, DOWN, entry);
		confirm(c);
	}

	/** Confirms page after page while the canvas stays on subState page. */
	static void pages(GameCanvas c, int page) {
		// The cap of 20 stops the loop if a page never advances.
		for (int i = 0; i < 20 && c.subState == page; i++)
			press(c, SELECT);
	}

	/** From the title to play: story mode through its pages, or versus with the first picks. */
	static GameCanvas battle(boolean versus) throws Exception {
		GameCanvas c = title();
		open(c, 0);
		if (versus) {
			press(c, DOWN);
			// Three confirmations pick the left fighter, the right fighter and the stage.
			for (int i = 0; i < 3; i++)
				confirm(c);
		}
		confirm(c);
		pages(c, 6);
		return c;
	}

	/** Record n of the store "rms", as the int the game writes. */
	static int record(int n) throws Exception {
		RecordStore store = RecordStore.openRecordStore("rms", true);
		try {
			// Record ids start at 1, and each record holds a single int.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(n))).readInt();
		} finally {
			store.closeRecordStore();
		}
	}

	static int records() throws Exception {
		RecordStore store = RecordStore.openRecordStore("rms", true);
		try {
			return store.getNumRecords();
		} finally {
			store.closeRecordStore();
		}
	}

	/** Empties the store, as on a phone where the game has never saved. */
	static void newStore() throws Exception {
		start();
		try {
			// Deleting a store that does not exist throws, and that is ignored.
			RecordStore.deleteRecordStore("rms");
		} catch (Exception e) {
		}
		// The scores are static, so they outlive every canvas and must be cleared by hand.
		GameCanvas.highScores = new int[5];
	}
}
