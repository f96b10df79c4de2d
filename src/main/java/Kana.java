/*
 * Builds lists of kana from the Unicode hiragana and katakana ranges. A single kana takes its flag
 * word from kanaFlags by its offset in its range, plus the script bit and MASK_SINGLE. A digraph
 * is made from a katakana pair converted into the wanted script and keeps its first kana's bits.
 * createKanaList runs every candidate through matchesFilter, and each Kana renders romaji through
 * romajiTable or digraphRomaji, using a style index that falls back to the first spelling.
 */
import java.util.Vector;

public final class Kana
{
	// flag bits: single kana, digraph, digraph outside the hiragana set
	public static final int MASK_SINGLE = 0x40;
	public static final int MASK_DIGRAPH = 0x80;
	public static final int MASK_EXTRA = 0x100;

	/**
	 * Indexed by a kana's offset from the start of its script's range, so hiragana and katakana at
	 * the same offset share a word; kanaFlagBits ORs in the script bit and MASK_SINGLE.
	 */
	private static final int[] kanaFlags = { 66568, 66560, 67592, 67584, 69640, 69632, 73736, 73728, 81928, 81920,
		132096, 132112, 133120, 133136, 135168, 135184, 139264, 139280, 147456, 147472,
		263168, 263184, 264192, 264208, 266240, 266256, 270336, 270352, 278528, 278544,
		525312, 525328, 526336, 526352, 528392, 528384, 528400, 532480, 532496, 540672, 540688,
		1049600, 1050624, 1052672, 1056768, 1064960,
		2098176, 2098192, 2098208, 2099200, 2099216, 2099232, 2101248, 2101264, 2101280, 2105344, 2105360, 2105376,
		2113536, 2113552, 2113568,
		4195328, 4196352, 4198400, 4202496, 4210688,
		8389640, 8389632, 8392712, 8392704, 8405000, 8404992,
		16778240, 16779264, 16781312, 16785408, 16793600,
		33555464, 33555456, 33556484, 33562628, 33570816,
		67141632, 69904, 132360, 139528 };

	/**
	 * One row per range offset; column 0 is the default spelling and later columns are
	 * alternatives picked by the romaji style index, with null meaning fall back to column 0.
	 */
	private static final String[][] romajiTable = new String[][]{
		{ "a" }, { "a" }, { "i" }, { "i" }, { "u" }, { "u" }, { "e" }, { "e" }, { "o" }, { "o" }, { "ka" }, { "ga" }, { "ki" }, { "gi" }, { "ku" }, { "gu" }, { "ke" }, { "ge" }, { "ko" }, { "go" },
		{ "sa" }, { "za" }, { "si", null, "shi", null }, { "zi", null, "ji" }, { "su" }, { "zu" }, { "se" }, { "ze" }, { "so" }, { "zo" },
		{ "ta" }, { "da" }, { "ti", null, "chi" }, { "zi", "di", "ji" }, { "tu", null, "tsu" }, { "tu", null, "tsu" }, { "zu", "du", "zu" }, { "te" }, { "de" }, { "to", null, null, null }, { "do" },
		{ "na" }, { "ni", null, null, null }, { "nu" }, { "ne" }, { "no" }, { "ha", null, null, "wa" }, { "ba" }, { "pa" }, { "hi" }, { "bi" }, { "pi" }, { "hu", null, "fu" }, { "bu" }, { "pu" }, { "he", null, null, "e" }, { "be" }, { "pe" }, { "ho" }, { "bo" }, { "po" },
		{ "ma" }, { "mi" }, { "mu" }, { "me" }, { "mo" }, { "ya" }, { "ya", null, null, null }, { "yu" }, { "yu" }, { "yo" }, { "yo" },
		{ "ra" }, { "ri" }, { "ru" }, { "re" }, { "ro" },
		{ "wa" }, { "wa" }, { "wi" }, { "we" }, { "o", "wo", "o", null }, { "n" }, { "vu" }, { "ka" }, { "ke" }
	};

	/**
	 * Rows follow katakanaDigraphs order, so a digraph's index in that table picks its row here.
	 */
	private static final String[][] digraphRomaji = new String[][] {
		{ "kya" }, { "gya" }, { "kyu" }, { "gyu" }, { "kyo" }, { "gyo" }, { "sya", null, "sha" }, { "jya", null, "ja" }, { "syu", null, "shu" }, { "jyu", null, "ju" }, { "syo", null, "sho" }, {"jyo", null, "jo" },
		{ "tya", null, "cha" }, { "zya", "dya", "ja" }, { "tyu", null, "chu" }, { "zyu", "dyu", "ju" }, { "tyo", null, "cho" }, {"zyo", "dyo", "jo" },
		{ "nya" }, { "nyu" }, { "nyo" },
		{ "hya" }, { "bya" }, { "pya" }, { "hyu" }, { "byu" }, { "pyu" }, { "hyo" }, { "byo" }, { "pyo" },
		{ "mya" }, { "myu" }, { "myo" },
		{ "rya" }, { "ryu" }, { "ryo" },
		{ "va" }, { "vi" }, { "ve" }, { "vo" },
		{ "sye", null, "she" }, { "jye", null, "je" }, { "t'i", null, "ti" }, { "di" }, { "tye", null, "che" }, { "zye", "dye", "je" },
		{ "fa" },{ "fi" },{ "fe" },{ "fo" },
	};

	/**
	 * Only the first 36 entries (digraphCounts[0]) are built as hiragana; later ones exist as
	 * katakana only and get MASK_EXTRA.
	 */
	private static final String[] katakanaDigraphs = new String[]{ "キャ", "ギャ", "キュ", "ギュ", "キョ", "ギョ", "シャ", "ジャ", "シュ", "ジュ", "ショ", "ジョ", "チャ", "ヂャ", "チュ", "ヂュ", "チョ", "ヂョ", "ニャ", "ニュ", "ニョ", "ヒャ", "ビャ", "ピャ", "ヒュ", "ビュ", "ピュ", "ヒョ", "ビョ", "ピョ", "ミャ", "ミュ", "ミョ", "リャ", "リュ", "リョ", "ヴァ", "ヴィ", "ヴェ", "ヴォ", "シェ", "ジェ", "チィ", "ヂィ", "チェ", "ヂェ", "ファ", "フィ", "フェ", "フォ" };

	/**
	 * Ranges are inclusive; index 0 is hiragana and index 1 katakana, matching kanaTypeBits and
	 * digraphCounts.
	 */
	private static final char[] kanaStart = new char[]{ '\u3041', '\u30A1' };
	private static final char[] kanaEnd = new char[]{ '\u3093', '\u30F6' };
	private static final int[] digraphCounts = new int[] { 36, katakanaDigraphs.length };

	/**
	 * Bit 0 marks hiragana and bit 1 katakana; these are ORed into each kana's flags and tested
	 * against kanaType.
	 */
	public static final int[] kanaTypeBits = { 0x01, 0x02 };

	private static int indexOfRange(char c) {
		for (int i = 0; i < kanaStart.length; i++) {
			if (c >= kanaStart[i] && c <= kanaEnd[i]) return i;
		}
		return -1;
	}

	/**
	 * Any index other than 0 or 1 gives '\0' instead of throwing.
	 */
	public static char rangeStart(int index) {
		if (index != 0 && index != 1) return '\0';
		return kanaStart[index];
	}

	private static int offsetInRange(char c) {
		int index = indexOfRange(c);
		if (index == -1) return -1;
		return c - Kana.kanaStart[index];
	}

	public String reading;

	private int flags;

	/**
	 * Position in katakanaDigraphs for digraphs; stays -1 for single kana and for a digraph not
	 * found in the searched part of the table.
	 */
	private byte index = -1;

	/**
	 * A character outside both ranges gets 0, so it has no script bit and matchesFilter rejects
	 * it.
	 */
	private static int kanaFlagBits(char c) {
		int index = indexOfRange(c);
		if (index == -1) return 0;
		int offset = offsetInRange(c);
		return kanaFlags[offset] | Kana.kanaTypeBits[index] | MASK_SINGLE;
	}

	/**
	 * Style picks a column of the row, and a missing or null column falls back to column 0: for し,
	 * style 2 gives "shi" while styles 0 and 1 give "si".
	 */
	private static String romajiFor(char c, int style, boolean small) {
		int index = indexOfRange(c);
		if (index == -1) return null;
		int offset = offsetInRange(c);
		String romaji[] = romajiTable[offset];
		if (small) {
			if (romaji.length == 4) {
				if (romaji[3] != null) return romaji[3];
				return smallRomaji(c, style, small);
			}
			return null;
		}
		if (style <= romaji.length - 1 && romaji[style] != null)
			return romaji[style];
		return romaji[0];
	}

	private static String smallRomaji(char c, int style, boolean small) {
		int flags = kanaFlagBits(c);
		String romaji = romajiFor(c, style, small);
		if ((flags & 8) != 0) {
			romaji = "small " + romaji;
		}
		return romaji;
	}

	/**
	 * Same column fallback as romajiFor: row 6 gives "sha" for style 2 and "sya" otherwise.
	 */
	private static String digraphRomaji(int index, int style) {
		String rname[] = digraphRomaji[index];
		if (style <= rname.length - 1 && rname[style] != null)
			return rname[style];
		return rname[0];
	}

	/**
	 * Group 0 gives 0x10000 and group 3 gives 0x80000.
	 */
	public static int kanaGroupBit(int group) {
		return (0x10000 << group);
	}

	/**
	 * Moves each char to the same offset in the destination range, so キャ converted to hiragana
	 * gives きゃ; every input char must lie in one of the two ranges.
	 */
	private static String convertKana(String str, int destIndex) {
		StringBuffer out = new StringBuffer(str);
		int strLen = str.length();
		char destStart = kanaStart[destIndex];
		for (int i = 0; i < strLen; i++) {
			out.setCharAt(i, (char) (destStart + offsetInRange(out.charAt(i))));
		}
		return out.toString();
	}

	/**
	 * kanaType picks scripts, every comboMask bit is required, groupMask needs any one bit, and
	 * miscFlags bits exclude. Singles or digraphs are scanned only when requested and not
	 * excluded; returns null when nothing matches.
	 */
	public static Kana[] createKanaList(int kanaType, int comboMask, int groupMask, int miscFlags) {
		// Scripts are visited hiragana first, so the result holds hiragana singles, hiragana
		// digraphs, katakana singles, then katakana digraphs.
		Vector vec = new Vector(32, 32);
		for (int typeIndex = 0; typeIndex < kanaTypeBits.length; typeIndex++) {
			if (((typeIndex == 0 && (kanaType & Kana.kanaTypeBits[0]) != 0)
						|| (typeIndex == 1 && (kanaType & Kana.kanaTypeBits[1]) != 0))) {
				if (((comboMask & MASK_SINGLE) != 0
							|| (groupMask & MASK_SINGLE) != 0)
						&& (miscFlags & MASK_SINGLE) == 0) {
					// pick every single kana here
					for (char c = kanaStart[typeIndex]; c <= kanaEnd[typeIndex]; c++) {
						Kana testKana = new Kana(c);
						if (matchesFilter(testKana.flags, kanaType, comboMask, groupMask, miscFlags))
							vec.addElement(testKana);
					}
				}

				// Digraphs carry their first kana's flag bits, so group bits in groupMask and
				// comboMask filter them as well.
				if (((comboMask & MASK_DIGRAPH) != 0
							|| (groupMask & MASK_DIGRAPH) != 0)
						&& (miscFlags & MASK_DIGRAPH) == 0) {
					// digraphs
					for (int digIndex = 0; digIndex < digraphCounts[typeIndex]; digIndex++) {
						// The table holds katakana, so each entry is converted to this kana type's
						// script before building.
						String hs = convertKana(katakanaDigraphs[digIndex],
								typeIndex);
						Kana digraphKana = new Kana(hs.charAt(0), hs.charAt(1));
						if (matchesFilter(digraphKana.flags, kanaType, comboMask, groupMask, miscFlags))
							vec.addElement(digraphKana);
					}
				}
			}
		}
		// A search with no match gives null rather than an empty array; KanaDeck's first
		// constructor then leaves its cells null.
		if (vec.size() == 0) return null;
		Kana[] results = new Kana[vec.size()];
		vec.copyInto(results);
		return results;
	}

	/**
	 * Needs any bit of kanaType, no bit of a nonzero miscFlags, all bits of a nonzero comboMask and
	 * any bit of groupMask; a zero groupMask rejects everything.
	 */
	private static boolean matchesFilter(int flags, int kanaType, int comboMask, int groupMask, int miscFlags) {
		// Example: ぎ with kanaType 1, comboMask 0, groupMask MASK_SINGLE and miscFlags 0 passes,
		// since its word holds bit 1 and MASK_SINGLE.
		if ((flags & kanaType) == 0) return false;
		if (miscFlags != 0 && (flags & miscFlags) != 0) return false;
		if (comboMask != 0 && ((flags & comboMask) != comboMask)) return false;
		if ((flags & groupMask) == 0) return false;
		return true;
	}

	private Kana(char singleChar) {
		this.reading = String.valueOf(singleChar);
		this.flags = Kana.kanaFlagBits(singleChar);
	}

	/**
	 * Starts from the first kana's flags, so the digraph inherits its script and other bits, then
	 * swaps MASK_SINGLE for MASK_DIGRAPH; & binds tighter than |, so MASK_DIGRAPH is always set.
	 */
	private Kana(char firstChar, char secondChar) {
		this(firstChar);
		this.reading += secondChar;
		this.flags = this.flags & ~MASK_SINGLE | MASK_DIGRAPH;
		// convert to katakana
		String hs = convertKana(this.reading, 1);
		// Hiragana searches only the first 36 digraphs; katakana searches the whole table.
		int dgrIndex = (this.flags & kanaTypeBits[0]) == 0 ? 1 : 0;
		int dgrLen = Kana.digraphCounts[dgrIndex];
		for (int digIndex = 0; digIndex < dgrLen; digIndex++) {
			if (hs.compareTo(Kana.katakanaDigraphs[digIndex]) == 0) {
				this.index = (byte) digIndex;
				break;
			}
		}
		// Example: katakana ヴァ matches index 36, which is not below digraphCounts[0], so it gets
		// MASK_EXTRA and can be excluded through miscFlags.
		if (index >= digraphCounts[0]) {
			this.flags |= Kana.MASK_EXTRA;
		}
	}

	private String formatRomaji(int style, boolean small) {
		if ((this.flags & Kana.MASK_DIGRAPH) != 0)
			return digraphRomaji(this.index, style);
		return romajiFor(this.reading.charAt(0), style, small);
	}

	/**
	 * Always takes the plain, not small, spelling; style is the column index used by romajiFor and
	 * digraphRomaji.
	 */
	public final String toRomaji(int style) {
		return this.formatRomaji(style, false);
	}
}
