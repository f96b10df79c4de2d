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
	@After
	public void endMidlet() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// The game thread ends within a frame, then calls destroyApp once more.
		Thread.sleep(200);
	}

	private static List title() throws Exception {
		return Phone.waitFor(List.class, "KanaQ");
	}

	/** From the title: New Game, the given choices, Continue; each group is set to exactly its entries. */
	private static void newGame(String kanaType, String choices, String combo, String... groups) throws Exception {
		Phone.select("New Game");
		Form options = Phone.waitFor(Form.class, "Choose Kana Options");
		choose(options, "Kana type", kanaType);
		choose(options, "Choices per card", choices);
		choose(options, "Single/Combined", combo);
		choose(options, "Kana groups", groups);
		Phone.command("Continue");
	}

	private static void choose(Form form, String label, String... entries) {
		for (int i = 0; i < form.size(); i++) {
			ChoiceGroup group = (ChoiceGroup) form.get(i);
			if (group.getLabel().equals(label)) {
				for (int n = 0; n < group.size(); n++)
					group.setSelectedIndex(n, false);
				for (int e = 0; e < entries.length; e++)
					for (int n = 0; n < group.size(); n++)
						if (group.getString(n).equals(entries[e]))
							group.setSelectedIndex(n, true);
			}
		}
	}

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

	private static KanaQCanvas cards() throws Exception {
		return Phone.waitFor(KanaQCanvas.class, null);
	}

	/** A 4-choice card keeps its answers on slots 1, 3, 5 and 7, which the direction keys reach. */
	private static final int[] DIRECTIONS = { 0, Canvas.UP, 0, Canvas.LEFT, 0, Canvas.RIGHT, 0, Canvas.DOWN };

	/** Answers with the number key of the given square, 0 to 8 in keypad order. */
	private static void answer(int slot) {
		Phone.key(Canvas.KEY_NUM1 + slot);
	}

	private static void waitForLauncher() throws Exception {
		Phone.until("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void startShowsExpiryFormWhoseExitEndsTheMidlet() throws Exception {
		Phone.start(KanaQMIDlet.class);
		Form expired = Phone.waitFor(Form.class, "KanaQ");
		assertEquals("\nThis MIDlet has expired!\n\nPlease download the latest version from www.mobile-learning.example",
				Phone.text(expired));
		assertEquals("Exit App.", Phone.commands());
		Phone.command("Exit App.");
		waitForLauncher();
	}
}
