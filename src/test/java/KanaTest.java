/*
 * Checks that Kana.createKanaList gives the expected readings, in order, for each script, group
 * mask and leave-out mask; its fourth mask names the kinds of kana to leave out. Also checks
 * toRomaji in its three systems.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KanaTest
{
	// The masks that the option screen builds (KanaQCanvas.readOptionsFromUi); the small kana bit
	// is always set there.
	static final int HIRAGANA = 1, KATAKANA = 2, SINGLE = 64, COMBINED = 128;
	static final int SMALL = 8, OBSOLETE = 4, VOICED = 0x30, MODERN = 0x100;
	static final int A = 0x10000, KA = 0x20000, SA = 0x40000, TA = 0x80000, NA = 0x100000, HA = 0x200000,
			YA = 0x800000, RA = 0x1000000, WA = 0x2000000, N = 0x4000000;

	/**
	 * Concatenates the readings in list order, so the expected strings check the order as well.
	 */
	static String readings(Kana[] kana) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < kana.length; i++)
			s.append(kana[i].reading);
		return s.toString();
	}

	private static Kana kana(String reading) {
		// One-char readings come from the single list and longer ones from the combined list, over
		// all the groups that 0x07FF0000 sets.
		Kana[] all = Kana.createKanaList(HIRAGANA, reading.length() == 1 ? SINGLE : COMBINED, 0x07FF0000, SMALL);
		for (int i = 0; i < all.length; i++)
			if (all[i].reading.equals(reading))
				return all[i];
		// A reading found in neither list fails the test, with that reading as the message.
		throw new AssertionError(reading);
	}

	@Test
	public void singleKanaOfTheChosenScriptAndGroupsWithoutSmallKana() {
		assertEquals("あいうえおなにぬねの", readings(Kana.createKanaList(HIRAGANA, SINGLE, A | NA, SMALL)));
		// ヴ counts in the katakana a group unless MODERN is in the leave-out mask.
		assertEquals("アイウエオヴ", readings(Kana.createKanaList(KATAKANA, SINGLE, A, SMALL)));
		assertEquals("やゆよ", readings(Kana.createKanaList(HIRAGANA, SINGLE, YA, SMALL)));
		assertEquals("ん", readings(Kana.createKanaList(HIRAGANA, SINGLE, N, SMALL)));
		// No groups give null rather than an empty array.
		assertNull(Kana.createKanaList(HIRAGANA, SINGLE, 0, SMALL));
	}

	@Test
	public void voicedModernAndObsoleteKanaLeftOutWhenUnticked() {
		assertEquals("かがきぎくぐけげこご", readings(Kana.createKanaList(HIRAGANA, SINGLE, KA, SMALL)));
		// VOICED in the leave-out mask drops the voiced kana; without it, as in the ka group
		// above, each voiced kana follows its unvoiced one.
		assertEquals("はひふへほ", readings(Kana.createKanaList(HIRAGANA, SINGLE, HA, SMALL | VOICED)));
		assertEquals("アイウエオ", readings(Kana.createKanaList(KATAKANA, SINGLE, A, SMALL | MODERN)));
		// Hiragana keep ゐ and ゑ while OBSOLETE is not left out; katakana with OBSOLETE left out
		// give only ワヲ.
		assertEquals("わゐゑを", readings(Kana.createKanaList(HIRAGANA, SINGLE, WA, SMALL)));
		assertEquals("ワヲ", readings(Kana.createKanaList(KATAKANA, SINGLE, WA, SMALL | OBSOLETE)));
	}

	@Test
	public void combinedKanaAreTheDigraphsOfTheChosenGroups() {
		assertEquals("ちゃぢゃちゅぢゅちょぢょ", readings(Kana.createKanaList(HIRAGANA, COMBINED, TA, SMALL)));
		assertEquals("しゃじゃしゅじゅしょじょ", readings(Kana.createKanaList(HIRAGANA, COMBINED, SA, SMALL)));
		assertEquals("にゃにゅにょりゃりゅりょ", readings(Kana.createKanaList(HIRAGANA, COMBINED, NA | RA, SMALL)));
		assertEquals("ニャニュニョリャリュリョ", readings(Kana.createKanaList(KATAKANA, COMBINED, NA | RA, SMALL | MODERN)));
		// Katakana alone have digraphs such as ファ, which count as modern.
		assertEquals("ヒャビャピャヒュビュピュヒョビョピョファフィフェフォ",
				readings(Kana.createKanaList(KATAKANA, COMBINED, HA, SMALL)));
		assertEquals("ヒャヒュヒョ", readings(Kana.createKanaList(KATAKANA, COMBINED, HA, SMALL | VOICED | MODERN)));
	}

	@Test
	public void toRomajiInKunreishikiNipponshikiAndHepburn() {
		String[] expected = { "si si shi", "zi di ji", "tu tu tsu", "zu du zu", "hu hu fu", "o wo o", "ka ka ka",
				"tya tya cha", "zya dya ja", "zyo dyo jo", "sya sya sha" };
		String[] kana = { "し", "ぢ", "つ", "づ", "ふ", "を", "か", "ちゃ", "ぢゃ", "ぢょ", "しゃ" };
		// Each expected entry lists systems 0, 1 and 2 in order, such as zi, di and ji for ぢ.
		for (int i = 0; i < kana.length; i++) {
			Kana k = kana(kana[i]);
			assertEquals(kana[i], expected[i], k.toRomaji(0) + " " + k.toRomaji(1) + " " + k.toRomaji(2));
		}
	}
}
