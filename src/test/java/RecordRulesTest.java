/*
 * Checks how scores are ranked and how the seven records are laid out: records 1 to 5 hold the
 * ranking, 6 the sound setting and 7 the unlocked stage count.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The record store layout and the ranking. */
public class RecordRulesTest extends Phone {
	@Test
	public void aScoreEntersBelowEqualScoresTheFifthDropsAndAnUnrankedScoreSavesNothing() throws Exception {
		newStore();
		GameCanvas c = title();
		GameCanvas.highScores = new int[] {900, 500, 300, 0, 0};
		c.insertScore(500);
		assertArrayEquals(new int[] {900, 500, 500, 300, 0}, GameCanvas.highScores);
		// A score equal to an existing one goes below it, and the rank counts from 1.
		assertEquals(3, c.newRecordRank);
		GameCanvas.highScores = new int[] {900, 800, 700, 600, 500};
		c.insertScore(650);
		assertArrayEquals(new int[] {900, 800, 700, 650, 600}, GameCanvas.highScores);
		assertEquals(4, c.newRecordRank);
		assertEquals(650, record(4));
		// The fifth score, 500, drops out, and records 4 and 5 are rewritten.
		assertEquals(600, record(5));
		GameCanvas.highScores[4] = 550;
		c.insertScore(100);
		assertEquals(0, c.newRecordRank);
		// An unranked score gives rank 0 and writes nothing, so record 5 still holds 600 although
		// memory holds 550.
		assertEquals(600, record(5));
	}

	@Test
	public void settingsAndStagesKeepTheirRecordsAndANewStoreReadsAsDefaults() throws Exception {
		newStore();
		GameCanvas c = new GameCanvas(start());
		c.soundOn = 1;
		c.saveSettings();
		// Saving to an empty store creates all seven records.
		assertEquals(7, records());
		assertEquals(1, record(6));
		assertEquals(0, record(7));
		GameCanvas reader = new GameCanvas(midlet);
		reader.loadRecords();
		assertEquals(1, reader.soundOn);
		assertEquals(1, reader.stageCount);
		c.stageCount = 3;
		c.saveStageCount();
		assertEquals(3, record(7));
		reader.loadRecords();
		assertEquals(3, reader.stageCount);
		newStore();
		GameCanvas.highScores = new int[] {5, 4, 3, 2, 1};
		reader.loadRecords();
		assertEquals(7, records());
		assertEquals(0, reader.soundOn);
		// Loading from a fresh store also resets the in-memory scores to zeros.
		assertArrayEquals(new int[5], GameCanvas.highScores);
	}
}
