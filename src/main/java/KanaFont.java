import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-width bitmap font whose table is an Image[] of pages, each one row of pageSize glyphs.
 */
public final class KanaFont extends Dictionary
{
	public KanaFont(DataInputStream dis, char[] usedCharset, int background, int ink) {
		super(dis, usedCharset, background, ink);
	}

	/**
	 * Glyph bitmaps are 1 bit a pixel, each row padded to whole bytes, leftmost pixel in the high
	 * bit; charOffsets give each built char's glyph number in the font.
	 */
	public Object build(byte[] bytes, short[] charOffsets, int width, int height, int pageSize, int pageCount,
			int background, int ink) {
		int rowBytes = (width + 7) / 8;
		int pageWidth = width * pageSize;
		Image[] pages = new Image[pageCount];
		for (int p = 0; p < pageCount; p++) {
			int[] rgb = new int[pageWidth * height];
			for (int i = 0; i < rgb.length; i++)
				rgb[i] = background;
			for (int c = p * pageSize; c < charOffsets.length && c < (p + 1) * pageSize; c++) {
				int glyph = charOffsets[c] * rowBytes * height;
				int left = (c % pageSize) * width;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						if ((bytes[glyph + y * rowBytes + x / 8] & (0x80 >> (x % 8))) != 0)
							rgb[y * pageWidth + left + x] = ink;
					}
				}
			}
			pages[p] = Image.createRGBImage(rgb, pageWidth, height, false);
		}
		return pages;
	}

	/**
	 * Draws the chars of text side by side, skipping any the font lacks; HCENTER and VCENTER in
	 * anchor centre the text on (x, y), else (x, y) is its top left. transform is that of
	 * Graphics.drawRegion.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int anchor, int transform) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= this.measure(text) / 2;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= this.height / 2;
		Image[] pages = (Image[]) this.table;
		for (int i = 0; i < text.length(); i++) {
			int c = this.indexOfChar(text.charAt(i));
			if (c != -1)
				g.drawRegion(pages[c / pageSize], (c % pageSize) * width, 0, width, height, transform,
						x + i * width, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
