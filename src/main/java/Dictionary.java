/*
 * Reads a fixed-width character set from a stream: a 20-char text, cell width and height, the full
 * character list and a byte block. It can narrow that list to the characters a caller uses, then
 * passes the bytes and each character's position to the subclass's build and keeps the result in
 * table.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class Dictionary
{
	public StringBuffer text = new StringBuffer(20);
	public int width, height;
	public int pageSize = 10;
	public int pageCount;
	public Object table;
	public char[] charset;

	public Dictionary(DataInputStream dis, char[] usedCharset, int background, int ink) {
		this.read(dis, usedCharset, background, ink);
	}

	public final void read(DataInputStream dis, char[] usedCharset, int background, int ink) {
		try {
			// On a fresh object text has capacity 20, so exactly 20 chars are read; the four
			// shorts after height are read only to skip them.
			int textLen = text.capacity();
			for (int c = 0; c < textLen; c++)
				text.append(dis.readChar());
			width = dis.readShort();
			height = dis.readShort();
			dis.readShort();
			dis.readShort();
			dis.readShort();
			dis.readShort();
			short charsetLen = dis.readShort();
			char[] newCharset = new char[charsetLen];
			for (int c = 0; c < newCharset.length; c++)
				newCharset[c] = dis.readChar();
			charset = newCharset;
			char[] filteredCharset = null;
			boolean supportsAll = true;
			if (usedCharset != null) {
				filteredCharset = this.filterSupported(usedCharset);
				for (int c = 0; c < filteredCharset.length; c++) {
					if (this.indexOfChar(filteredCharset[c]) == -1) {
						supportsAll = false;
						break;
					}
				}
				if (supportsAll) {
					newCharset = filteredCharset;
				}
			}
			byte[] bytes = StreamUtil.readBytes(dis, 1024);
			// Pages round up: 23 characters with pageSize 10 give (23 + 9) / 10 = 3 pages.
			pageCount = (newCharset.length + pageSize - 1) / pageSize;
			// Each offset is the character's position in the full list read from the stream, so
			// charset must keep that full list until build has run; the filtered list replaces it
			// only afterwards.
			short[] charOffsets = new short[newCharset.length];
			for (int c = 0; c < charOffsets.length; c++)
				charOffsets[c] = (short) this.indexOfChar(newCharset[c]);
			table = this.build(bytes, charOffsets, width, height, pageSize, pageCount, background, ink);
			if (usedCharset != null && supportsAll)
				charset = filteredCharset;
		}
		catch (IOException ex) { }
	}

	public abstract Object build(byte[] bytes, short[] charOffsets, int width, int height, int pageSize, int pageCount,
			int background, int ink);

	public final int indexOfChar(char c) {
		for (int i = 0; i < charset.length; i++) {
			if (charset[i] == c)
				return i;
		}
		return -1;
	}

	/**
	 * Keeps usedCharset's order and any duplicates, drops characters missing from charset, and
	 * trims the array only when something was dropped.
	 */
	public final char[] filterSupported(char[] usedCharset) {
		int usedLen = usedCharset.length;
		char[] result = new char[usedLen];
		int insertPoint = 0;
		for (int c = 0; c < usedLen; c++) {
			if (this.indexOfChar(usedCharset[c]) != -1) {
				result[insertPoint++] = usedCharset[c];
			}
		}
		if (insertPoint != usedLen) {
			char[] newResult = new char[insertPoint];
			System.arraycopy(result, 0, newResult, 0, insertPoint);
			result = newResult;
		}
		return result;
	}

	/**
	 * Treats every character as width wide: width 8 and "abc" give 24.
	 */
	public final int measure(String text) {
		return this.width * text.length();
	}
}
