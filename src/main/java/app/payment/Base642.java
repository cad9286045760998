/*
 * Converts between byte arrays and standard Base64 text with '=' padding. A static initializer
 * fills DECODE_TABLE, mapping each ASCII character to its 6-bit value or -1, and ENCODE_TABLE,
 * mapping 0 to 63 back to 'A'-'Z', 'a'-'z', '0'-'9', '+' and '/'. decode strips spaces, tabs and
 * line breaks in place, then reads groups of four characters, treating only the last group as
 * possibly padded. encode writes four characters per three bytes and pads the tail. Both return
 * null for null input and an empty result for empty input; decode also returns null for malformed
 * text.
 */
package app.payment;

public final class Base642 {
    private static char PAD_CHAR = '=';
    /**
     * -1 marks characters outside the alphabet; the 128 slots cover only ASCII, so c < 128 must be
     * checked before indexing, as isValidBase64Char does.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    private static char[] ENCODE_TABLE = new char[64];

    static {
        for (int i = 0; i < 128; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for (int i = 0; i <= 25; i++)
            ENCODE_TABLE[i] = (char) ('A' + i);

        for (int i = 0, j = 26; i <= 25; i++, j++)
            ENCODE_TABLE[j] = (char) ('a' + i);

        for (int i = 0, j = 52; i <= 9; i++, j++)
            ENCODE_TABLE[j] = (char) ('0' + i);

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';

    }

    private static boolean isValidBase64Char(char c) {
        return (c < 128) && (DECODE_TABLE[c] != -1);
    }

    private static boolean isPadChar(char c) {
        return c == PAD_CHAR;
    }

    private static boolean isWhitespace(char c) {
        return (c == ' ') || (c == '\r') || (c == '\n') || (c == '\t');
    }

    /**
     * Moves non-whitespace characters to the front and returns their count; slots past that count
     * are stale, e.g. "TW\nFu" leaves "TWFu" in the first four slots and returns 4.
     */
    private static int removeWhitespace(char[] data) {
        if (data == null)
            return 0;
        int j = 0;
        int m = data.length;
        for (int i = 0; i < m; i++)
            if (!(isWhitespace(data[i]))) {
                data[j] = data[i];
                j++;
                continue;
            }

        return j;
    }

    public static byte[] decode(String encoded) {
        if (encoded == null)
            return null;

        char[] base64Data = encoded.toCharArray();
        int len = removeWhitespace(base64Data);

        // After whitespace removal the text must be whole groups of four, so "TWF" gives null.
        if (len % 4 != 0)
            return null;

        int numberQuadruple = len / 4;

        if (numberQuadruple == 0)
            return new byte[0];

        byte[] ret_byte = new byte[numberQuadruple * 3];
        int cur_pos = 0;
        int i = 0;
        // Every group but the last is unpadded, so all four characters must be in the alphabet;
        // e.g. "TWFu" gives 19, 22, 5, 46, which pack into 0x4D 0x61 0x6E.
        for (; i < numberQuadruple - 1; i++) {
            if (!(isValidBase64Char(base64Data[cur_pos])))
                return null;

            char ch1 = base64Data[(cur_pos++)];

            if (!(isValidBase64Char(base64Data[cur_pos])))
                return null;

            char ch2 = base64Data[(cur_pos++)];

            if (!(isValidBase64Char(base64Data[cur_pos])))
                return null;

            char ch3 = base64Data[(cur_pos++)];

            if (!(isValidBase64Char(base64Data[cur_pos])))
                return null;

            char ch4 = base64Data[(cur_pos++)];

            byte byte1 = DECODE_TABLE[ch1];
            byte byte2 = DECODE_TABLE[ch2];
            byte byte3 = DECODE_TABLE[ch3];
            byte byte4 = DECODE_TABLE[ch4];
            ret_byte[(i * 3 + 0)] = (byte) (byte1 << 2 | byte2 >> 4);
            ret_byte[(i * 3 + 1)] = (byte) ((byte2 & 0xF) << 4 | byte3 >> 2 & 0xF);
            ret_byte[(i * 3 + 2)] = (byte) (byte3 << 6 | byte4);
        }

        // 最后四个字符可能带有 '=' 填充
        if (!(isValidBase64Char(base64Data[cur_pos])))
            return null;

        // The last group needs two alphabet characters; the third and fourth then choose a full
        // group, "==" for one byte, or one '=' for two bytes.
        char c1 = base64Data[(cur_pos++)];

        if (!(isValidBase64Char(base64Data[cur_pos])))
            return null;

        char c2 = base64Data[(cur_pos++)];

        byte b1 = DECODE_TABLE[c1];
        byte b2 = DECODE_TABLE[c2];

        c1 = base64Data[(cur_pos++)];
        c2 = base64Data[(cur_pos++)];

        if ((isValidBase64Char(c1)) && (isValidBase64Char(c2))) {
            byte b3 = DECODE_TABLE[c1];
            byte b4 = DECODE_TABLE[c2];
            ret_byte[(i * 3 + 0)] = (byte) (b1 << 2 | b2 >> 4);
            ret_byte[(i * 3 + 1)] = (byte) (b2 << 4 | b3 >> 2 & 0xF);
            ret_byte[(i * 3 + 2)] = (byte) (b4 | b3 << 6);
        } else if ((isPadChar(c1)) && (isPadChar(c2))) {
            // "==" carries 8 bits, so the second character's low four bits must be zero; "TQ=="
            // gives b1 19, b2 16 and the single byte 0x4D.
            byte[] ords = new byte[i * 3 + 1];
            System.arraycopy(ret_byte, 0, ords, 0, i * 3);
            if ((b2 & 0xF) != 0)
                return null;

            ords[(i * 3)] = (byte) (b1 << 2 | b2 >> 4);
            ret_byte = ords;
        } else if ((!(isPadChar(c1))) && (isPadChar(c2))) {
            // With one '=' the third character's low two bits must be zero; "TWE=" gives 19, 22, 4
            // and the bytes 0x4D 0x61.
            byte b5 = DECODE_TABLE[c1];
            if ((b5 & 0x3) != 0)
                return null;

            byte[] ords2 = new byte[i * 3 + 2];
            System.arraycopy(ret_byte, 0, ords2, 0, i * 3);
            ords2[(i * 3)] = (byte) (b1 << 2 | b2 >> 4);
            ords2[(i * 3 + 1)] = (byte) ((b2 & 0xF) << 4 | b5 >> 2 & 0xF);
            ret_byte = ords2;
        } else {
            // Other endings, such as "=X" or characters outside the alphabet, make the whole
            // result null.
            ret_byte = null;
        }
        return ret_byte;
    }

    public static String encode(byte[] byte_data) {
        if (byte_data == null)
            return null;

        int numberBits = byte_data.length * 8;

        if (numberBits == 0)
            return "";

        // modBits 0, 8 or 16 says how many bytes follow the full triplets; 5 bytes give one
        // triplet, modBits 16 and 8 characters.
        int modBits = numberBits % 24;

        int numberTriplets = numberBits / 24;

        char[] encode_data = new char[modBits != 0 ? 4 * (numberTriplets + 1) : 4 * numberTriplets];

        int encodeIndex = 0;
        int dataIndex = 0;
        for (int i = 0; i < numberTriplets; i++) {
            byte data1 = byte_data[(dataIndex++)];
            byte data2 = byte_data[(dataIndex++)];
            byte data3 = byte_data[(dataIndex++)];

            byte l1 = (byte) (data2 & 0xF);
            byte l2 = (byte) (data1 & 0x3);

            // Shifting a negative byte copies its sign bit, so the XOR clears those bits: 0xFF >>
            // 2 is -1, and ^0xC0 leaves 0x3F after the cast. hs2 and hs3 do the same with 0xF0 and
            // 0xFC to keep 4 and 2 bits.
            byte hs1 = (data1 & 0xFFFFFF80) == 0 ? (byte) (data1 >> 2) : (byte) (data1 >> 2 ^ 0xC0);

            byte hs2 = (data2 & 0xFFFFFF80) == 0 ? (byte) (data2 >> 4) : (byte) (data2 >> 4 ^ 0xF0);

            byte hs3 = (data3 & 0xFFFFFF80) == 0 ? (byte) (data3 >> 6) : (byte) (data3 >> 6 ^ 0xFC);

            // For "Man" (0x4D 0x61 0x6E): hs1 19, 6|1<<4 = 22, 1<<2|1 = 5 and 0x6E&0x3F = 46 give
            // "TWFu".
            encode_data[(encodeIndex++)] = ENCODE_TABLE[hs1];
            encode_data[(encodeIndex++)] = ENCODE_TABLE[(hs2 | l2 << 4)];
            encode_data[(encodeIndex++)] = ENCODE_TABLE[(l1 << 2 | hs3)];
            encode_data[(encodeIndex++)] = ENCODE_TABLE[(data3 & 0x3F)];
        }

        // One leftover byte gives two characters plus "==", e.g. 0x4D gives 19 and 1<<4 = 16, so
        // "TQ==".
        if (modBits == 8) {
            byte data1 = byte_data[dataIndex];
            byte l2 = (byte) (data1 & 0x3);

            byte hs1 = (data1 & 0xFFFFFF80) == 0 ? (byte) (data1 >> 2) : (byte) (data1 >> 2 ^ 0xC0);

            encode_data[(encodeIndex++)] = ENCODE_TABLE[hs1];
            encode_data[(encodeIndex++)] = ENCODE_TABLE[(l2 << 4)];
            encode_data[(encodeIndex++)] = PAD_CHAR;
            encode_data[(encodeIndex++)] = PAD_CHAR;
        } else if (modBits == 16) {
            // Two leftover bytes give three characters plus one '=', the third holding only
            // data2's low four bits.
            byte data1 = byte_data[dataIndex];
            byte data2 = byte_data[(dataIndex + 1)];
            byte l1 = (byte) (data2 & 0xF);

            byte l2 = (byte) (data1 & 0x3);

            byte hs1 = (data1 & 0xFFFFFF80) == 0 ? (byte) (data1 >> 2) : (byte) (data1 >> 2 ^ 0xC0);

            byte hs2 = (data2 & 0xFFFFFF80) == 0 ? (byte) (data2 >> 4) : (byte) (data2 >> 4 ^ 0xF0);

            encode_data[(encodeIndex++)] = ENCODE_TABLE[hs1];
            encode_data[(encodeIndex++)] = ENCODE_TABLE[(hs2 | l2 << 4)];
            encode_data[(encodeIndex++)] = ENCODE_TABLE[(l1 << 2)];
            encode_data[(encodeIndex++)] = PAD_CHAR;
        }

        return new String(encode_data);
    }
}
