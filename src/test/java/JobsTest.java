/*
 * Drives the whole MIDlet in MicroEmulator through Phone. Each test starts it, waits for each
 * screen by type and title, and presses commands, list entries, keys or taps as a person would. It
 * then checks the text, the commands or the KanaCell state that results. The card is read from the
 * canvas's current KanaCell, so a test can pick a right or wrong square without reading the
 * screen. Every Phone wait polls for up to five seconds, so a screen that never comes fails the
 * test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * One test a job of ../shared/JOBS.md, each through the MIDlet as MicroEmulator runs it. All but
 * the first start behind the expiry check, from BehindExpiry.
 */
public class JobsTest
{
	/**
	 * Runs after every test, passed or failed, so each test's MIDlet is ended before the next test
	 * starts its own.
	 */
	@After
	public void endMidlet() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// The game thread ends within a frame, then calls destroyApp once more.
		Thread.sleep(200);
	}

	/**
	 * The title list is the List titled KanaQ; the expiry form has the same title but is a Form,
	 * so the type check tells them apart.
	 */
	private static List title() throws Exception {
		return Phone.waitFor(List.class, "KanaQ");
	}

	/**
	 * BehindExpiry sets disabled around startApp, so the MIDlet goes past the expiry form to the
	 * loading form and then the title, whose List this returns.
	 */
	private static List startBehindExpiry() throws Exception {
		Phone.start(BehindExpiry.class);
		return title();
	}

	/** From the title: New Game, the given choices, Continue; each group is set to exactly its entries. */
	private static void newGame(String kanaType, String choices, String combo, String... groups) throws Exception {
		// Phone.select casts the current screen to List, so this needs the title list on screen,
		// and the options form must come within Phone's wait.
		Phone.select("New Game");
		Form options = Phone.waitFor(Form.class, "Choose Kana Options");
		choose(options, "Kana type", kanaType);
		choose(options, "Choices per card", choices);
		choose(options, "Single/Combined", combo);
		// Entries are matched by their exact strings, and a name with no match is skipped without
		// failing, so a misspelt group just leaves one tick fewer.
		choose(options, "Kana groups", groups);
		Phone.command("Continue");
	}

	/**
	 * Every item of the form is cast to ChoiceGroup, so a form holding any other item throws
	 * ClassCastException; every group with the label is set, not only the first.
	 */
	private static void choose(Form form, String label, String... entries) {
		for (int i = 0; i < form.size(); i++) {
			ChoiceGroup group = (ChoiceGroup) form.get(i);
			if (group.getLabel().equals(label)) {
				// All ticks are cleared first so choices left from an earlier run do not stay; on
				// an exclusive group MIDP ignores a false selection, and the later true one
				// replaces the old choice.
				for (int n = 0; n < group.size(); n++)
					group.setSelectedIndex(n, false);
				// Entries are ticked in the order given, but the group keeps its own order, which
				// is what selected reads back.
				for (int e = 0; e < entries.length; e++)
					for (int n = 0; n < group.size(); n++)
						if (group.getString(n).equals(entries[e]))
							group.setSelectedIndex(n, true);
			}
		}
	}

	/**
	 * Joins the ticked entries of the labelled groups with ", " in the group's own order, for
	 * example "na, ra"; no tick gives an empty string.
	 */
	private static String selected(Form form, String label) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			ChoiceGroup group = (ChoiceGroup) form.get(i);
			if (group.getLabel().equals(label))
				for (int n = 0; n < group.size(); n++)
					if (group.isSelected(n))
						s.append(s.length() == 0 ? "" : ", ").append(group.getString(n));
		}
		return s.toString();
	}

	/**
	 * A null title makes waitFor accept the canvas whatever its title is.
	 */
	private static KanaQCanvas cards() throws Exception {
		return Phone.waitFor(KanaQCanvas.class, null);
	}

	/** A 4-choice card keeps its answers on slots 1, 3, 5 and 7, which the direction keys reach. */
	private static final int[] DIRECTIONS = { 0, Canvas.UP, 0, Canvas.LEFT, 0, Canvas.RIGHT, 0, Canvas.DOWN };

	/** Answers with the number key of the given square, 0 to 8 in keypad order. */
	private static void answer(int slot) {
		// The number key codes run in a row from KEY_NUM1, so slot 0 gives KEY_NUM1, the centre
		// slot 4 gives KEY_NUM5 and slot 8 gives KEY_NUM9.
		Phone.key(Canvas.KEY_NUM1 + slot);
	}

	private static void waitForLauncher() throws Exception {
		// The launcher becomes MicroEmulator's current MIDlet after the game's MIDlet has ended,
		// so waiting for it shows that the exit took effect.
		Phone.until("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void startShowsExpiryFormWhoseExitEndsTheMidlet() throws Exception {
		// Plain KanaQMIDlet without BehindExpiry, so the expiry check runs and its form comes
		// first.
		Phone.start(KanaQMIDlet.class);
		Form expired = Phone.waitFor(Form.class, "KanaQ");
		assertEquals("\nThis MIDlet has expired!\n\nPlease download the latest version from www.mobile-learning.example",
				Phone.text(expired));
		// The expiry form offers no way forward: its only command is the exit.
		assertEquals("Exit App.", Phone.commands());
		Phone.command("Exit App.");
		waitForLauncher();
	}

	@Test
	public void loadingFormThenTitleList() throws Exception {
		List title = startBehindExpiry();
		// firstScreen was captured by BehindExpiry before the title list replaced it.
		assertEquals("KanaQ", BehindExpiry.firstScreen.getTitle());
		assertEquals("\nLoading...", Phone.text((Form) BehindExpiry.firstScreen));
		assertEquals("New Game, Help, About, Exit App.", Phone.entries(title));
	}

	@Test
	public void chosenOptionsStartTheGameAndComeBackAtTheNextStart() throws Exception {
		startBehindExpiry();
		// Four choices of combined katakana from the na and ra groups; these are the options
		// checked again after the restart.
		newGame("Katakana", "4", "Combined kana", "na", "ra");
		KanaCell card = Phone.card(cards());
		String kana = card.getCenterReading();
		// The string is six two-char digraphs, so an even index and a length of two pick out one
		// whole digraph: ニャ is found at 0 and passes, ャニ is found at 1 and fails, and a miss gives
		// -1, which is odd too.
		assertTrue(kana, "ニャニュニョリャリュリョ".indexOf(kana) % 2 == 0 && kana.length() == 2);
		// Slot 0 is a corner, which a four-choice card leaves off.
		assertFalse(card.isSlotEnabled(0));
		Phone.command("Exit Game");
		Phone.waitFor(List.class, "Exit Game");
		Phone.select("Exit without saving");
		title();
		Phone.select("Exit App.");
		waitForLauncher();

		// restart starts the MIDlet again with its record stores kept, so the options form must
		// show the earlier choices even though the game was left without saving.
		Phone.restart();
		title();
		Phone.select("New Game");
		Form options = Phone.waitFor(Form.class, "Choose Kana Options");
		assertEquals("Katakana", selected(options, "Kana type"));
		assertEquals("4", selected(options, "Choices per card"));
		assertEquals("Combined kana", selected(options, "Single/Combined"));
		assertEquals("na, ra", selected(options, "Kana groups"));
		// Back on the options form goes to the title without starting a game.
		Phone.command("Back");
		title();
	}

	@Test
	public void tooFewKanaShowTheErrorFormWhoseBackReturnsToTheOptions() throws Exception {
		startBehindExpiry();
		// The n group holds ん alone, too few kana to fill a four-choice card.
		newGame("Hiragana", "4", "Single kana", "n");
		Form error = Phone.waitFor(Form.class, "Error");
		assertTrue(Phone.text(error).startsWith("\nYou've chosen too few kana groups"));
		// Back on the error form returns to the options, not to the title.
		Phone.command("Back");
		Phone.waitFor(Form.class, "Choose Kana Options");
	}

	@Test
	public void wrongAnswerIsCrossedOutAndRightOneMovesOnAfter750ms() throws Exception {
		startBehindExpiry();
		newGame("Hiragana", "4", "Single kana", "a", "ka");
		KanaQCanvas canvas = cards();
		KanaCell card = Phone.card(canvas);
		String kana = card.getCenterReading();
		// For kind 0 the centre holds the kana and the answer square its romaji, and for kind 1
		// they swap; getCenterReading gives the kana either way, as the next line checks.
		String romaji = card.kind == 0 ? card.getReading(card.slot) : card.getReading(4);
		assertEquals(kana, card.getReading(card.kind == 0 ? 4 : card.slot));
		assertTrue(romaji, romaji.matches("[a-z]+"));

		// A tap on the middle of a wrong square.
		int wrong = card.slot == 1 ? 7 : 1;
		// Slots 1 and 7 are both answer squares on a four-choice card, both in the middle column,
		// so whichever is not the answer is a wrong square.
		int x = canvas.getWidth() / 2;
		// Each row takes a third of the height, so the middle of the top row is at a sixth and the
		// middle of the bottom row at five sixths: on a 300-pixel canvas y is 50 or 250.
		int y = canvas.getHeight() * (wrong == 1 ? 1 : 5) / 6;
		Phone.access().pointerPressed(x, y);
		Phone.access().pointerReleased(x, y);
		// A wrong answer moves on to another card too, and the missed card keeps its crossed-out
		// square and its miss.
		KanaCell next = Phone.nextCard(canvas, card);
		assertFalse(card.isEnabled(wrong));
		assertEquals(1, card.misses);
		assertFalse(card.isSolved());

		// A direction key, then a number key, each on the right square.
		Phone.key(canvas.getKeyCode(DIRECTIONS[next.slot]));
		// The time is taken just after the key is sent, so checking for 700 ms leaves 50 ms of
		// slack under the 750 ms in the test's name.
		long answered = System.currentTimeMillis();
		KanaCell third = Phone.nextCard(canvas, next);
		assertTrue(System.currentTimeMillis() - answered >= 700);
		assertTrue(next.isSolved());
		assertEquals(0, next.misses);
		// Number keys reach every square, so no direction mapping is needed here.
		answer(third.slot);
		Phone.nextCard(canvas, third);
		assertTrue(third.isSolved());
	}

	@Test
	public void aTapAnswersOnAPhoneWithoutDragEvents() throws Exception {
		// The press-only descriptor gives the phone no drag events, so the tap must answer with a
		// press and a release alone.
		Phone.start(BehindExpiry.class, "org/microemu/device/default/press-only.xml");
		title();
		newGame("Hiragana", "4", "Single kana", "a", "ka");
		KanaQCanvas canvas = cards();
		// The card screen's commands, in the order the soft keys show them.
		assertEquals("Status, Help, Save Game, Exit Game", Phone.commands());
		KanaCell card = Phone.card(canvas);
		// A tap on the middle of the right square, 1 or 7 on the middle column, else 3 or 5.
		int x = canvas.getWidth() * (card.slot == 3 ? 1 : card.slot == 5 ? 5 : 3) / 6;
		// Columns split the width into thirds like the rows: slot 3 sits at a sixth, slot 5 at
		// five sixths, and 1 and 7 in the middle, so on a 240 by 300 canvas slot 5 is tapped at
		// (200, 150).
		int y = canvas.getHeight() * (card.slot == 1 ? 1 : card.slot == 7 ? 5 : 3) / 6;
		Phone.access().pointerPressed(x, y);
		Phone.access().pointerReleased(x, y);
		Phone.nextCard(canvas, card);
		assertTrue(card.isSolved());
	}

	@Test
	public void answeringEveryCardShowsResultsWhoseFinishReturnsToTheTitle() throws Exception {
		startBehindExpiry();
		// The a group alone gives a ten-card deck.
		newGame("Hiragana", "4", "Single kana", "a");
		KanaQCanvas canvas = cards();
		KanaCell card = Phone.card(canvas);
		// The first card is missed once, so it stays unsolved and comes back as the last of the
		// ten.
		answer(card.slot == 1 ? 7 : 1);
		// Ten right answers: the nine other cards, each right first time, then the missed first
		// card, which gives the 9 and the 1 below.
		for (int i = 0; i < 10; i++) {
			card = Phone.nextCard(canvas, card);
			answer(card.slot);
		}
		Form results = Phone.waitFor(Form.class, "Results");
		// The duration pattern accepts any two-digit seconds.
		assertTrue(Phone.text(results), Phone.text(results).matches("\nTotal no. of cards: 10\n\nCorrect first time: 9\n\n"
				+ "Incorrect: 1\n\nGame duration: 0:00:\\d\\d\n\n"));
		Phone.command("Finish");
		title();
	}

	@Test
	public void statusShowsTheGameSoFarAndBackReturnsToTheCard() throws Exception {
		startBehindExpiry();
		newGame("Hiragana", "4", "Single kana", "a", "ka");
		KanaQCanvas canvas = cards();
		KanaCell card = Phone.card(canvas);
		answer(card.slot == 1 ? 7 : 1);
		KanaCell next = Phone.nextCard(canvas, card);
		// Status is opened from the card screen after one miss, while the next card is shown.
		Phone.command("Status");
		Form status = Phone.waitFor(Form.class, "Status");
		// The missed card is still unsolved, so Correct stays 0 and Remaining stays at all 30
		// cards of the a and ka groups.
		assertTrue(Phone.text(status), Phone.text(status).matches("\nTotal no. of cards: 30\n\nCorrect: 0\n\n"
				+ "Correct first time: 0\n\nIncorrect: 1\n\nRemaining: 30\n\n"
				+ "Incorrect guesses of current card: 0\n\nGame duration: 0:00:0\\d\n\n"));
		Phone.command("Back");
		// Back leaves the very same card object on the canvas, so the status screen neither
		// answers nor replaces it.
		assertSame(next, Phone.card(cards()));
	}

	@Test
	public void continueGameRestoresTheSavedGame() throws Exception {
		startBehindExpiry();
		// With eight choices every square but the centre is an answer square, so slot 0 or 2 is
		// wrong unless it holds the answer.
		newGame("Hiragana", "8", "Single kana", "a", "ka");
		KanaQCanvas canvas = cards();
		KanaCell card = Phone.card(canvas);
		answer(card.slot == 0 ? 2 : 0);
		card = Phone.nextCard(canvas, card);
		answer(card.slot);
		card = Phone.nextCard(canvas, card);
		// Over a second on the card screen, none of it on another screen.
		Phone.command("Save Game");
		// The canvas keeps one command a frame; a person's two presses never come closer.
		Thread.sleep(100);
		Phone.command("Exit Game");
		Phone.waitFor(List.class, "Exit Game");
		Phone.select("Exit without saving");
		// Continue Game appears on the title once a game has been saved.
		assertEquals("New Game, Continue Game, Help, About, Exit App.", Phone.entries(title()));

		Phone.select("Continue Game");
		KanaCell restored = Phone.card(cards());
		// The restored card is a new object read from the save, with the same kind, answer slot
		// and readings.
		assertNotSame(card, restored);
		assertEquals(card.kind, restored.kind);
		assertEquals(card.slot, restored.slot);
		for (int slot = 0; slot < 9; slot++)
			assertEquals(card.getReading(slot), restored.getReading(slot));
		Phone.command("Status");
		String status = Phone.text(Phone.waitFor(Form.class, "Status"));
		// One miss, then one right answer on the next card: Correct and Correct first time are
		// both 1, and Remaining is 29.
		assertTrue(status, status.matches("\nTotal no. of cards: 30\n\nCorrect: 1\n\nCorrect first time: 1\n\n"
				+ "Incorrect: 1\n\nRemaining: 29\n\nIncorrect guesses of current card: 0\n\n"
				+ "Game duration: 0:00:0[1-9]\n\n"));
	}

	@Test
	public void exitGameOffersSaveExitAndBack() throws Exception {
		startBehindExpiry();
		newGame("Hiragana", "8", "Single kana", "a", "ka");
		KanaCell card = Phone.card(cards());
		Phone.command("Exit Game");
		// Exit Game opens a list, not a set of commands, with Back last.
		assertEquals("Save and exit, Exit without saving, Back", Phone.entries(Phone.waitFor(List.class, "Exit Game")));
		Phone.select("Back");
		// Back from that list returns to the very card that was shown.
		assertSame(card, Phone.card(cards()));
		Phone.command("Exit Game");
		Phone.waitFor(List.class, "Exit Game");
		Phone.select("Save and exit");
		// Save and exit also makes Continue Game appear.
		assertEquals("New Game, Continue Game, Help, About, Exit App.", Phone.entries(title()));
	}

	@Test
	public void helpTopicsOpenTheirTextAndBackReturnsToWhereHelpWasOpened() throws Exception {
		startBehindExpiry();
		Phone.select("Help");
		List topics = Phone.waitFor(List.class, "Help");
		// The help topics in the order the list shows them.
		assertEquals("Overview, Card Types, Choose Kana Options, Controls, Drawing Kana", Phone.entries(topics));
		Phone.select("Controls");
		assertTrue(Phone.text(Phone.waitFor(Form.class, "Controls")).startsWith("\nControls are very simple"));
		Phone.command("Back");
		Phone.waitFor(List.class, "Help");
		Phone.command("Back");
		// Help opened from the title returns to the title list.
		title();

		newGame("Hiragana", "8", "Single kana", "a", "ka");
		cards();
		Phone.command("Help");
		Phone.waitFor(List.class, "Help");
		Phone.select("Overview");
		Phone.waitFor(Form.class, "Overview");
		Phone.command("Back");
		Phone.waitFor(List.class, "Help");
		Phone.command("Back");
		// Help opened during a game returns to the card canvas.
		cards();
	}

	@Test
	public void aboutShowsTitleVersionAndCredits() throws Exception {
		startBehindExpiry();
		Phone.select("About");
		String about = Phone.text(Phone.waitFor(Form.class, "About"));
		assertTrue(about, about.startsWith("\nKanaQ\n\nVersion:1.0.0\n"));
		assertTrue(about, about.contains("please visit www.mobile-learning.example"));
		// The About text carries no expiry line.
		assertFalse(about, about.contains("Expires"));
		Phone.command("Back");
		title();
	}

	@Test
	public void drawKanaShowsTheModelAndStrokesWhichClearScreenBlanks() throws Exception {
		startBehindExpiry();
		newGame("Hiragana", "4", "Single kana", "a", "ka");
		KanaQCanvas canvas = cards();
		KanaCell card = Phone.card(canvas);
		// Answers right until a card of kind 0 comes up, the kind whose centre square shows the
		// kana.
		while (card.kind != 0) {
			answer(card.slot);
			card = Phone.nextCard(canvas, card);
		}
		// The card's kana, in the kana font, in the middle of the centre square.
		Phone.until("the card's kana",
				() -> Phone.ink(canvas, canvas.getWidth() / 2 - 10, canvas.getHeight() / 2 - 10, 20, 20) > 10);
		// Draw Kana turns the canvas into a drawing pad with its own two commands.
		Phone.command("Draw Kana");
		Phone.until("the pad", () -> Phone.commands().equals("Clear Screen, Back"));
		// The model kana, 16 by 16, at the top left; the rest blank.
		Phone.until("the model", () -> Phone.ink(canvas, 1, 1, 16, 16) > 10);
		// The 100 by 100 area from (20, 20) must be all white, so nothing but the model is drawn.
		assertEquals(0, Phone.ink(canvas, 20, 20, 100, 100));

		// A pen stroke right, then down, at a pen's pace.
		Phone.access().pointerPressed(40, 60);
		Thread.sleep(100);
		Phone.access().pointerDragged(80, 60);
		Thread.sleep(100);
		Phone.access().pointerDragged(80, 100);
		Thread.sleep(100);
		Phone.access().pointerReleased(80, 100);
		// 41 dark pixels on a one-pixel line means every pixel from 40 to 80 inclusive is drawn:
		// the row at y 60, and the column at x 80 down to y 100.
		Phone.until("the strokes", () -> Phone.ink(canvas, 40, 60, 41, 1) == 41 && Phone.ink(canvas, 80, 60, 1, 41) == 41);

		Phone.command("Clear Screen");
		Phone.until("a blank pad", () -> Phone.ink(canvas, 20, 20, 100, 100) == 0);
		// Clear Screen blanks the strokes but keeps the model.
		assertTrue(Phone.ink(canvas, 1, 1, 16, 16) > 10);
		Phone.command("Back");
		// The card commands, which begin with Status, show that Back has left the pad.
		Phone.until("the card commands", () -> Phone.commands().startsWith("Status"));
		// The same card is still shown after drawing, so the pad neither answers nor skips it.
		assertSame(card, Phone.card(canvas));
	}

	@Test
	public void exitAppOnTheTitleEndsTheMidlet() throws Exception {
		startBehindExpiry();
		// Exit App. on the title ends the MIDlet and hands back to the launcher.
		Phone.select("Exit App.");
		waitForLauncher();
	}
}
