/**
 * Key helpers: decodeKey parses hex, XORs, subtracts from Long.MAX_VALUE and returns the value
 * above a 4-bit check nibble, or 0 when the check fails; the other methods widen bytes to chars or
 * test or clear one bit.
 */
public final class KanaCodec
{
	public static String bytesToString(byte[] theBytes) {
		String str = "";
		for (int i = 0; i < theBytes.length; i++) {
			str += (char) theBytes[i];
		}
		return str;
	}

	public static long decodeKey(String shortKey) {
		long code = Long.parseLong(shortKey, 16);
		code = Long.MAX_VALUE - (code ^ 0xb592e14c79d675a3L);
		int ver = (int) code & 0xf;
		code = code >>> 4;
		if ((((long) code * 777) % 16) != ver) return 0;
		return code;
	}

	public static long clearFlag(long key) {
		return key & 0xf7ffffffffffffffL;
	}

	public static boolean hasFlag(long key) {
		return ((key & 0x800000000000000L) != 0) ? true : false;
	}
}
