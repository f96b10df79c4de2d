/*
 * Checks how KanaCell lays out one card and how it takes answers, using a fixed hiragana pool and
 * seeded Random so that each seed always deals the same squares. The tests cover which squares
 * hold readings, which squares the DISABLE flags turn off, and what a wrong answer changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class KanaCellTest
{
	/**
	 * 0x07FF0000 sets bits 16 to 26, which include every group mask that KanaTest names, from A to
	 * N.
	 */
	private static final Kana[] POOL = Kana.createKanaList(KanaTest.HIRAGANA, KanaTest.SINGLE, 0x07FF0000, KanaTest.SMALL);

	/**
	 * A linear search of POOL; an unknown reading gives null, which the duplicate check below
	 * would then dereference.
	 */
	private static Kana byReading(String reading) {
		for (int i = 0; i < POOL.length; i++)
			if (POOL[i].reading.equals(reading))
				return POOL[i];
		return null;
	}

	@Test
	public void answerSquareHoldsTheReadingThatNoOtherSquareRepeats() {
		// Each seed picks a kana by the seed modulo the pool size and a kind by the seed's parity,
		// so both kinds are dealt.
		for (int seed = 0; seed < 60; seed++) {
			// Hepburn, where じ and ぢ are both "ji".
			KanaCell.configure(new Random(seed), 2, POOL);
			Kana kana = POOL[seed % POOL.length];
			int kind = seed % 2;
			KanaCell cell = new KanaCell(kana, kind, KanaDeck.DISABLE_WRONG);
			assertNotEquals(4, cell.slot);
			assertEquals(kind == 0 ? kana.reading : kana.toRomaji(2), cell.getReading(4));
			assertEquals(kind == 0 ? kana.toRomaji(2) : kana.reading, cell.getReading(cell.slot));
			Set<String> shown = new HashSet<String>();
			Set<String> romaji = new HashSet<String>();
			for (int slot = 0; slot < 9; slot++) {
				if (slot == 4)
					continue;
				assertTrue(cell.isEnabled(slot));
				// Set.add returns false on a repeat, which fails the test with the repeated
				// reading as its message.
				assertTrue(cell.getReading(slot), shown.add(cell.getReading(slot)));
				// Kana answers never share a reading either.
				if (kind == 1)
					assertTrue(cell.getReading(slot), romaji.add(byReading(cell.getReading(slot)).toRomaji(2)));
			}
		}
	}

	@Test
	public void fourChoiceCardsDisableTheCorners() {
		for (int seed = 0; seed < 20; seed++) {
			KanaCell.configure(new Random(seed), 2, POOL);
			// POOL[seed] for seeds up to 19 needs a pool of at least 20 kana.
			KanaCell cell = new KanaCell(POOL[seed], seed % 2, KanaDeck.DISABLE_CORNERS | KanaDeck.DISABLE_WRONG);
			assertTrue(cell.slot == 1 || cell.slot == 3 || cell.slot == 5 || cell.slot == 7);
			// The even slots other than the centre are the corners 0, 2, 6 and 8.
			for (int slot = 0; slot < 9; slot += 2) {
				if (slot == 4)
					continue;
				assertFalse(cell.isSlotEnabled(slot));
				assertFalse(cell.isEnabled(slot));
				assertNull(cell.getReading(slot));
			}
			for (int slot = 1; slot < 9; slot += 2)
				assertTrue(cell.isSlotEnabled(slot) && cell.isEnabled(slot) && cell.getReading(slot) != null);
		}
	}

	@Test
	public void wrongAnswerCountsAMissAndDisablesOnlyItsSquareWhenDisableWrongIsSet() {
		KanaCell.configure(new Random(1), 2, POOL);
		KanaCell cell = new KanaCell(POOL[0], 0, KanaDeck.DISABLE_WRONG);
		// Square 8 is the wrong one unless it holds the answer, and then 7 is.
		int wrong = cell.slot == 8 ? 7 : 8;
		assertFalse(cell.tryAnswer(wrong));
		assertEquals(1, cell.misses);
		assertFalse(cell.isSolved());
		// Only the wrong square and the centre end up disabled.
		for (int slot = 0; slot < 9; slot++)
			assertEquals(slot != wrong && slot != 4, cell.isEnabled(slot));
		assertTrue(cell.tryAnswer(cell.slot));
		assertTrue(cell.isSolved());

		// Without DISABLE_WRONG the miss is still counted, but the square stays enabled.
		KanaCell kept = new KanaCell(POOL[0], 0, 0);
		wrong = kept.slot == 0 ? 1 : 0;
		assertFalse(kept.tryAnswer(wrong));
		assertEquals(1, kept.misses);
		assertTrue(kept.isEnabled(wrong));
	}
}
