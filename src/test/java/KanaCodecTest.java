/*
 * Checks KanaCodec's key decoding, which gives 0 when the check bits fail and throws on non-hex
 * text, and its flag helpers for bit 59.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KanaCodecTest
{
	@Test
	public void decodeKeyGivesZeroWhenTheCheckBitsFail() {
		assertEquals(0, KanaCodec.decodeKey("0"));
		assertEquals(0, KanaCodec.decodeKey("ff"));
	}

	@Test(expected = NumberFormatException.class)
	public void decodeKeyThrowsOnNonHexInput() {
		KanaCodec.decodeKey("expiry");
	}

	@Test
	public void flagIsBit59AndClearFlagClearsOnlyIt() {
		long flagged = 0x0800000000000000L | 90;
		assertTrue(KanaCodec.hasFlag(flagged));
		assertEquals(90, KanaCodec.clearFlag(flagged));
		// Every bit but 59 is set here, so there is no flag, and clearing the flag of -1 gives
		// this same value.
		assertFalse(KanaCodec.hasFlag(0xF7FFFFFFFFFFFFFFL));
		assertEquals(0xF7FFFFFFFFFFFFFFL, KanaCodec.clearFlag(-1L));
	}
}
