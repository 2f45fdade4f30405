/*
 * Starts the real MIDlet inside the emulator and then exits it through the emulator's own key
 * path. Methods run in name order, so the start test always runs before the exit test destroys the
 * midlet that start() keeps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The game as the phone starts it, and its exit; keys go through the emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest extends Phone {
	@Test
	public void startShowsTheCanvasPassesTheIntroAndOpensTheTitle() throws Exception {
		start();
		assertSame(shown, Display.getDisplay(midlet).getCurrent());
		assertTrue(shown.gameThread.isAlive());
		// titleAt - startedAt is measured only on the first start() call in the JVM.
		assertTrue("the intro lasts about 3 s", titleAt - startedAt >= 3000);
		// The first start writes all seven records as zeros.
		assertEquals(7, records());
		for (int i = 1; i <= 7; i++)
			assertEquals(0, record(i));
		assertEquals(0, shown.soundOn);
		assertEquals(1, shown.stageCount);
	}

	@Test
	public void titleExitDestroysTheMidletAndReturnsToTheLauncher() throws Exception {
		start();
		DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		keys.keyPressed(UP);
		// UP wraps the title cursor to entry 4, which is exit. Keys arrive on the emulator's
		// thread, so the test polls for up to 2 s.
		for (int i = 0; i < 40 && shown.cursorIndex != 4; i++)
			Thread.sleep(50);
		keys.keyPressed(SELECT);
		for (int i = 0; i < 40 && shown.midlet != null; i++)
			Thread.sleep(50);
		assertNull(shown.midlet);
		assertNull(shown.gameThread);
		// Once the game is destroyed, the emulator returns to its launcher.
		assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
