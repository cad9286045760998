/*
 * Percent-encodes strings as UTF-8 for use in URLs and produces a Base64 string of an
 * AES-encrypted user name. encodeUTF8 walks the input by code point, escaping selected ASCII
 * punctuation and turning every non-ASCII code point into its UTF-8 bytes, each written as % plus
 * two hex digits from toHex.
 */
package app.net;

import android.util.Base64;
import app.crypto.AesCipher;

public class UrlEncoder {
	/**
	 * Returns null for a null or empty array; otherwise two uppercase hex digits per byte.
	 */
	static String toHex(byte[] snBuffer) {
		if (snBuffer == null || snBuffer.length <= 0) {
			return null;
		}

		String[] sDispHex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C",
				"D", "E", "F" };
		StringBuffer strBuf = new StringBuffer(snBuffer.length * 2);

		for (int i = 0; i < snBuffer.length; i++) {
			byte i4Tmp1 = (byte) (snBuffer[i] & 0xF0);
			i4Tmp1 = (byte) (i4Tmp1 >>> 4);
			// The mask undoes sign extension: for byte 0xC3 the shift yields 0xFC as a byte, and
			// masking leaves 12, so C is appended.
			i4Tmp1 = (byte) (i4Tmp1 & 0xF);
			strBuf.append(sDispHex[i4Tmp1]);

			byte i4Tmp2 = (byte) (snBuffer[i] & 0x0F);
			strBuf.append(sDispHex[i4Tmp2]);
		}

		return new String(strBuf);
	}

	private static boolean isEmpty(String str) {
		return str == null || str.equals("");
	}

	public static String encodeUTF8(String xmlString) {
		try {
			int strLen = xmlString.length();
			int strPosition = 0;
			char tmpChar;
			StringBuffer sb = new StringBuffer();
			for (; strPosition < strLen; strPosition++) {

				tmpChar = xmlString.charAt(strPosition);
				int tmpChInt = xmlString.codePointAt(strPosition);
				// A code point above 65535 spans a surrogate pair, so the low surrogate is skipped
				// here.
				if (tmpChInt > 65535) {
					strPosition++;
				}
				// Letters, digits and ASCII characters not listed below pass through unchanged.
				if (tmpChInt >= 0 && tmpChInt < 128) {
					switch (tmpChar) {
					case ' ':
						sb.append("%20");
						break;
					case '+':
						sb.append("%2B");
						break;
					case '%':
						sb.append("%25");
						break;
					case '&':
						sb.append("%26");
						break;
					case '\'':
						sb.append("%27");
						break;
					case '#':
						sb.append("%23");
						break;
					case '.':
						sb.append("%2E");
						break;
					case '<':
						sb.append("%3C");
						break;
					case '=':
						sb.append("%3D");
						break;
					case '>':
						sb.append("%3E");
						break;
					case '\\':
						sb.append("%5C");
						break;
					case '~':
						sb.append("%7E");
						break;
					case '[':
						sb.append("%5B");
						break;
					case ']':
						sb.append("%5D");
						break;
					case '^':
						sb.append("%5E");
						break;
					case '{':
						sb.append("%7B");
						break;
					case '}':
						sb.append("%7D");
						break;
					case '/':
						sb.append("%2F");
						break;
					default:
						sb.append(tmpChar);
						break;
					}
				} else if (tmpChInt > 127 && tmpChInt < 2048) {
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0xC0 | (tmpChInt >> 6)) }));
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0x80 | (tmpChInt & 0x3F)) }));
				} else if (tmpChInt > 2047 && tmpChInt < 65536) {
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0xE0 | (tmpChInt >> 12)) }));
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0x80 | ((tmpChInt >> 6) & 0x3F)) }));
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0x80 | (tmpChInt & 0x3F)) }));
				} else if (tmpChInt > 65535 && tmpChInt < 1114112) {
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0xF0 | (tmpChInt >> 18)) }));
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0x80 | ((tmpChInt >> 12) & 0x3F)) }));
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0x80 | ((tmpChInt >> 6) & 0x3F)) }));
					sb.append("%");
					sb.append(toHex(new byte[] { (byte) (0x80 | (tmpChInt & 0x3F)) }));
				}
			}

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns an empty string for a null or empty name or when encryption throws; flag 2 is
	 * Base64.NO_WRAP, so the result has no line breaks.
	 */
	public static String getEncryptInfo(String username) {
		if (!isEmpty(username)) {
			try {
				return Base64.encodeToString(
						AesCipher.encrypt("".getBytes(), "".getBytes(), username
								.getBytes()), 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
