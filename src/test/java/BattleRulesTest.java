/*
 * Checks the battle rules on a canvas that Phone.battle has brought into play. Most tests set
 * fields directly and call a single update method, so the result does not depend on frame timing:
 * unitStats[side][10] is health, [11] is energy and [0] is the character. The aim and map tests
 * drive whole frames instead. Each test builds a fresh canvas, and the story test first empties
 * the record store because it reads records 7 and 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules a battle rests on: result, score, enemies, energy, aim, map and computer. */
public class BattleRulesTest extends Phone {
	@Test
	public void aKnockOutOrReachingTheEndFirstWinsAndATieLoses() throws Exception {
		GameCanvas c = battle(true);
		// left health, right health, left column, right column, result
		int[][] cases = {{50, 0, 0, 0, 2}, {50, 80, 100, 50, 2}, {50, 80, 50, 100, 1}, {50, 80, 100, 100, 1},
				{0, 0, 0, 0, 1}, {50, 80, 50, 50, 0}};
		for (int[] k : cases) {
			// The kind is cleared for every case, so a result from the previous row cannot carry
			// over into this one.
			c.resultKind = 0;
			c.unitStats[0][10] = k[0];
			c.unitStats[1][10] = k[1];
			// Here scrollColumn stands for the left side's progress and scrollRow for the right
			// side's.
			c.scrollColumn = k[2];
			c.scrollRow = k[3];
			c.updateBattleResult();
			assertEquals(k[4], c.resultKind);
		}
	}

	@Test
	public void aStoryWinAddsTheScoreAndUnlocksUpToFiveStagesAndTheLastStageEndsTheRun() throws Exception {
		newStore();
		GameCanvas c = battle(false);
		c.stageScores[0] = 1000;
		c.unitStats[0][10] = 60;
		c.unitStats[1][10] = 0;
		c.updateBattleResult();
		// A knock-out win with 60 health turns 1000 into 2100, that is 1000 + 60 * 10 + 500, the
		// same formula JobsTest uses.
		assertEquals(2100, c.stageScores[0]);
		assertEquals(2100, c.lastScore);
		// Record 7 holds the unlocked stage count, which goes from 1 to 2.
		assertEquals(2, record(7));
		c.unitStats[1][10] = 50;
		c.scrollColumn = c.mapWidth;
		// Starting at 4, the first win unlocks the fifth stage and the second win stays capped at
		// 5.
		c.stageCount = 4;
		for (int win = 0; win < 2; win++) {
			c.resultKind = 0;
			c.updateBattleResult();
			assertEquals(5, record(7));
		}
		// The two end-of-map wins together raise the score from 2100 to 3300.
		assertEquals(3300, c.stageScores[0]);
		c.stageIndex = 4;
		// Index 4 is the fifth and last stage. From subState 5 a single updateBattle goes to the
		// ranking, and the 3300 run score becomes record 1.
		c.subState = 5;
		c.updateBattle();
		assertEquals(GameCanvas.SCREEN_RANKING, c.screenState);
		assertEquals(3300, record(1));
	}

	@Test
	public void eachEnemyKindDoesItsOwnThingOnAHit() throws Exception {
		GameCanvas c = battle(true);
		// health, energy and score change for kinds 0..6, from health 90, energy 180, score 0
		int[][] effects = {{-5, 0, 0}, {0, 20, 50}, {10, 0, 50}, {-5, 0, 0}, {-5, 0, 0}, {-10, 0, 0}, {-5, 0, 0}};
		for (int kind = 0; kind < 7; kind++) {
			c.unitStats[0][10] = 90;
			c.unitStats[0][11] = 180;
			c.stageScores[0] = 0;
			// Subtracting the kind's offsets from enemyTable places the enemy's box at (21, 35),
			// where it overlaps the left fighter.
			int x = 21 - c.enemyTable[kind][4], y = 35 - c.enemyTable[kind][5];
			c.enemies[0][0] = new int[] {1, x, y, 22, kind, 0, 100, 7, 0, 3};
			c.updateEnemies(0);
			assertEquals(90 + effects[kind][0], c.unitStats[0][10]);
			assertEquals(180 + effects[kind][1], c.unitStats[0][11]);
			assertEquals(effects[kind][2], c.stageScores[0]);
			assertEquals(0, c.enemies[0][0][0]);
		}
		c.enemies[0][0] = new int[] {1, 43 - c.enemyTable[3][4], 35 - c.enemyTable[3][5], 22, 3, 0, 100, 7, 0, 3};
		c.updateEnemies(0);
		// The 85 is the health left by kind 6 in the last pass of the loop; the touching enemy
		// takes nothing more.
		assertEquals("touching boxes do not hit", 85, c.unitStats[0][10]);
		assertEquals(32, c.enemies[0][0][1]);
	}

	@Test
	public void energyChargesByCharacterAndBoostDrainsItSpeedsProgressAndSwitchesOff() throws Exception {
		GameCanvas c = battle(true);
		c.unitStats[0][0] = 5;
		c.unitStats[0][11] = 0;
		c.unitStats[1][11] = 198;
		for (int i = 0; i < 10; i++)
			c.updateCharge();
		// Character 5 charges slowly, gaining 6 over 10 calls, while the right side stops at the
		// 200 cap.
		assertEquals(6, c.unitStats[0][11]);
		assertEquals(200, c.unitStats[1][11]);
		press(c, RIGHT);
		// playerGuarding is the boost flag that RIGHT turns on.
		assertTrue(c.playerGuarding);
		int column = c.scrollColumn;
		c.scrollTickX = 0;
		c.unitStats[0][11] = 200;
		for (int i = 0; i < 5; i++) {
			c.updateCharge();
			c.updateMapScroll();
		}
		// Five boosted ticks advance the map one column and drain 10 energy, 2 per tick.
		assertEquals(column + 1, c.scrollColumn);
		assertEquals(190, c.unitStats[0][11]);
		c.unitStats[0][11] = 3;
		c.updateCharge();
		// bgSpeedX1 is 4 while the boost lasts; when energy hits 0 the boost switches off and the
		// speed falls back to 3.
		assertEquals(4, c.bgSpeedX1);
		c.updateCharge();
		assertFalse(c.playerGuarding);
		assertEquals(0, c.unitStats[0][11]);
		assertEquals(3, c.bgSpeedX1);
	}

	/** Starts an aim at full energy and fires it after the given frames; returns the aim's flag. */
	int fireAfter(GameCanvas c, int frames) {
		c.unitStats[0][11] = 200;
		press(c, LEFT);
		assertTrue(c.playerShaking);
		assertTrue("the aim spends all the energy", c.unitStats[0][11] < 10);
		frames(c, frames - 1);
		press(c, LEFT);
		assertTrue(c.playerBubbleShown);
		return c.playerBonusFlag;
	}

	@Test
	public void anAimIsOnTargetOnlyInsideItsWindowAndOnlyAnOnTargetShotHits() throws Exception {
		GameCanvas c = battle(true);
		// A finished map keeps its column still (see the map test), so scrolling does not disturb
		// the aim.
		c.scrollDone = 1;
		// Two windows are on target, 5 to 11 and 22 to 27; frames 4, 12 and 28 just miss them.
		int[] frames = {4, 5, 11, 12, 22, 27, 28};
		int[] flags = {0, 1, 1, 0, 1, 1, 0};
		for (int i = 0; i < frames.length; i++) {
			int health = c.unitStats[1][10];
			assertEquals(flags[i], fireAfter(c, frames[i]));
			frames(c, 36);
			// Only an on-target shot costs the right side the attacker's damage, unitStats[0][12].
			assertEquals(flags[i] == 1 ? health - c.unitStats[0][12] : health, c.unitStats[1][10]);
			assertEquals(0, c.bubbleState[1][0]);
		}
		c.unitStats[0][11] = 199;
		// 199 energy is one short of full, so the aim does not start.
		press(c, LEFT);
		assertFalse(c.playerShaking);
		c.unitStats[0][11] = 200;
		press(c, LEFT);
		frames(c, 31);
		assertFalse("an aim ends after 30 frames", c.playerShaking);
		assertFalse(c.playerBubbleShown);
	}

	@Test
	public void theMapFileSpawnsEachCellOnceAndAnUnknownCodeSpawnsNothing() throws Exception {
		GameCanvas c = battle(true);
		// This is the map file's size as loaded for the first stage.
		assertEquals(100, c.mapWidth);
		assertEquals(6, c.mapRows);
		assertEquals(1, c.mapData[0][0][10]);
		assertEquals(1, c.mapData[1][0][10]);
		frames(c, 65);
		// After 65 frames the cell's spawn flag at index 10 is cleared, so the cell cannot spawn
		// twice.
		assertEquals(0, c.mapData[0][0][10]);
		int spawned = 0;
		for (int i = 0; i < GameCanvas.ENEMY_MAX; i++)
			spawned += c.enemies[0][i][0];
		assertEquals(1, spawned);
		assertEquals(4, c.enemies[0][0][4]);
		c.clearEnemies(0);
		// Code 7 is not a known code, so no enemy is added.
		c.addEnemy(0, 7, 0, 0);
		assertEquals(0, c.enemies[0][0][0]);
		// Code 6 gives kind 0, and row 2 puts it at y 32.
		c.addEnemy(0, 6, 0, 2);
		assertEquals(0, c.enemies[0][0][4]);
		assertEquals(32, c.enemies[0][0][2]);
		c.scrollColumn = c.mapWidth;
		c.updateMapScroll();
		// Reaching mapWidth sets scrollDone, and after that 20 more updates leave the column where
		// it is.
		assertEquals(1, c.scrollDone);
		int column = c.scrollColumn;
		for (int i = 0; i < 20; i++)
			c.updateMapScroll();
		assertEquals(column, c.scrollColumn);
	}

	@Test
	public void theComputerDodgesObstaclesNotPickupsAndSpendsEnergyByCharacter() throws Exception {
		GameCanvas c = battle(false);
		c.scrollDone = 1;
		for (int pickup = 1; pickup <= 2; pickup++) {
			c.enemies[1][0] = new int[] {1, 60, 145 - c.enemyTable[pickup][5], 22, pickup, 0, 100, 0, 0, 3};
			c.updateAiRight();
			// The computer does not dodge pickups of kind 1 or 2, so its y stays at 142.
			assertEquals(142, c.unitStats[1][2]);
		}
		c.enemies[1][0] = new int[] {1, 60, 145 - c.enemyTable[3][5], 22, 3, 0, 100, 0, 0, 3};
		c.updateAiRight();
		// An obstacle of kind 3 in its lane makes it step 5 up.
		assertEquals(137, c.unitStats[1][2]);
		c.unitStats[1][2] = 120;
		c.enemies[1][0][2] = 123 - c.enemyTable[3][5];
		c.updateAiRight();
		// At y 120 it still steps to 115, and its direction at index 8 flips to 1.
		assertEquals(115, c.unitStats[1][2]);
		assertEquals("at the top it turns down", 1, c.unitStats[1][8]);
		c.clearEnemies(1);
		c.unitStats[1][11] = 200;
		c.unitStats[1][0] = 0;
		c.updateAiRight();
		// Character 0 keeps its full energy and neither boosts nor aims.
		assertEquals(200, c.unitStats[1][11]);
		assertFalse(c.enemyGuarding || c.enemyShaking);
		c.unitStats[1][0] = 2;
		c.unitStats[1][11] = 100;
		c.scrollColumn = 5;
		c.scrollRow = 4;
		// The right side is behind, at 4 against the left's 5, so character 2 with 100 energy
		// boosts.
		c.updateAiRight();
		assertTrue(c.enemyGuarding);
	}
}
