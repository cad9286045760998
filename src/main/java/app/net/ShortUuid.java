/*
 * Generates short random identifiers by re-encoding a random UUID's 32 hex digits as 24 characters
 * from a 42-symbol alphabet, three symbols for every four hex digits.
 */
package app.net;

import java.util.UUID;

final public class ShortUuid {
	static byte [] alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEF".getBytes();

	public static String gen() {
		return encode(UUID.randomUUID().toString().replace("-", ""));
	}

	public static String[] gen(int num) {
		if (num < 1) {
			return null;
		}
		String[] genered = new String[num];
		for (int i = 0; i < num; ++i) {
			genered[i] = encode(UUID.randomUUID().toString().replace("-", ""));
		}
		return genered;
	}

	static String encode(String uuidStr) {
		byte[] uuid = uuidStr.getBytes();
		int pos = 0;
		int len = uuid.length / 2;
		int qlen = len / 2;

		byte[] b4 = new byte[24];

		int ci = 0;
		int vi = 0;
		int val;
		// Each group of four hex digits forms a 16-bit value with the second digit pair as the
		// high byte, then is written as three base-42 digits, least significant first; 42 cubed is
		// 74088, above the largest value 65535. For example ffff gives 65535 = 37*1764 + 6*42 +
		// 15, written as f6B.
		for (ci = 0; ci < qlen; ++ci) {
			byte f0 = hexByte(uuid[pos++]);
			byte f1 = hexByte(uuid[pos++]);
			byte f2 = hexByte(uuid[pos++]);
			byte f3 = hexByte(uuid[pos++]);

			val = (f0 << 4) | f1 | (f2 << 12) | (f3 << 8);
			vi = ci * 3;
			
			b4[vi+2] = alphabet[val / (42*42)];
			
			val %= (42*42);
			b4[vi+1] = alphabet[val / 42];
			b4[vi] = alphabet[val % 42];
		}
		if (qlen*2 < len) {
			byte f0 = hexByte(uuid[pos++]);
			byte f1 = hexByte(uuid[pos++]);
			byte f2 = hexByte(uuid[pos++]);
			byte f3 = hexByte(uuid[pos++]);
			
			val = (f0 << 12) | (f2 << 4) | (f1 << 8) | f3;
			b4[ci++] = alphabet[val % 42];
			if (val >= 42) {
				b4[ci++] = alphabet[val / 42];
			}
		}
		StringBuffer encoded = new StringBuffer(24);
		for (int i = 0; i < 24; ++i) {
			encoded.append((char) b4[i]);
		}
		return encoded.toString();
	}

	/**
	 * Maps an ASCII hex digit of either case to its value 0 to 15.
	 */
	public static byte hexByte(byte b) {
		if (b < 65) {
			b -= 48;
		} else if (b < 97) {
			b -= 65;
			b += 10;
		} else {
			b -= 97;
			b += 10;
		}
		return b;
	}

	public static void main(String[] args) {
		int n = 4;
		for (int i = 0; i < n; ++i) {
			System.out.println(ShortUuid.gen());
		}
	}
}
