/*
 * Loads KanaFont from the kfont.bin resource and checks which chars it keeps, its glyph size, its
 * paging and where drawText puts ニ. Positions are checked by comparing every pixel with a hex copy
 * of that glyph.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class KanaFontTest
{
	/** ニ in GNU Unifont, 16 by 16, from Debian's unifont.hex. */
	private static final String NI = "000000000000000000E01F00000000000000000001F03E080000000000000000";

	@BeforeClass
	public static void startEmulator() {
		// Images need the emulator's device.
		Phone.start(KanaQMIDlet.class);
	}

	@AfterClass
	public static void endMidlet() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	/**
	 * A null letters array asks for the whole font; the background is white and the ink black,
	 * which assertNiAt expects.
	 */
	private static KanaFont font(String letters) {
		return new KanaFont(new DataInputStream(KanaFontTest.class.getResourceAsStream("/kfont.bin")),
				letters == null ? null : letters.toCharArray(), 0xFFFFFF, 0);
	}

	/** Checks that the image shows ニ at each given left edge, at the given top, and nothing else. */
	private static void assertNiAt(Image image, int top, int... lefts) {
		int[] px = new int[64 * 64];
		image.getRGB(px, 0, 64, 0, 0, 64, 64);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				boolean ink = false;
				for (int i = 0; i < lefts.length; i++) {
					int gx = x - lefts[i], gy = y - top;
					// Each glyph row is four hex digits, one 16-bit row with the leftmost pixel in
					// the top bit.
					if (gx >= 0 && gx < 16 && gy >= 0 && gy < 16)
						ink |= (Integer.parseInt(NI.substring(gy * 4, gy * 4 + 4), 16) & (0x8000 >> gx)) != 0;
				}
				// Alpha is masked off so that only the colour is compared, and a pixel out of
				// place fails with its x,y.
				assertEquals(x + "," + y, ink ? 0 : 0xFFFFFF, px[y * 64 + x] & 0xFFFFFF);
			}
		}
	}

	@Test
	public void fontHoldsTheAskedCharsThatItHasInPagesOfTen() {
		KanaFont asked = font("ニかz");
		// z is dropped because the font lacks it, and the kept chars stay in the asked order.
		assertEquals("ニか", new String(asked.charset));
		assertEquals(16, asked.width);
		assertEquals(16, asked.height);
		assertEquals(1, asked.pageCount);
		// 23 chars fill three pages of ten, and the whole font's 169 chars fill seventeen.
		assertEquals(3, font("あいうえおかきくけこさしすせそたちつてとなにぬ").pageCount);
		KanaFont whole = font(null);
		assertEquals(83 + 86, whole.charset.length);
		assertEquals(17, whole.pageCount);
		// measure counts 16 a char: 3 × 16 = 48.
		assertEquals(48, whole.measure("abc"));
	}

	@Test
	public void drawTextPutsTheGlyphsWhereTheAnchorSays() {
		Image centred = Image.createImage(64, 64);
		font("ニ").drawText(centred.getGraphics(), "ニニ", 32, 32, Graphics.HCENTER | Graphics.VCENTER, 0);
		// Centring moves x back by half of measure, 32 − 16 = 16, and y back by half the height,
		// 32 − 8 = 24, so the two glyphs start at 16 and 32.
		assertNiAt(centred, 24, 16, 32);

		// ニ lies on a later page of the whole font.
		Image topLeft = Image.createImage(64, 64);
		font(null).drawText(topLeft.getGraphics(), "ニ", 3, 5, Graphics.TOP | Graphics.LEFT, 0);
		assertNiAt(topLeft, 5, 3);
	}
}
