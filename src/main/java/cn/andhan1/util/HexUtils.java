/*
 * Converts between byte arrays and two-digit hex text.
 */
package cn.andhan1.util;

public class HexUtils {
	public static byte[] hexStringToBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Two hex digits make each byte, so "0aff" gives {10, -1}; an odd trailing character
			// is ignored.
			out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}

	/** Lower-case hex, two digits a byte. */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
