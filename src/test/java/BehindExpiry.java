import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test-only start behind the expiry check: the existing disabled field is set while startApp runs,
 * so the jobs behind the check can be tested. Main code, the jar and the README never do this.
 */
public class BehindExpiry extends KanaQMIDlet
{
	/** The first screen that the MIDlet shows. */
	static Displayable firstScreen;

	public void startApp() {
		Display display = Display.getDisplay(this);
		CountDownLatch started = new CountDownLatch(1);
		// The event thread waits for startApp to return before it shows any screen, so none is
		// shown while disabled is set; then the first screen is read before the next can come.
		display.callSerially(() -> {
			try {
				started.await();
			}
			catch (InterruptedException e) {
			}
		});
		disabled = true;
		super.startApp();
		disabled = false;
		display.callSerially(() -> firstScreen = display.getCurrent());
		started.countDown();
	}
}
