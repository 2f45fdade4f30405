/*
 * Checks that menu cursors wrap round and that the fighter and stage choices stay within the
 * number of unlocked stages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Menu cursors and the bounds of the fighter and stage choices. */
public class MenuRulesTest extends Phone {
	@Test
	public void titleAndPauseCursorsWrapBothWays() throws Exception {
		GameCanvas c = title();
		press(c, UP);
		assertEquals(4, c.cursorIndex);
		press(c, DOWN);
		assertEquals(0, c.cursorIndex);
		c = battle(true);
		press(c, SOFT_LEFT);
		press(c, UP);
		// The pause menu has three entries, so UP wraps round to 2.
		assertEquals(2, c.cursorIndex);
		press(c, DOWN);
		assertEquals(0, c.cursorIndex);
	}

	@Test
	public void fighterChoicesStayWithinUnlockedStagesAndStageChoiceBelowThem() throws Exception {
		GameCanvas c = title();
		// With 3 stages unlocked, fighters 0 to 3 can be picked but only stages 0 to 2.
		c.stageCount = 3;
		open(c, 0);
		press(c, DOWN);
		confirm(c);
		press(c, RIGHT, 5);
		assertEquals(3, c.selectedSkill);
		press(c, LEFT, 5);
		assertEquals(0, c.selectedSkill);
		confirm(c);
		press(c, RIGHT, 5);
		assertEquals(3, c.selectedSkill2);
		confirm(c);
		press(c, RIGHT, 5);
		assertEquals(2, c.stageIndex);
		press(c, LEFT, 5);
		assertEquals(0, c.stageIndex);
		// Each right soft key steps back one screen: stage, right fighter, left fighter, then the
		// mode menu.
		press(c, SOFT_RIGHT);
		assertEquals(GameCanvas.SCREEN_RIGHT_FIGHTER, c.screenState);
		frame(c);
		press(c, SOFT_RIGHT);
		assertEquals(GameCanvas.SCREEN_LEFT_FIGHTER, c.screenState);
		frame(c);
		press(c, SOFT_RIGHT);
		assertEquals(GameCanvas.SCREEN_MODE_MENU, c.screenState);
	}
}
