/*
 * Tests KanaDeck as a whole. It checks that answers are counted and that the cursor passes over
 * solved cards. It checks that a saved deck reads back into one that deals the same cards. It also
 * checks that a pool too small for the number of choices leaves the deck with no cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class KanaDeckTest
{
	// The cell options of 4 and 8 choices, as the option screen gives them.
	private static final int FOUR = 10, EIGHT = 12;

	private static KanaDeck deck(int groups, int choices) {
		return new KanaDeck(2, KanaTest.HIRAGANA, KanaTest.SINGLE, groups, KanaTest.SMALL, choices);
	}

	/**
	 * Slots 1 and 3 are both answer squares on a four-choice card, so the one that is not the
	 * answer is wrong.
	 */
	private static int wrongSlot(KanaCell cell) {
		return cell.slot == 1 ? 3 : 1;
	}

	@Test
	public void answerCountsAndMovesOnToTheNextUnsolvedCard() {
		KanaDeck deck = deck(KanaTest.A, FOUR);
		assertEquals(10, deck.cellCount());
		KanaCell first = deck.currentCell();
		// A wrong answer is counted and moves the cursor on, leaving the first card unsolved.
		deck.answer(wrongSlot(first));
		assertEquals(1, deck.wrong);
		assertNotSame(first, deck.currentCell());
		// Solved cards are passed over and the cursor wraps, so the first card comes back last.
		KanaCell last = null;
		while (deck.correct < deck.cellCount()) {
			last = deck.currentCell();
			assertFalse(last.isSolved());
			deck.answer(last.slot);
		}
		assertEquals(first, last);
		// Nine of the ten cards were right first time, since only the first card was missed.
		assertEquals(9, deck.perfectCount);
		assertEquals(1, deck.wrong);
		// A finished deck ignores answers.
		deck.answer(wrongSlot(deck.currentCell()));
		assertEquals(1, deck.wrong);
		assertEquals(10, deck.correct);
	}

	@Test
	public void savedDeckLoadsWithTheSameCellsAndState() throws Exception {
		KanaDeck deck = deck(KanaTest.A | KanaTest.KA, EIGHT);
		deck.shuffle();
		// With eight choices slot 0 or 2 is wrong unless it holds the answer, so the save holds
		// one miss and one right answer.
		deck.answer(deck.currentCell().slot == 0 ? 2 : 0);
		deck.answer(deck.currentCell().slot);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		deck.save(new DataOutputStream(bytes));
		// The loaded deck is read back from the bytes that save wrote.
		KanaDeck loaded = new KanaDeck(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals(1, loaded.correct);
		assertEquals(1, loaded.perfectCount);
		assertEquals(1, loaded.wrong);
		// Both decks, answered alike, show the same cards to the end.
		while (deck.correct < deck.cellCount()) {
			KanaCell cell = deck.currentCell();
			KanaCell same = loaded.currentCell();
			assertEquals(cell.kind, same.kind);
			assertEquals(cell.slot, same.slot);
			assertEquals(cell.misses, same.misses);
			for (int slot = 0; slot < 9; slot++) {
				assertEquals(cell.getReading(slot), same.getReading(slot));
				assertEquals(cell.isEnabled(slot), same.isEnabled(slot));
			}
			deck.answer(cell.slot);
			// Both decks take the same answer each time, so any state the save lost would make
			// their cards drift apart.
			loaded.answer(cell.slot);
		}
		assertEquals(deck.cellCount(), loaded.correct);
	}

	@Test
	public void tooSmallAPoolLeavesNoCells() {
		assertTrue(deck(KanaTest.A, FOUR).hasCells());
		// The n group alone, the five a-group kana on eight choices, and no groups at all are each
		// too few to fill a card.
		assertFalse(deck(KanaTest.N, FOUR).hasCells());
		assertFalse(deck(KanaTest.A, EIGHT).hasCells());
		assertFalse(deck(0, FOUR).hasCells());
	}
}
