import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/**
 * Runs a MIDlet in MicroEmulator's Headless emulator, in the test's JVM, and gives it input the way
 * the host does: through the display's commandAction, key and pointer events.
 */
final class Phone
{
	static void start(Class<?> midlet) {
		start(midlet, "org/microemu/device/default/device.xml");
	}

	/** Starts the MIDlet on the phone that the given MicroEmulator device descriptor describes. */
	static void start(Class<?> midlet, String device) {
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "src/test/resources/KanaQ.jad",
				"--device", device, midlet.getName() });
	}

	/** Starts the same MIDlet again, as the launcher's Start does; the record stores are kept. */
	static void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Waits up to 5 s for the condition, then two frames more, as a person would before the next
	 * input: the canvas finishes a screen change on its next frame.
	 */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) {
				Thread.sleep(66);
				return;
			}
			Thread.sleep(10);
		}
		fail("waited for " + what);
	}

	/** Waits until the current screen is of the given type and, unless null, title. */
	static <T extends Displayable> T waitFor(Class<T> type, String title) throws InterruptedException {
		until(type.getSimpleName() + " " + title, () -> type.isInstance(access().getCurrent())
				&& (title == null || title.equals(access().getCurrent().getTitle())));
		return type.cast(access().getCurrent());
	}

	/** The labels of the current screen's commands, as its soft keys show them. */
	static String commands() {
		StringBuffer s = new StringBuffer();
		Vector<?> commands = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
			s.append(i == 0 ? "" : ", ").append(((CommandUI) commands.elementAt(i)).getCommand().getLabel());
		return s.toString();
	}

	static void command(String label) {
		Vector<?> commands = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				access().commandAction(c, access().getCurrent());
				return;
			}
		}
		fail("no command " + label + " in " + commands());
	}

	static void select(String entry) {
		List list = (List) access().getCurrent();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				access().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no entry " + entry);
	}

	static String entries(List list) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			s.append(i == 0 ? "" : ", ").append(list.getString(i));
		return s.toString();
	}

	static String text(Form form) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
			s.append(((StringItem) form.get(i)).getText());
		return s.toString();
	}

	/** The card that the card screen shows (a private field of the canvas). */
	static KanaCell card(KanaQCanvas canvas) {
		try {
			Field f = KanaQCanvas.class.getDeclaredField("currentCards");
			f.setAccessible(true);
			return (KanaCell) f.get(canvas);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the card screen to show another card than the given one, and returns it. */
	static KanaCell nextCard(KanaQCanvas canvas, KanaCell shown) throws InterruptedException {
		until("the next card", () -> card(canvas) != shown);
		return card(canvas);
	}

	/** How many of the pixels in the given part of the canvas the emulator's display shows dark. */
	static int ink(Canvas canvas, int x, int y, int w, int h) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		int[] px = new int[w * h];
		display.getDisplayImage().getRGB(px, 0, w, display.getDisplayPaintable().x + x,
				display.getDisplayPaintable().y + y, w, h);
		int dark = 0;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) != 0xFFFFFF)
				dark++;
		return dark;
	}

	static void key(int code) {
		access().keyPressed(code);
		access().keyReleased(code);
	}
}
