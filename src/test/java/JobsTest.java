/*
 * Plays each menu, option and battle path the way a player would, using the key presses and frames
 * of Phone. Every test starts from a new title canvas. Tests that read or write saved records
 * first call newStore, because all canvases share the record store and the static highScores.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** One short test for each job the game offers, as the phone runs it. */
public class JobsTest extends Phone {
	@Test
	public void titleMenuOpensPlayRankingHelpAndOptions() throws Exception {
		// Title entries 0 to 3 open these screens in order. subState 3 means the screen is ready
		// for input, which is the same state Phone waits for.
		int[] screens = {GameCanvas.SCREEN_MODE_MENU, GameCanvas.SCREEN_RANKING, GameCanvas.SCREEN_HELP, GameCanvas.SCREEN_OPTIONS};
		for (int entry = 0; entry < 4; entry++) {
			GameCanvas c = title();
			open(c, entry);
			assertEquals(screens[entry], c.screenState);
			assertEquals(3, c.subState);
		}
		GameCanvas c = title();
		press(c, DOWN, 2);
		// The left soft key confirms the same way SELECT does.
		press(c, SOFT_LEFT);
		frame(c);
		assertEquals(GameCanvas.SCREEN_HELP, c.screenState);
	}

	@Test
	public void helpPagesStayWithinFivePagesAndGoBack() throws Exception {
		GameCanvas c = title();
		open(c, 2);
		press(c, DOWN, 6);
		// Six presses stop at page 4, because the help has pages 0 to 4.
		assertEquals(4, c.helpPage);
		press(c, UP);
		assertEquals(3, c.helpPage);
		press(c, SOFT_RIGHT);
		assertEquals(GameCanvas.SCREEN_TITLE, c.screenState);
	}

	@Test
	public void optionsSaveMusicOffAcrossARestart() throws Exception {
		newStore();
		GameCanvas c = title();
		open(c, 3);
		press(c, LEFT);
		// LEFT sets soundOn to 1, which means the music is off.
		assertEquals(1, c.soundOn);
		press(c, SOFT_RIGHT);
		assertEquals(GameCanvas.SCREEN_TITLE, c.screenState);
		assertEquals(1, record(6));
		GameCanvas restarted = title();
		assertEquals(1, restarted.soundOn);
		restarted.playMusicLoop("/bg.mid");
		// With soundOn at 1, playMusicLoop creates no player.
		assertNull(restarted.player);
	}

	@Test
	public void rankingShowsTheStoredScores() throws Exception {
		newStore();
		GameCanvas c = title();
		GameCanvas.highScores = new int[] {900, 700, 500, 300, 100};
		c.saveScores();
		// Clearing the scores in memory proves that opening the ranking reloads them from the
		// store.
		GameCanvas.highScores = new int[5];
		open(c, 1);
		assertArrayEquals(new int[] {900, 700, 500, 300, 100}, GameCanvas.highScores);
		press(c, SOFT_RIGHT);
		frame(c);
		assertEquals(GameCanvas.SCREEN_TITLE, c.screenState);
	}

	@Test
	public void modeMenuTogglesAndResetsTheRunScores() throws Exception {
		GameCanvas c = title();
		open(c, 0);
		press(c, UP);
		// UP from the first mode wraps round to mode 1.
		assertEquals(1, c.gameMode);
		press(c, SOFT_RIGHT);
		assertEquals(GameCanvas.SCREEN_TITLE, c.screenState);
		for (int mode = 0; mode < 2; mode++) {
			c = title();
			open(c, 0);
			press(c, DOWN, mode);
			c.stageScores = new int[] {99, 99};
			c.lastScore = 99;
			press(c, SELECT);
			frame(c);
			// Mode 1 goes to fighter selection and mode 0 goes straight into a battle; both clear
			// the run scores.
			assertEquals(mode == 1 ? GameCanvas.SCREEN_LEFT_FIGHTER : GameCanvas.SCREEN_BATTLE, c.screenState);
			assertArrayEquals(new int[] {0, 0}, c.stageScores);
			assertEquals(0, c.lastScore);
		}
	}

	@Test
	public void storyWinsUnlockAndGoOnThenADefeatRanksTheScore() throws Exception {
		newStore();
		GameCanvas c = battle(false);
		assertEquals(3, c.subState);
		assertEquals(1, c.unitStats[1][0]);
		frames(c, 5);
		c.unitStats[1][10] = 0;
		frame(c);
		assertEquals(7, c.subState);
		// A story win adds the remaining health times 10, plus 500.
		int score = c.unitStats[0][10] * 10 + 500;
		assertEquals(score, c.stageScores[0]);
		assertEquals(2, c.stageCount);
		assertEquals(2, record(7));
		pages(c, 7);
		frames(c, 2);
		// After the result pages, two frames load stage 1 and show its story pages at subState 6.
		assertEquals(1, c.stageIndex);
		assertEquals(6, c.subState);
		pages(c, 6);
		// Stage 1 is fought against character 2.
		assertEquals(2, c.unitStats[1][0]);
		c.unitStats[0][10] = 0;
		frame(c);
		assertEquals(9, c.subState);
		press(c, SELECT);
		frame(c);
		assertEquals(GameCanvas.SCREEN_RANKING, c.screenState);
		// A defeat at subState 9 leads to the ranking, where the score is entered as rank 1.
		assertEquals(1, c.newRecordRank);
		assertEquals(score, GameCanvas.highScores[0]);
		assertEquals(score, record(1));
	}

	@Test
	public void versusPicksFightersAndStageThenReplaysOrQuits() throws Exception {
		newStore();
		GameCanvas c = title();
		open(c, 0);
		press(c, DOWN);
		confirm(c);
		press(c, RIGHT);
		assertEquals(1, c.selectedSkill);
		confirm(c);
		press(c, LEFT);
		assertEquals(0, c.selectedSkill2);
		confirm(c);
		confirm(c);
		assertEquals(GameCanvas.SCREEN_BATTLE, c.screenState);
		assertEquals(3, c.subState);
		assertEquals(1, c.unitStats[0][0]);
		assertEquals(0, c.unitStats[1][0]);
		c.keyPressed(DOWN);
		// DOWN moves the left fighter and the key '6' moves the right one, both in the same frame;
		// the right side goes from 142 to 147.
		c.keyPressed('6');
		frame(c);
		assertEquals(35, c.unitStats[0][2]);
		assertEquals(147, c.unitStats[1][2]);
		c.keyReleased(DOWN);
		c.keyReleased('6');
		c.unitStats[1][10] = 0;
		frame(c);
		assertEquals(8, c.subState);
		press(c, SELECT);
		frame(c);
		assertEquals(3, c.subState);
		// A replay restores the right fighter's health to the maximum for character 0.
		assertEquals(GameCanvas.maxHealth[0], c.unitStats[1][10]);
		c.unitStats[0][10] = 0;
		frame(c);
		// The second entry of the end menu quits to the title.
		press(c, DOWN);
		press(c, SELECT);
		assertEquals(GameCanvas.SCREEN_TITLE, c.screenState);
	}

	@Test
	public void battleSpawnsFromTheMapChargesAndAnOnTargetShotHits() throws Exception {
		newStore();
		GameCanvas c = battle(true);
		assertEquals(Player.STARTED, c.player.getState());
		frames(c, 60);
		// The map advances one column every 6 frames.
		assertEquals(10, c.scrollColumn);
		assertEquals(GameCanvas.WIDTH_SCREEN, c.enemies[0][0][1]);
		assertEquals(GameCanvas.FIELD_BOTTOM, c.enemies[1][0][2]);
		assertEquals(30, c.unitStats[0][11]);
		c.scrollDone = 1;
		c.unitStats[0][11] = 200;
		press(c, LEFT);
		assertTrue(c.playerShaking);
		// The press already painted one frame, so after these four the shot lands at frame 5,
		// inside the first window.
		frames(c, 4);
		press(c, LEFT);
		assertTrue(c.playerBubbleShown);
		int health = c.unitStats[1][10], score = c.stageScores[0], other = c.stageScores[1];
		frames(c, 30);
		assertEquals("the attacker's damage", health - c.unitStats[0][12], c.unitStats[1][10]);
		assertEquals("the attacker scores", score + 100, c.stageScores[0]);
		// Only the attacker's score rises, by 100.
		assertEquals(other, c.stageScores[1]);
	}

	@Test
	public void pauseMenuResumesRestartsAndQuits() throws Exception {
		newStore();
		GameCanvas c = battle(true);
		press(c, SOFT_LEFT);
		assertEquals(4, c.subState);
		// Pausing moves the music player back to PREFETCHED, and resuming starts it again.
		assertEquals(Player.PREFETCHED, c.player.getState());
		press(c, SELECT);
		assertEquals(3, c.subState);
		assertEquals(Player.STARTED, c.player.getState());
		// Hiding the canvas pauses the battle as well.
		c.hideNotify();
		assertEquals(4, c.subState);
		c.lastScore = 300;
		c.stageScores[0] = 999;
		press(c, DOWN);
		press(c, SELECT);
		// A restart sets the stage score back to lastScore.
		assertEquals(300, c.stageScores[0]);
		frame(c);
		assertEquals(3, c.subState);
		press(c, SOFT_LEFT);
		// UP from the first entry wraps round to the third, which is quit.
		press(c, UP);
		press(c, SELECT);
		assertEquals(GameCanvas.SCREEN_TITLE, c.screenState);
	}
}
