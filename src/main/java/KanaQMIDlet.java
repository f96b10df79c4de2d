/*
 * MIDP entry point that creates and starts one KanaQCanvas, stops its thread on destroy, and reads
 * trimmed application properties unless disabled is set.
 */
import javax.microedition.midlet.MIDlet;

public class KanaQMIDlet extends MIDlet
{
	private KanaQCanvas engine;
	public boolean disabled;

	public void startApp() {
		// Keeps a single engine when startApp runs again after a pause.
		if (engine == null) {
			engine = new KanaQCanvas();
			engine.start(this);
		}
	}

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) {
		if (engine != null)
			engine.stopThread();
		this.notifyDestroyed();
	}

	public final String readAppProperty(String key) {
		if (disabled)
			return null;
		String prop = this.getAppProperty(key);
		if (prop != null) prop = prop.trim();
		return prop;
	}

}
