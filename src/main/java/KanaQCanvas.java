import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Canvas subclass that handles drawing and user input for a game of KanaQ.
 */
public final class KanaQCanvas extends Canvas
implements Runnable, CommandListener
{
	/**
	 * KanaQMIDlet instance, used to notify destroyApp() and getAppProperty().
	 */
	private KanaQMIDlet midlet;

	/**
	 * Required to switch between FormS and CanvaS.
	 */
	private Display display;

	/**
	 * Game thread.
	 */
	private Thread thread;

	/**
	 * We need to be able to find out whether this MIDlet has expired!
	 */
	private Calendar calendar;

	/**
	 * Frame delay, in milliseconds.
	 */
	private int frameDelay = 33;

	/**
	 * Title, copied from the "MIDlet-Name" application property.
	 */
	private String appTitle;

	// Variables for storing, processing, and formatting user input {
	/**
	 * Font used to draw symbols on cards.
	 */
	private KanaFont kanaFont;

	/**
	 * The next key press to be processed.
	 */
	private int pendingKey = Integer.MAX_VALUE;

	/**
	 * Does the phone report pointer presses and drags, as the drawing pad needs?
	 */
	private boolean hasPointer;

	/**
	 * Buffer containing the x co-ordinates of pointers, used for drawing kana.
	 */
	private int[] pointerX;

	/**
	 * Buffer containing the y co-ordinates of pointers, used for drawing kana.
	 */
	private int[] pointerY;

	/**
	 * Last filled slot in queue of pointer events.
	 */
	private int pointerHead = 0;

	/**
	 * First unprocessed pointer event in queue.
	 */
	private int pointerTail = 0;

	/**
	 * The pen is down.
	 */
	private boolean pointerDown;

	/**
	 * Where the pen last went down.
	 */
	private int touchX;
	private int touchY;
	// } Variables for storing, processing, and formatting user input

	// Tracking which screen is displayed and when {
	/**
	 * Possible values of the <tt>screen</tt> variable.
	 */
	private static final byte
	SC_SPLASH = 0,
	SC_TITLE = 1,
	SC_CARDS = 2,
	SC_STATUS = 3,
	SC_ABOUT = 4,
	SC_ASK = 5,
	SC_REPORT = 6,
	SC_OPTIONS = 7,
	SC_PAD = 8,
	SC_HELP = 9,		// List of help items
	SC_HELP_ITEM = 10,	// Specific help item
	SC_ERROR = 11;

	/**
	 * The <b>current</b> screen being displayed.
	 *
	 * The behaviour of methods like Canvas.paint() and commandAction() 
	 * depends on the current screen.
	 */
	private int screen = -1;

	/**
	 * The destination screen when the splash screen ends.
	 *
	 * A value of -1 means that no screen is pending.
	 */
	private int nextScreen = -1;

	/**
	 * Which screen was shown before this one.
	 */
	private int previousScreen = -1;

	/**
	 * Time at which the current screen was shown.
	 */
	private long screenStartTime;

	/**
	 * Time spent on the card screen during this game.
	 */
	private long gameElapsed;

	/**
	 * The visible game board might have changed.
	 */
	private boolean needsRepaint = false;

	/**
	 * The whole board must be repainted.
	 */
	private boolean needsFullRepaint = false;

	//}

	//Commands used in various places {
	/**
	 * The Form displayed while loading resources.
	 */
	private Form loadingForm;

	/**
	 * Flag passed to startGame() indicating whether a saved game is being continued.
	 */
	private boolean continueFlag;

	/**
	 * Command used to go from the card screen to the Status screen.
	 */
	private Command statusCmd;

	/**
	 * Command used from the card screen to save the game.
	 */
	private Command saveCmd;

	/**
	 * Command used to open the exit (save) screen from the card screen.
	 */
	private Command exitCmd;

	/**
	 * Command used from the card screen to open the draw screen.
	 */
	private Command drawCmd;

	/**
	 * Command used from the card screen to open the Help screen.
	 */
	private Command helpCmd;
	//}

	//Current set of cards. {
	/**
	 * The group of cards that the user is currently working on.
	 */
	private KanaDeck session;
	//}

	//Option values. {
	/**
	 * Romaji type used on questions. Can be one of:
	 * <dl>
	 * <dt>0</dt><dd>Kunreishiki</dd>
	 * <dt>1</dt><dd>Nipponshiki</dd>
	 * <dt>2</dt><dd>Hepburn</dd>
	 * </dl>
	 */
	private int romajiType = 2;

	/**
	 * There are two possible values for this field:
	 * <dl>
	 * <dt>1 (bit 0)</dt><dd>Hiragana</dd>
	 * <dt>2 (bit 1)</dt><dd>Katakana</dd>
	 * </dl>
	 */
	private int kanaType = Kana.kanaTypeBits[0];

	/**
	 * There are two possible values for this field:
	 * <dl>
	 * <dt>64 (bit 6)</dt><dd>Single kana</dd>
	 * <dt>128 (bit 7)</dt><dd>Combined kana</dd>
	 * </dl>
	 */
	private int comboMask = Kana.MASK_SINGLE;

	/**
	 * Bitwise-OR of the masks of the selected kana groups.
	 */
	private int groupMask = 0x07FF0000;

	/**
	 * These flags indicate which subgroups have been deactivated.
	 * <dl>
	 * <dt>4 (bit 2)</dt><dd>Obsolete kana.</dd>
	 * <dt>8 (bit 3)</dt><dd>Always set when options are read from the screen.</dd>
	 * <dt>48 (bits 4 and 5)</dt><dd>Voiced and semi-voiced kana.</dd>
	 * <dt>256 (bit 8)</dt><dd>Modern katakana.</dd>
	 * </dl>
	 */
	private int miscFlags = 12;

	/**
	 * This determines how many answers are shown on each card.
	 * <dl>
	 * <dt>10</dt><dd>4 choices.</dd>
	 * <dt>12</dt><dd>8 choices.</dd>
	 * </dl>
	 */
	private int choiceMode = 4;
	//}

	//Value set when configureLayout() is called. {
	/**
	 * The left x-coordinate of the view.
	 */
	private int viewX;

	/**
	 * The top y-coordinate of the view.
	 */
	private int viewY;

	/**
	 * Width of the view.
	 */
	private int viewWidth;

	/**
	 * Height of the view.
	 */
	private int viewHeight;

	/**
	 * Parallel array of card x-coordinates.
	 */
	private int[] cellX;

	/**
	 * Parallel array of card y-coordinates.
	 */
	private int[] cellY;

	/**
	 * Card width.
	 */
	private int cellWidth;

	/**
	 * Card height.
	 */
	private int cellHeight;
	//}

	//Game states. {
	/**
	 * The phone is displaying a set of cards; there are no events in progress.
	 */
	private static final int GP_IDLE = 0;

	/**
	 * The phone is displaying a set of cards; a disappearance event is in progress.
	 */
	private static final int GP_DISAPPEAR = 1;

	/**
	 * Game phase number. This determines how state-related variables are 
	 * interpreted, and which type of animation is in progress.
	 */
	private int phase;

	/**
	 * Milliseconds since the current game phase started.
	 */
	private long phaseTimer;
	//}

	//The card that forms the problem the user is trying to solve. {
	/**
	 * The kana card currently being answered, or <tt>null</tt> before the 
	 * first game starts.
	 */
	private KanaCell currentCards;
	//}

	/**
	 * Font used for labelling cards with romaji.
	 */
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	//Kana font data, used when creating fonts {
	/**
	 * The raw font glyph data.
	 */
	private byte[] fontData;
	//}

	/*
	 * Resources used by the exit, help, option and title screens {
	 */
	private List optionList;
	private ChoiceGroup kanaTypeGroup;
	private ChoiceGroup choicesGroup;
	private ChoiceGroup groupsGroup;
	private ChoiceGroup romajiGroup;
	private ChoiceGroup comboGroup;
	private ChoiceGroup miscGroup;
	//} Resources used by the exit, help, option and title screens

	private String[] kanaGroupNames =
	{"a", "ka", "sa", "ta", "na", "ha", "ma", "ya", "ra", "wa", "n"};
	private boolean needsBackground;

	/**
	 * Flag indicating whether a game has been saved. This is used to determine
	 * whether the "continue" option should be added to the main menu.
	 */
	private boolean hasSavedGame;

	/**
	 * Last screen which was not a help item screen.
	 */
	private int lastMenuScreen;

	/**
	 * The help screen item currently being viewed
	 */
	private int helpIndex;

	/**
	 * Error message associated with SC_ERROR
	 */
	private String errorMessage;

	/**
	 * The URL of the website shown on the About screen.
	 */
	private String siteUrl = "www.mobile-learning.example";

	/**
	 * The URL of the website shown on the expiry screen.
	 *
	 * This can be overridden by the "rs" application property.
	 */
	private String siteUrlOverride = siteUrl;

	/**
	 * The list of titles shown on the help screen.
	 */
	private final static String[] helpTitles =
	{
			"Overview",
			"Card Types",
			"Choose Kana Options",
			"Controls",
			"Drawing Kana",
	};

	/**
	 * The corresponding help text shown by the MIDlet.
	 */
	private final static String[] helpTexts =
	{
			"The idea of KanaQ is simply to test the player's kana knowledge by presenting a series of kana cards, where each card contains a central \"question\" square surrounded by a selection of \"answer\" squares.\n\nWhen the player selects the correct answer square, the incorrect answers will disappear and the card will be discarded.\n\nWhen an incorrect answer is selected, the card is put back in the pack and will come up again later.\n\nThe game ends when the player has correctly answered all the cards.",
			"There are 2 types of cards:\n\n1) Cards where a kana symbol is displayed in the central question square and the user must select from romaji answer squares.\n\n2) Cards where romaji is displayed in the central question square and the user must select from kana answer squares.\n\nEach of these 2 types can be displayed in either 4-answer or 8-answer modes, depending on the which you choose in the \"Choose Kana Options\" screen.",
			"The \"Choose Kana Options\" screen is where the player can choose which kana to include in their next card set.\n\nThe exact layout of this screen is phone-dependent - some are more user-friendly than others - but the various options allow a great deal of flexibility in selecting which kana to focus learning on.",
			"Controls are very simple, but depend on the input hardware the player's phone provides (keys, directional pad, stylus).\n\nBasically, the answer squares are arranged to match the numeric keypad on most regular phones, so the top left square is \"1\", the top middle square is \"2\", etc..\n\nIn addition to this, a directional controller can be used to select squares, with \"up\" being the top middle square, \"left\" being the middle left square, etc..\n\nPhones with a stylus allow the user to simply pick squares by clicking on them.",
			"Phones equipped with PDA-style styluses have an extra feature in KanaQ where the player can practice drawing kana using the stylus.\n\nOn phones with a stylus, the option to draw a kana will be present in the menu on the kana card screen.\n\nNote that KanaQ cannot determine whether a kana has been drawn correctly - the player has to decide that for themself!",
	};

	/*
	 * The captions used on the option screen.
	 */
	private final static String[] kanaTypeNames =
	{"Hiragana", "Katakana"};

	private final static String[] choiceNames =
	{"4", "8"};

	private final static String[] romajiNames =
	{"Kunreishiki", "Nipponshiki", "Hepburn"};

	private final static String[] comboNames =
	{"Single kana", "Combined kana"};

	private final static String[] miscNames =
	{"Voiced and semi-voiced", "Modern katakana", "Obsolete"};

	/**
	 * The command to be handled on the next cycle of the update process.
	 */
	private Command pendingCommand;

	/**
	 * Command which handles all kinds of select operations.
	 */
	private Command selectCmd;

	/**
	 * Command used to return to the previous screen
	 */
	private Command backCmd;

	/**
	 * Command used to dismiss the result screen
	 */
	private Command finishCmd;

	/**
	 * Command used to clear the drawing pad
	 */
	private Command clearCmd;

	/**
	 * Command used to start a game from the option screen
	 */
	private Command continueCmd;

	/**
	 * Command used to leave the MIDlet
	 */
	private Command exitAppCmd;

	// Public methods provided on KanaQCanvas
	/**
	 * Initialize the KanaQCanvas.
	 */
	public final void start(KanaQMIDlet midlet)
	{
		// Record the link to the calling MIDlet, set this object as the command 
		// listener of the caller.
		this.midlet = midlet;
		this.setCommandListener(this);

		display = Display.getDisplay(this.midlet);
		appTitle = this.midlet.readAppProperty("MIDlet-Name");
		String rs = this.midlet.readAppProperty("rs");
		if (rs != null)
		{
			siteUrlOverride = rs;
		}
		if (appTitle == null)
		{
			appTitle = "KanaQ";
		}

		// Determine whether this MIDlet has expired.
		String ts;
		{
			// Use the "ts" application property for the date. Otherwise, fall 
			// back on the contents of a "ts.bin" resource.
			ts = this.midlet.readAppProperty("ts");
			if (ts == null)
			{
				byte[] tsResource = loadResource("/ts.bin");
				if (tsResource != null)
				{ ts = KanaCodec.bytesToString(tsResource); }
			}
		}

		{
			exitAppCmd = new Command("Exit App.", Command.EXIT, 1);
			boolean expired = false;

			if (ts == null)
			{
				expired = true;
			}
			else
			{
				long expiryDate = KanaCodec.decodeKey(ts);
				long now = System.currentTimeMillis();

				// A missing date or a decoded value of 0 counts as expired.
				if (expiryDate == 0)
				{
					expired = true;
				}
				else if (KanaCodec.hasFlag(expiryDate))
				{
					// The value is a period relative to the first run: the 
					// expiry date is computed once and kept in an RMS.
					try
					{
						// The expiry date is computed on the first run and stored in record 1 of
						// "KanaQ_ts". Later runs read it back, so reinstalling the options does
						// not reset it.
						RecordStore store = RecordStore.openRecordStore("KanaQ_ts", true);

						// First run--compute expiry date and save it in the RMS.
						if (store.getNumRecords() == 0)
						{
							long days = KanaCodec.clearFlag(expiryDate);
							expiryDate = now + days;
							long seconds = expiryDate;

							// Save the expiry date.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							dos.writeLong(seconds);
							byte[] serialized = baos.toByteArray();
							dos.close();
							store.addRecord(serialized, 0, serialized.length);
						}
						else
						{
							// Read and use the stored expiry date.
							byte[] serialized = store.getRecord(1);
							DataInputStream dis = new DataInputStream(
									new ByteArrayInputStream(serialized));
							expiryDate = dis.readLong();
							dis.close();
						}
						store.closeRecordStore();
					}
					catch (Exception e)
					{
						// Any record store failure is treated as expired.
						expired = true;
						System.out.println(e.toString());
					}
				}

				// If expired isn't already true then compare the expiry date against 
				// the current time. Expired if and only if the date has passed.
				if (!expired)
				{
					// calendar is set only when the date was decoded without error. The About
					// screen shows the expiry date only when calendar is set.
					calendar = Calendar.getInstance();
					calendar.setTime(new Date(expiryDate));
					expired = (expiryDate < now);
				}
			}

			// Show an "expired" screen so users know they need to download a 
			// newer version.
			if (expired && !midlet.disabled)
			{
				// This returns before the game thread starts. Only exitAppCmd, handled directly in
				// commandAction(), can leave this screen.
				Form about = new Form(appTitle);
				Form f = about;
				String msg = "This MIDlet has expired!\n\nPlease download the latest version from ".concat(siteUrlOverride);
				f.append("\n".concat(msg));
				about.addCommand(exitAppCmd);
				about.setCommandListener(this);
				display.setCurrent(about);
				return;
			}
		}

		// Load the user's stored preferences.
		loadOptions();

		// On with the game!
		this.thread = new Thread(this);
		this.viewX = 0;
		this.viewY = 0;
		this.viewWidth = this.getWidth();
		this.viewHeight = this.getHeight();

		// Set up stuff required for phones with pointer events.
		if (hasPointerEvents())
		{
			// Ring buffers for passing pointerPressed(), pointerReleased() and 
			// pointerDragged() events to the game thread.
			// The buffers exist whenever press events are supported, since every press is queued.
			// The drawing pad needs drag events too.
			hasPointer = hasPointerMotionEvents();
			pointerX = new int[20];
			pointerY = new int[pointerX.length];
			// Slot 0 is marked as a break, so the first segment after a reset never joins a stale
			// point in the last slot.
			pointerX[0] = -1;
		}

		// The splash screen must be set up before the thread starts, because updateGame() reads
		// loadingForm on the first frame.
		startScreen(SC_TITLE);
		thread.start();
	}

	/**
	 * Load a resource.
	 */
	private byte[] loadResource(String path)
	{
		try
		{
			InputStream in = this.getClass().getResourceAsStream(path);
			if (in == null)
			{
				return null;
			}
			DataInputStream dis = new DataInputStream(in);
			byte[] data = StreamUtil.readAll(dis);
			dis.close();
			return data;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Draws the card screen or the drawing pad.
	 */
	public final void paint(Graphics g)
	{
		if (screen == SC_CARDS)
		{
			// Cards
			drawBoard(g, viewX, viewY, viewWidth, viewHeight, 0,0, currentCards);
			// Border around the cards, outside the last card's clip.
			g.setColor(0);
			g.setClip(viewX, viewY, viewWidth, viewHeight);
			// The 1 is subtracted for the same reason as in drawCell(): drawRect() covers one
			// extra pixel in each direction.
			g.drawRect(viewX, viewY, viewWidth - 1, viewHeight - 1);
		}
		else if (screen == SC_PAD)
		{
			if (needsFullRepaint)
			{
				// Clear the pad and redraw the kana behind it.
				needsFullRepaint = false;
				g.setColor(0xFFFFFF);
				g.fillRect(viewX, viewY, viewWidth, viewHeight);
				needsBackground = true;
			}

			if (needsBackground)
			{
				needsBackground = false;
				// The current kana is drawn in the corner as a model to trace. This is done only
				// for kind 0 cards, where the centre holds kana.
				String text = session.currentCell().getCenterReading();
				if (session.currentCell().kind == 0)
				{
					kanaFont.drawText(g, text, viewX + 1, viewY + 1, Graphics.TOP | Graphics.LEFT, 0);
				}
			}

			// Process all events that occurred since the last frame.
			while (pointerTail != pointerHead)
			{
				// A segment is drawn from the previous slot to this one only when both ends are
				// pen-down points. A release is stored with x = -1, so it breaks the stroke. The
				// loop stops when tail reaches head, so the newest point is joined once the next
				// event arrives.
				int prevTail = (pointerTail == 0 ? pointerX.length : pointerTail) - 1;
				if ((pointerX[prevTail] != -1) && (pointerX[pointerTail] != -1))
				{
					g.setColor(0);
					g.drawLine(pointerX[prevTail], pointerY[prevTail], pointerX[pointerTail], pointerY[pointerTail]);
				}

				pointerTail++;
				if (pointerTail == pointerX.length)
				{
					pointerTail = 0;
				}
			}
		}
	}

	final public void showNotify()
	{
		// This is called when the canvas becomes visible again, for example on returning from a
		// Form. The whole board is redrawn in case it was overwritten.
		needsRepaint = true;
		needsFullRepaint = true;
	}

	/**
	 * Draw the board.
	 */
	private void drawBoard(Graphics g, int x, int y, int width, int height,
			int dx, int dy, KanaCell cards)
	{
		// Blank the whole board.
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);

		// Draw all cards labelled with the appropriate readings.
		g.setColor(0);
		g.setClip(x, y, width, height);
		for (int slot = 0; slot < 9; slot += 1)
		{
			drawCell(g, cards, slot, cellX[slot], cellY[slot], cellWidth, cellHeight);
		}
	}

	// Draw one card at a particular position.
	private void drawCell(Graphics g, KanaCell cards, int slot,
			int xx, int yy, int w, int h)
	{
		// Do we draw this card?
		if ( !cards.isSlotEnabled(slot)) return;
		// Once the card is solved, only the question and the chosen answer stay visible.
		if ((cards.isSolved()) && (slot != 4) && (slot != cards.slot)) return;

		// Set the display area for this card.
		g.setClip(xx, yy, w, h);

		// Draw the card's reading: kana with the kana font, romaji with the 
		// system font.
		String reading = cards.getReading(slot);
		// Kana are drawn with the kana font: the centre on kind 0 cards, and the answers on kind 1
		// cards. Everything else is romaji in the system font.
		if (((cards.kind == 0) && (slot == 4)) ||
				((cards.kind == 1) && (slot != 4))
				)
		{
			kanaFont.drawText(g, reading, xx + (w / 2), yy + (h / 2), Graphics.HCENTER | Graphics.VCENTER, 0);
		}
		else
		{
			g.setFont(this.font);
			// MIDP does not allow VCENTER for drawString(), so the text is moved up by half the
			// font height and anchored at TOP.
			int yTrim = this.font.getHeight() / 2;
			g.drawString(reading, xx + (w / 2), yy + (h / 2) - yTrim, Graphics.HCENTER | Graphics.TOP);
		}

		// Draw a big X over any inactive answer cards.
		if ((slot != 4) && !cards.isEnabled(slot))
		{
			// The cross marks an answer that is still on the card but already ruled out.
			g.drawLine(xx, yy, xx + w - 1, yy + h - 1);
			g.drawLine(xx, yy + h - 1, xx + w - 1, yy);
		}

		// Draw the card's border
		g.setColor(0);
		// drawRect() covers width + 1 by height + 1 pixels, so 1 is subtracted to stay inside the
		// card.
		g.drawRect(xx, yy, w - 1, h - 1);
	}

	/**
	 * Prepare to a display a particular set of cards.
	 */
	private void prepareCards()
	{
		// Build a font holding only the characters shown on the current card.
		KanaCell cards = session.currentCell();
		String s = cards.getCenterReading();
		// The font only needs glyphs drawn with it. Kind 0 cards use it only for the centre, and
		// kind 1 cards also use it for the answers.
		if (cards.kind == 1)
		{
			for (int slot = 0; slot < 9; slot += 1)
			{
				String reading = cards.getReading(slot);
				if ((reading != null) && (slot != 4))
				{
					s = s.concat(reading);
				}
			}
		}

		String letters = "";
		for (int i = 0; i < s.length(); i += 1)
		{
			char c = s.charAt(i);
			if (letters.indexOf(c) == -1)
			{
				// trim() removes a leading or trailing space, so no glyph is requested for it.
				// Each character is added once.
				letters = letters.concat(String.valueOf(c)).trim();
			}
		}
		kanaFont = createFont(letters.toCharArray());

		// Make sure the cards are ready to display.
		currentCards = cards;
		setPhase(GP_IDLE);

		// The player is still on the game board--only a repaint is needed.
		needsRepaint = true;
	}

	/**
	 * Create and return a new KanaFont instance.
	 */
	private KanaFont createFont(char[] letters)
	{
		KanaFont font = null;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(fontData);
			DataInputStream dis = new DataInputStream(bais);
			font = new KanaFont(dis, letters, 0xFFFFFF, 0);
			dis.close();
		}
		catch (IOException e)
		{
		}
		return font;
	}

	/**
	 * Record gameplay phase transitions.
	 */
	private void setPhase(int phase)
	{
		this.phase = phase;
		phaseTimer = 0;
		pointerDown = false;
	}

	/**
	 * Stop the game.
	 */
	public final void stopThread()
	{
		try
		{
			if (thread != null)
			{
				thread = null;
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Called at the beginning of every frame to process the current keypress and pen sequence (if any).
	 */
	private void updateGame()
	{
		if (pendingCommand != null)
		{
			// Cleared before it is handled, so a command given meanwhile waits for the next frame.
			Command command = pendingCommand;
			pendingCommand = null;
			handleCommand(command);
		}

		if (screen == SC_SPLASH)
		{
			// The loading work waits until the "Loading..." form is actually visible, so the user
			// sees it while resources are prepared.
			if (loadingForm.isShown())
			{
				configureLayout();
				// configureLayout() may replace nextScreen with SC_ERROR, so nextScreen must be
				// read after it runs. showScreen() then clears it when leaving the splash screen.
				showScreen(nextScreen);
			}
		}
		else if (screen == SC_CARDS)
		{
			// The timer advances by the nominal frame delay, not by measured time. At 33 ms per
			// frame, 750 is reached on the 23rd frame.
			this.phaseTimer += frameDelay;
			switch (phase)
			{
			case GP_IDLE:
				// Turn a pen press on a card into the matching number key.
				if (pointerDown)
				{
					pointerDown = false;
					for (int slot = 0; slot < 9; slot += 1)
					{
						// The ranges are half-open and cells do not overlap, so at most one slot
						// matches. A touch in the padding leaves pendingKey unchanged.
						if ((touchX >= (cellX[slot])) &&
								(touchX < (cellX[slot] + cellWidth)) &&
								(touchY >= cellY[slot]) &&
								(touchY < (cellY[slot] + cellHeight)))
						{
							// Generate an ASCII keycode for this slot
							pendingKey = Canvas.KEY_NUM1 + slot;
						}
					}
				}

				if (pendingKey != Integer.MAX_VALUE)
				{
					int k = -1;
					switch (pendingKey)
					{
					case Canvas.KEY_STAR:
					case KEY_POUND: break;
					case Canvas.KEY_NUM1:
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM3:
					case Canvas.KEY_NUM4:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM7:
					case Canvas.KEY_NUM8:
					case Canvas.KEY_NUM9:
						// KEY_NUM1 to KEY_NUM9 are the consecutive character codes '1' to '9'.
						// Subtracting KEY_NUM1 gives slot 0 to 8 in keypad order, for example '7'
						// gives slot 6. '5' is left out because slot 4 is the question card.
						k = pendingKey - Canvas.KEY_NUM1;
						break;

					case Canvas.KEY_NUM5:
					default:
					{
						switch (getGameAction(pendingKey))
						{
						// Directions map to the edge-middle slots of the 3x3 grid: up 1, left 3,
						// right 5, down 7. Fire and the game keys leave k at -1, so they answer
						// nothing.
						case Canvas.LEFT:	k = 3; break;
						case Canvas.RIGHT:	k = 5; break;
						case Canvas.UP:		k = 1; break;
						case Canvas.DOWN:	k = 7; break;
						case Canvas.FIRE:   break;
						case Canvas.GAME_A:	break;
						case Canvas.GAME_B:	break;
						case Canvas.GAME_C:	break;
						case Canvas.GAME_D:	break;
						}
					}
					break;
					}

					// isSlotEnabled() decides whether the slot is on this card at all.
					// answerCard() then also requires isEnabled(), so an answer already crossed
					// out is ignored.
					if ((k != -1) && session.currentCell().isSlotEnabled(k))
					{
						answerCard(k);
					}
					pendingKey = Integer.MAX_VALUE;
				}
				break;

			case GP_DISAPPEAR:
				// If the action has finished then show the next set of cards.
				if (phaseTimer >= 750)
				{
					// When every card has been answered correctly the results are shown. Otherwise
					// the next card is prepared, which returns the phase to GP_IDLE.
					if (session.correct == session.cellCount())
					{
						showScreen(SC_REPORT);
					}
					else
					{
						prepareCards();
					}
				}
				break;
			}
		}
	}

	/**
	 * The game loop handles input and commands, then repaints only on the card or pad screens when
	 * something has changed.
	 */
	public final void run()
	{
		try
		{
			while (this.thread != null)
			{
				long start = System.currentTimeMillis();
				updateGame();
				if ((screen == SC_CARDS) || (screen == SC_PAD))
				{
					if (needsRepaint)
					{
						// The game board needs refreshing.
						needsRepaint = false;
						repaint();
						serviceRepaints();
					}
				}

				long elapsed = System.currentTimeMillis() - start;
				if (elapsed < frameDelay)
				{
					// The thread sleeps for what is left of the 33 ms frame. A slower frame runs
					// the next one at once.
					Thread.sleep(frameDelay - elapsed);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		// This is reached both when the thread is cleared and after an uncaught exception. Either
		// way the MIDlet is destroyed.
		this.midlet.destroyApp(true);
	}

	/**
	 * Prepares the screen that follows the splash screen.
	 */
	private void configureLayout()
	{
		switch (nextScreen)
		{
		case SC_TITLE:
		{
			// Prepare all of the commands used in the game.
			selectCmd = new Command("Select", Command.OK, 1);
			backCmd = new Command("Back", Command.BACK, 1);
			finishCmd = new Command("Finish", Command.SCREEN, 1);
			statusCmd = new Command("Status", Command.SCREEN, 1);
			saveCmd = new Command("Save Game", Command.SCREEN, 1);
			exitCmd = new Command("Exit Game", Command.SCREEN, 1);
			drawCmd = new Command("Draw Kana", Command.SCREEN, 1);
			helpCmd = new Command("Help", Command.SCREEN, 1);
			clearCmd = new Command("Clear Screen", Command.SCREEN, 1);
			continueCmd = new Command("Continue", Command.SCREEN, 1);

			fontData = loadResource("/kfont.bin");

			// Find out whether a saved game exists.
			try
			{
				RecordStore rstore = RecordStore.openRecordStore("KanaQ", true);

				// Record 1 always exists; it is empty when no game is saved.
				if (rstore.getNumRecords() == 0)
				{
					rstore.addRecord(null, 0, 0);
				}
				// A zero-length record means no saved game exists.
				hasSavedGame = (rstore.getRecordSize(1) > 0);
				rstore.closeRecordStore();
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}

			// Compute the sizes of cards and gaps between them.
			kanaFont = createFont(new char[] {Kana.rangeStart(0)});

			// The minimum card holds two glyphs side by side, or one glyph high, plus 4 pixels for
			// the border.
			int minCardWidth = kanaFont.width * 2 + 4;    // +4 for border
			int minCardHeight = kanaFont.height + 4;  // +4 for border

			// Both gaps start as a tenth of a third of the view width.
			int cardPaddingX = (viewWidth / 3) / 10;
			int cardPaddingY = cardPaddingX;
			int cardWidth = (viewWidth - (cardPaddingX * 4)) / 3;
			int cardHeight = (viewHeight - (cardPaddingY * 4)) / 3;

			if (cardWidth < minCardWidth)
			{
				cardWidth = minCardWidth;
				// The leftover space is split into 4 gaps. If even the minimum cards do not fit,
				// the padding becomes 0 and the card shrinks by 4. For example, 128 pixels with a
				// minimum of 50 gives (128 - 150) / 4 = -5, so the padding is 0 and the width is
				// 46.
				cardPaddingX = (viewWidth - (3 * cardWidth)) / 4;
				if (cardPaddingX < 0)
				{
					cardPaddingX = 0;
					cardWidth -= 4;
				}
			}

			if (cardHeight < minCardHeight)
			{
				cardHeight = minCardHeight;
				cardPaddingY = (viewHeight - (3 * cardHeight)) / 4;
				if (cardPaddingY < 0)
				{
					cardPaddingY = 0;
					cardHeight -= 4;
				}
			}

			int deltaX = cardPaddingX + cardWidth;
			int deltaY = cardPaddingY + cardHeight;

			// Set the fields that are later used to draw the board.
			cellX = new int[9];
			cellY = new int[9];
			cellWidth = cardWidth;
			cellHeight = cardHeight;
			for (int i = 0; i < 9; i += 1)
			{
				// Slots are numbered row by row, 0 to 8: column i % 3, row i / 3. Slot 4 is the
				// centre question card.
				cellX[i] = cardPaddingX + (deltaX * (i % 3));
				cellY[i] = cardPaddingY + (deltaY * (i / 3));
			}
			return;
		}

		case SC_CARDS:
		{
			// Continue the saved game or start a new one from the chosen options.
			if (!startGame(continueFlag))
			{
				errorMessage = "You've chosen too few kana groups to make enough answers to fill each card.\n\nPlease select more groups.";
				// The splash screen is never recorded as previousScreen, so Back from this error
				// returns to the option screen that started the game.
				nextScreen = SC_ERROR;

			}
			break;
		}
		}
	}

	/**
	 * Every screen change passes through this method.
	 */
	private boolean showScreen(int show)
	{
		// The game timer only runs while the card screen is shown.
		switch (screen)
		{
		case SC_CARDS:
			// update game time
			gameElapsed += (System.currentTimeMillis() - screenStartTime);
			break;

		case SC_SPLASH:
			nextScreen = -1;
			break;
		}

		// Record that the current screen is about to disappear. The splash screen 
		// is not recorded as a previousScreen, so the Back button does not return to 
		// it.
		if (screen != SC_SPLASH) previousScreen = screen;

		// Update the "current" screen, then build the new screen and show it.
		screen = show;
		Displayable displayable;

		switch (screen)
		{
		case SC_SPLASH:
		{
			Form form = new Form("KanaQ");
			form.append(new StringItem(null, "\n".concat("Loading...")));
			display.setCurrent(form);
			loadingForm = form;
			break;
		}

		case SC_TITLE:
		{
			List list = new List(appTitle, List.IMPLICIT);
			list.append("New Game", null);
			if (hasSavedGame)
			{
				list.append("Continue Game", null);
			}
			list.append("Help", null);
			list.append("About", null);
			if (!midlet.disabled)
			{
				list.append("Exit App.", null);
			}
			displayable = list;
			displayable.addCommand(selectCmd);
			displayable.setCommandListener(this);
			optionList = list;
			display.setCurrent(displayable);
			break;
		}

		case SC_CARDS:
		{
			// Command processing
			removeCommand(clearCmd);
			removeCommand(backCmd);
			addCommand(statusCmd);
			if (this.hasPointer) {addCommand(this.drawCmd);}
			addCommand(helpCmd);
			addCommand(saveCmd);
			addCommand(exitCmd);

			needsRepaint = true;
			display.setCurrent(this);
			break;
		}

		case SC_STATUS:
		{
			// This is the status screen, and it looks like this:
			//
			//  Total no. of cards: 10
			//             Correct: 9
			//  Correct first time: 8
			//           Incorrect: 5
			//           Remaining: 1
			//  Incorrect guesses of current card: 0
			//       Game duration: 0:01:20
			Form f = new Form("Status");

			// Compute # correct, wrong, to finish
			int finish = session.cellCount();
			int right = session.correct;

			String s = formatField("Total no. of cards", String.valueOf(finish));
			f.append("\n".concat(s));
			s = formatField("Correct", String.valueOf(right));
			f.append(s);
			s = formatField("Correct first time", String.valueOf(session.perfectCount));
			f.append(s);
			s = formatField("Incorrect", String.valueOf(session.wrong));
			f.append(s);
			s = formatField("Remaining", String.valueOf(finish - right));
			f.append(s);
			s = formatField("Incorrect guesses of current card", String.valueOf(session.currentCell().misses));
			f.append(s);
			s = formatField("Game duration", formatDuration(gameElapsed));
			f.append(s);

			displayable = f;
			displayable.addCommand(backCmd);
			displayable.setCommandListener(this);
			display.setCurrent(displayable);
			break;
		}

		case SC_REPORT:
		{
			// This is the results screen, and it looks like this:
			//
			//  Total no. of cards: 10
			//  Correct first time: 8
			//           Incorrect: 5
			//       Game duration: 0:01:20
			Form form = new Form("Results");

			String s = formatField("Total no. of cards", String.valueOf(session.cellCount()));
			form.append("\n".concat(s));
			s = formatField("Correct first time", String.valueOf(session.perfectCount));
			form.append(s);
			s = formatField("Incorrect", String.valueOf(session.wrong));
			form.append(s);
			s = formatField("Game duration", formatDuration(gameElapsed));
			form.append(s);

			displayable = form;
			displayable.addCommand(finishCmd);
			displayable.setCommandListener(this);
			display.setCurrent(displayable);
			break;
		}

		case SC_OPTIONS:
		{
			Form form = new Form("Choose Kana Options");
			kanaTypeGroup = new ChoiceGroup("Kana type", ChoiceGroup.EXCLUSIVE, kanaTypeNames, null);
			choicesGroup = new ChoiceGroup("Choices per card", ChoiceGroup.EXCLUSIVE, choiceNames, null);
			romajiGroup  = new ChoiceGroup("Romaji Type", ChoiceGroup.EXCLUSIVE, romajiNames, null);
			comboGroup   = new ChoiceGroup("Single/Combined", ChoiceGroup.EXCLUSIVE, comboNames, null);
			groupsGroup  = new ChoiceGroup("Kana groups", ChoiceGroup.MULTIPLE, kanaGroupNames, null);
			miscGroup    = new ChoiceGroup("Misc.", ChoiceGroup.MULTIPLE, miscNames, null);
			applyOptionsToUi();
			form.append(kanaTypeGroup);
			form.append(choicesGroup);
			form.append(romajiGroup);
			form.append(comboGroup);
			form.append(miscGroup);
			form.append(groupsGroup);

			displayable = form;
			displayable.addCommand(continueCmd);
			displayable.addCommand(backCmd);
			displayable.setCommandListener(this);
			display.setCurrent(displayable);
			break;
		}

		case SC_ABOUT:
		{
			// Show the title, version, credits and expiry date.
			Form form = new Form("About");
			String version = midlet.readAppProperty("MIDlet-Version");
			form.append("\n".concat(appTitle.concat("\n")));
			if (version != null)
			{
				String ver = "Version".concat(":".concat(version.concat("\n")));
				form.append("\n".concat(ver));
			}

			final String credits = "For additional information on this and other mobile language learning products, please visit %0\n\nCopyright Alex Sample 2003-2010";
			String text = formatMessage(credits, new Object[]{siteUrl});
			form.append("\n".concat(text.concat("\n")));
			if (this.calendar != null)
			{
				String cal = calendar.toString();
				// A toString() containing '@' looks like the default object text, so the Date's
				// own text is used instead.
				if (cal.indexOf('@') != -1)
				{
					cal = calendar.getTime().toString();
				}

				form.append("\n".concat("Expires: ".concat(cal.concat("\n\n"))));
			}
			displayable = form;
			displayable.addCommand(backCmd);
			displayable.setCommandListener(this);
			display.setCurrent(displayable);
			break;
		}

		case SC_ASK:
		{
			// Generate a List, make it current and watch for the select command. 
			// It looks like this:
			//   Save and exit
			//   Exit without saving
			//   Back
			List list = new List("Exit Game", List.IMPLICIT);
			list.append("Save and exit", null);
			list.append("Exit without saving", null);
			list.append("Back", null);
			displayable = list;
			displayable.addCommand(selectCmd);
			displayable.setCommandListener(this);
			optionList = list;
			display.setCurrent(displayable);
			break;
		}

		case SC_HELP:
		{
			// Remember where the help was opened from, unless returning from a 
			// help item.
			if (previousScreen != SC_HELP_ITEM)
			{
				lastMenuScreen = previousScreen;
			}

			// Create a List of help options.
			List lst = new List("Help", List.IMPLICIT);
			for (int i = 0; i < helpTitles.length; i++)
			{
				lst.append(helpTitles[i], null);
			}
			displayable = lst;
			displayable.addCommand(selectCmd);
			displayable.addCommand(backCmd);
			displayable.setCommandListener(this);
			optionList = lst;
			display.setCurrent(displayable);
			break;
		}

		case SC_HELP_ITEM:
		{
			Form frm = new Form(helpTitles[helpIndex]);
			frm.append("\n".concat(helpTexts[helpIndex].concat("\n\n")));

			displayable = frm;
			displayable.addCommand(backCmd);
			displayable.setCommandListener(this);
			display.setCurrent(displayable);
			break;
		}

		case SC_ERROR:
		{
			Form frm = new Form("Error");
			frm.append("\n".concat(errorMessage).concat("\n\n"));

			displayable = frm;
			displayable.addCommand(backCmd);
			displayable.setCommandListener(this);
			display.setCurrent(displayable);
			break;
		}

		case SC_PAD:
		{
			// Command processing
			removeCommand(statusCmd);
			if (this.hasPointer) {removeCommand(this.drawCmd);}
			removeCommand(helpCmd);
			removeCommand(saveCmd);
			removeCommand(exitCmd);

			// The pad is drawn on this same canvas, which is already current, so only the commands
			// change and setCurrent() is not needed. Returning to SC_CARDS adds the card commands
			// back.
			addCommand(clearCmd);
			addCommand(backCmd);
			needsFullRepaint = true;
			needsRepaint = true;
			break;
		}
		}

		// Save the time that this screen was first displayed.
		screenStartTime = System.currentTimeMillis();

		// Discard input queues that become unused when a screen change takes place.
		this.pendingKey = Integer.MAX_VALUE;
		// Keys and pen events queued for the old screen are dropped so they cannot answer a card
		// on the new one.
		if (this.pointerX != null)
		{
			pointerDown = false;
			pointerHead = 0;
			pointerTail = 0;
			// Resetting head and tail to 0 empties the queue, and the break in slot 0 keeps the
			// next stroke from joining old points.
			pointerX[0] = -1;
		}

		return true;
	}

	/**
	 * Show the splash screen, then the given screen once it has been prepared.
	 */
	private void startScreen(int nextScreen)
	{
		this.nextScreen = nextScreen;
		this.showScreen(SC_SPLASH);
	}

	/**
	 * Continue the saved game, or start a new game from the option screen.
	 *
	 * Returns false if the chosen options give too few cards.
	 */
	private boolean startGame(boolean continueGame)
	{
		if (continueGame)
		{
			try
			{
				RecordStore rstore = RecordStore.openRecordStore("KanaQ", false);
				byte[] bytes = rstore.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
				// The read order, a long followed by the deck, must match the write order in
				// saveGame().
				gameElapsed = dis.readLong();
				session = new KanaDeck(dis);
				dis.close();
				rstore.closeRecordStore();
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}
		}
		else
		{
			// Take the options from the option screen, store them and build a 
			// new deck from them.
			readOptionsFromUi();
			saveOptions();
			session = new KanaDeck(romajiType, kanaType, comboMask, groupMask, miscFlags, choiceMode);
			// An empty deck makes configureLayout() show the error screen instead of the cards.
			if ( !session.hasCells())
			{
				return false;
			}
			session.shuffle();
			gameElapsed = 0;
		}

		prepareCards();
		return true;
	}

	/**
	 * This sets the option controls from the current option fields. It is the reverse of
	 * readOptionsFromUi().
	 */
	private void applyOptionsToUi()
	{
		// Checkboxes for types of kana {
		romajiGroup.setSelectedIndex(romajiType, true);
		kanaTypeGroup.setSelectedIndex(((kanaType & Kana.kanaTypeBits[0]) != 0) ? 0 : 1, true);
		// Only bit 1 is tested: 10 (binary 1010) selects "4" and 12 (binary 1100) selects "8".
		choicesGroup.setSelectedIndex(((choiceMode & KanaDeck.DISABLE_CORNERS) != 0) ? 0 : 1, true);
		for (int i = 0; i < groupsGroup.size(); i += 1)
		{
			boolean sel = ((groupMask & Kana.kanaGroupBit(i)) != 0);
			groupsGroup.setSelectedIndex(i, sel);
		}

		// Extra choicemodes {
		comboGroup.setSelectedIndex(((comboMask & Kana.MASK_SINGLE) != 0) ? 0 : 1, true);
		for (int i = 0; i < miscGroup.size(); i += 1)
		{
			// The items are found by caption, so these strings must match miscNames exactly. A
			// checked item means the subgroup is included, and a set flag means it is excluded.
			if (miscGroup.getString(i).compareTo("Voiced and semi-voiced") == 0)
			{
				// The item is shown unchecked if either bit 4 or bit 5 is set.
				miscGroup.setSelectedIndex(i, ((miscFlags & 0x30) == 0));
			}
			else if (miscGroup.getString(i).compareTo("Modern katakana") == 0)
			{
				miscGroup.setSelectedIndex(i, ((miscFlags & Kana.MASK_EXTRA) == 0));
			}
			else if (miscGroup.getString(i).compareTo("Obsolete") == 0)
			{
				miscGroup.setSelectedIndex(i, ((miscFlags & 4) == 0));
			}
		}
	}

	/**
	 * This reads every option control into the option fields, building new masks rather than
	 * changing the old ones.
	 */
	private void readOptionsFromUi()
	{
		// Checkboxes for types of kana
		int romajiType = romajiGroup.getSelectedIndex();
		int groupMask = 0;
		// Bit 3 always starts set. Each unchecked misc item then adds its exclusion bits.
		int miscFlags = 8;

		// Index 0 gives 1 (Hiragana) and index 1 gives 2 (Katakana). applyOptionsToUi() tests bit
		// 0 to reverse this.
		int kanaType = ((kanaTypeGroup.getSelectedIndex() == 0) ? Kana.kanaTypeBits[0] : Kana.kanaTypeBits[1]);
		int choiceMode = ((choicesGroup.getSelectedIndex() == 0) ? 10 : 12);

		for (int i = 0; i < groupsGroup.size(); i += 1)
		{
			if (groupsGroup.isSelected(i))
			{
				// Groups are matched by index, so the order of kanaGroupNames must follow
				// Kana.kanaGroupBit().
				groupMask |= Kana.kanaGroupBit(i);
			}
		}

		// Extra choicemodes
		int comboMask = ((comboGroup.getSelectedIndex() == 0) ? Kana.MASK_SINGLE : Kana.MASK_DIGRAPH);
		for (int i = 0; i < miscGroup.size(); i += 1)
		{
			boolean sel = miscGroup.isSelected(i);
			if ( !sel)
			{
				if (miscGroup.getString(i).compareTo("Voiced and semi-voiced") == 0)
				{
					miscFlags |= 0x30;
				}
				else if (miscGroup.getString(i).compareTo("Modern katakana") == 0)
				{
					miscFlags |= Kana.MASK_EXTRA;
				}
				else if (miscGroup.getString(i).compareTo("Obsolete") == 0)
				{
					miscFlags |= 4;
				}
			}
		}

		this.romajiType = romajiType;
		this.kanaType = kanaType;
		this.comboMask = comboMask;
		this.groupMask = groupMask;
		this.miscFlags = miscFlags;
		this.choiceMode = choiceMode;
	}

	/**
	 * Save the values on the option screen into the "KanaQ_gp" RecordStore.
	 *
	 * This way the user doesn't have to manually specify options each time 
	 * he plays.
	 */
	private void saveOptions()
	{
		// If it's been saved before then replace the existing record, if not then
		// add a new one.
		try
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream(24);
			DataOutputStream dos = new DataOutputStream(data);
			// Six ints make 24 bytes. loadOptions() reads them back in exactly this order.
			dos.writeInt(romajiType);
			dos.writeInt(kanaType);
			dos.writeInt(comboMask);
			dos.writeInt(groupMask);
			dos.writeInt(miscFlags);
			dos.writeInt(choiceMode);
			dos.close();

			// The store is opened without creating it; loadOptions() creates it at startup.
			RecordStore rstore = RecordStore.openRecordStore("KanaQ_gp", false);
			byte[] bytes= data.toByteArray();
			if (rstore.getNumRecords() == 0)
			{
				rstore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				rstore.setRecord(1, bytes, 0, bytes.length);
			}
			rstore.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	/**
	 * Load the option values from the option RecordStore, if any were saved.
	 */
	private void loadOptions()
	{
		try
		{
			RecordStore rstore = RecordStore.openRecordStore("KanaQ_gp", true);
			if (rstore.getNumRecords() != 0)
			{
				byte[] serialized = rstore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
				DataInputStream dis = new DataInputStream(bais);
				// These must be read in the same order saveOptions() writes them.
				romajiType = dis.readInt();
				kanaType = dis.readInt();
				comboMask = dis.readInt();
				groupMask = dis.readInt();
				miscFlags = dis.readInt();
				choiceMode = dis.readInt();
				dis.close();
			}
			rstore.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	/**
	 * Save the current game into the "KanaQ" RecordStore.
	 */
	private void saveGame()
	{
		try
		{
			// Save:
			// 1. Playing time so far
			// 2. State of session
			ByteArrayOutputStream data = new ByteArrayOutputStream(512);
			DataOutputStream dos = new DataOutputStream(data);
			// The layout is the elapsed time as a long, then the deck. startGame(true)
			// reads it back in the same order. On the card screen, gameElapsed lacks the time
			// since the screen was shown.
			dos.writeLong((screen == SC_CARDS) ? gameElapsed + (System.currentTimeMillis() - screenStartTime) : gameElapsed);
			session.save(dos);
			byte[] bytes= data.toByteArray();
			dos.close();

			// Save it!
			RecordStore rstore = RecordStore.openRecordStore("KanaQ", false);
			rstore.setRecord(1, bytes, 0, bytes.length);

			// Only count it as a saved game if something was written.
			if (bytes.length > 0)
			{
				hasSavedGame = true;
			}
			rstore.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}

	// Utility functions
	/**
	 * Return "name: value" followed by a blank line.
	 */
	private static String formatField(String name, String value)
	{
		// The value is followed by a blank line so that the fields appended to a Form are spaced
		// apart.
		return name.concat(":".concat(" ".concat(value.concat("\n\n"))));
	}

	/**
	 * Format a duration in integer milliseconds as a human-readable string.
	 */
	private static String formatDuration(long ms)
	{
		// hours = s / 3600; minutes = s / 60; seconds = s % 60;
		int s = (int)(ms / 1000);
		// For example, 80000 ms gives s = 80, h = 0 and m = 1, so "0:01:20". Hours are not padded:
		// 3723000 ms gives "1:02:03".
		int h = s / (60 * 60);
		int m = s / 60;
		String hms = String.valueOf(h).concat(":");
		m -= (h * 60);
		if (m < 10)
		{
			hms = hms.concat("0");
		}
		hms = hms.concat(String.valueOf(m).concat(":"));
		s = (s % 60);
		if (s < 10)
		{
			hms = hms.concat("0");
		}
		hms = hms.concat(String.valueOf(s));
		return hms;
	}

	/**
	 * Store the pressed key for the game thread.
	 */
	public final void keyPressed(int key)
	{
		handleKey(key, true);
	}

	/**
	 * Key releases are passed on, but ignored.
	 */
	public final void keyReleased(int key)
	{
		handleKey(key, false);
	}

	/**
	 * This simple method takes in information about a keyPressed() or keyReleased() event and records the keycode in pendingKey.
	 */
	private void handleKey(int key, boolean press)
	{
		if (press)
		{
			// Only presses are kept. A newer press before the next frame replaces the older one.
			pendingKey = key;
		}
	}

	/**
	 * Record when the pen goes down so that the next updateGame() call can 
	 * process it.
	 */
	public final void pointerPressed( int x, int y)
	{
		recordPointer(x, y, true);

		recordPointer(x, y, true);
		// The touch position is kept apart from the queue so that updateGame() can hit-test it on
		// the card screen.
		pointerDown = true;
		this.touchX = x;
		this.touchY = y;
	}

	/**
	 * Record the pointerReleased() event.
	 */
	public final void pointerReleased(int x, int y)
	{
		recordPointer(x, y, false);
	}

	/**
	 * Record the pointerDragged() event.
	 */
	public final void pointerDragged(int x, int y)
	{
		recordPointer(x, y, true);
	}

	/**
	 * Register the given point at the queue of events.
	 *
	 * An up event is stored with an x of -1, which breaks the drawn line.
	 */
	private void recordPointer(int x, int y, boolean down)
	{
		// Advance the head to next slot.
		pointerHead += 1;
		// The queue holds 20 slots and wraps to 0. pointerHead points at the newest entry, and
		// paint() consumes entries up to it.
		if (pointerHead == pointerX.length)
		{
			pointerHead = 0;
		}

		// Set the values for the current head.
		if ( !down) x = -1;
		pointerX[pointerHead] = x;
		pointerY[pointerHead] = y;

		needsRepaint = true;
	}

	/**
	 * Exits at once on the exit command; other commands are handled by the 
	 * game thread.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == exitAppCmd)
		{
			// Exit is handled here because on the expiry screen start() returns before the game
			// thread is started, so a pending command would never be processed.
			midlet.destroyApp(true);
			return;
		}
		// Only one command is kept. A second command before the next frame replaces the first, and
		// all screen changes then happen on the game thread.
		pendingCommand = command;
	}

	/**
	 * Process this command in the game thread
	 */
	private void handleCommand(Command command)
	{
		// Level 1 selections.
		if (command == backCmd)
		{
			// Help remembers the screen it was opened from, because previousScreen becomes
			// SC_HELP_ITEM after viewing an item.
			if (screen == SC_HELP)
			{
				// Return to whichever screen the help was launched from.
				showScreen(lastMenuScreen);
			}
			else if (previousScreen != -1)
			{
				showScreen(previousScreen);
			}

			return;
		}

		// Level 2 selections.
		if (command == List.SELECT_COMMAND) command = selectCmd;
		switch (screen)
		{
		case SC_TITLE:
		{
			String title = optionList.getString(optionList.getSelectedIndex());
			if (title.compareTo("New Game") == 0)
			{
				showScreen(SC_OPTIONS);
				return;
			}
			else if (title.compareTo("Continue Game") == 0)
			{
				continueFlag = true;

				startScreen(SC_CARDS);
				return;
			}
			else if (title.compareTo("Help") == 0)
			{
				showScreen(SC_HELP);
				return;
			}
			else if (title.compareTo("About") == 0)
			{
				showScreen(SC_ABOUT);
				return;
			}
			else if (title.compareTo("Exit App.") == 0)
			{
				// Clearing the thread ends the run() loop, which then calls destroyApp().
				this.thread = null;
				return;
			}
			break;
		}

		case SC_CARDS:
		{
			if (command == statusCmd)
			{
				showScreen(SC_STATUS);
				return;
			}
			else if (command == helpCmd)
			{
				showScreen(SC_HELP);
				return;
			}
			else if (command == saveCmd)
			{
				saveGame();
				return;
			}
			else if (command == exitCmd)
			{
				showScreen(SC_ASK);
				return;
			}
			else if (command == drawCmd)
			{
				showScreen(SC_PAD);
				return;
			}
			break;
		}

		case SC_ASK:
		{
			String title    = optionList.getString(optionList.getSelectedIndex());
			if (title.compareTo("Save and exit") == 0)
			{
				saveGame();
				showScreen(SC_TITLE);
				return;
			}
			else if (title.compareTo("Exit without saving") == 0)
			{
				showScreen(SC_TITLE);
				return;
			}
			else if ((title.compareTo("Back") == 0) && (previousScreen != -1))
			{
				showScreen(previousScreen);
				return;
			}
			break;
		}

		case SC_REPORT:
		{
			if (command == finishCmd)
			{
				showScreen(SC_TITLE);
				return;
			}
			break;
		}

		case SC_OPTIONS:
		{
			if (command == continueCmd)
			{
				continueFlag = false;

				startScreen(SC_CARDS);
				return;
			}
			break;
		}

		case SC_PAD:
		{
			if (command == clearCmd)
			{
				needsFullRepaint = true;
				needsRepaint = true;
			}
			break;
		}

		case SC_HELP:
		{
			int index = optionList.getSelectedIndex();
			if (command == selectCmd)
			{
				helpIndex = index;
				showScreen(SC_HELP_ITEM);
			}
			break;
		}
		}
	}

	/**
	 * Answer the current card with the given slot, if that slot is still 
	 * enabled, and start the disappearance event.
	 */
	private void answerCard(int slot)
	{
		// Ignore answers that were already ruled out.
		if ( !session.currentCell().isEnabled(slot))
		{
			// Nothing happens and the phase stays idle, so the player can choose again.
			return;
		}

		// Start a disappearance event.
		session.answer(slot);
		// Answering resets the phase timer and starts the 750 ms disappearance.
		setPhase(GP_DISAPPEAR);

		//the cards on the board have changed
		needsRepaint = true;
	}

	/**
	 * Replace %0 to %9 in text with the matching entry of the argument list.
	 */
	private static String formatMessage(String text, Object[] args)
	{
		int i = 0;
		while ((i = text.indexOf('%')) != -1)
		{
			// Each '%' must be followed by one digit with a matching entry in args, so %0 to %9
			// are supported. The search restarts at the beginning each time.
			String n = text.substring(i + 1, i + 2);
			int j = Integer.parseInt(n);
			String s1 = text.substring(0, i);
			String s2 = text.substring(i + 2);
			text = s1.concat(args[j].toString().concat(s2));
		}
		return text;
	}
}
