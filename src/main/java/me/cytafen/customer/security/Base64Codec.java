/*
 * Converts between bytes and standard Base64 text with "=" padding. The static block builds one
 * table from each 6-bit value to its character and one from each ASCII character back to its
 * value, with -1 for characters outside the alphabet. encode packs three bytes into four
 * characters and pads the last group; decode first removes whitespace, then reverses the packing
 * and returns null for malformed text instead of throwing.
 */
package me.cytafen.customer.security;

public final class Base64Codec {

    private static char padChar = '=';

    /**
     * Indexed by char code below 128; -1 means not in the alphabet, which includes the padding
     * character, so isBase64Char rejects "=".
     */
    private static byte[] decodeTable = new byte[128];
    private static char[] encodeTable = new char[64];

    static {
        for (int i = 0; i < 128; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte)(i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte)(i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            decodeTable[i] = (byte)(i - '0' + 52);
        }

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (int i = 0; i <= 25; i++) {
            encodeTable[i] = (char)('A' + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (char)('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (char)('0' + j);
        }
        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    private static boolean isWhitespace(char c) {
        return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
    }

    private static boolean isPadChar(char c) {
        return (c == padChar);
    }

    private static boolean isBase64Char(char c) {
        return ((c < 128) && (decodeTable[c] != -1));
    }

    /**
     * Null input gives null and an empty array gives an empty string; otherwise the output has 4
     * characters per started 3-byte group.
     */
    public static String encode(byte[] data) {
        char[] out;
        String result = null;
        if (data == null) {
            result = null;
        } else {
            int len = data.length * 8;
            if (0 == len) {
                result = "";
            } else {
                // Lengths are counted in bits, so a remainder of 8 or 16 means one or two bytes
                // are left after the full groups.
                int remainder = len % 24;
                int c1, c2, c3;
                int dataIndex = 0;

                // number of complete 3-byte groups
                int dataLen = len / 24;
                int outLen = dataLen;
                if (0 != remainder) {
                    outLen++;
                }

                out = new char[outLen * 4];

                for (int i = 0, index = 0; i < dataLen; i++, index += 4) {
                    c1 = data[dataIndex++];
                    c2 = data[dataIndex++];
                    c3 = data[dataIndex++];

                    byte n1 = (byte)(c2 & 0xf);
                    byte lowBits = (byte)(c1 & 3);
                    // shifts of negative bytes are masked back to unsigned values
                    byte n2 = ((c1 & ~0x7f) == 0 ? (byte)(c1 >> 2)
                            : (byte)((c1 >> 2) ^ 0xc0));
                    byte n3 = ((c2 & ~0x7f) == 0 ? (byte)(c2 >> 4)
                            : (byte)((c2 >> 4) ^ 0xf0));
                    byte n4 = ((c3 & ~0x7f) == 0 ? (byte)(c3 >> 6)
                            : (byte)((c3 >> 6) ^ 0xfc));

                    // The four indexes are the top 6 bits of byte one; its low 2 bits with the top
                    // 4 of byte two; the low 4 of byte two with the top 2 of byte three; the low 6
                    // of byte three.
                    out[index] = encodeTable[n2];
                    out[index + 1] = encodeTable[(n3 | (lowBits << 4))];
                    out[index + 2] = encodeTable[(n4 | (n1 << 2))];
                    out[index + 3] = encodeTable[c3 & 0x3f];
                }

                // Example: the single byte 0x4D gives index 19 ('T') from its top 6 bits and 1 <<
                // 4 = 16 ('Q') from its low 2 bits, so the output is "TQ==".
                if (remainder == 8) {
                    c1 = data[dataIndex];
                    c2 = c1 & 3;
                    byte n2 = ((c1 & ~0x7f) == 0 ? (byte)(c1 >> 2)
                            : (byte)((c1 >> 2) ^ 0xc0));
                    out[out.length - 4] = encodeTable[n2];
                    out[out.length - 3] = encodeTable[(c2 << 4)];
                    out[out.length - 2] = padChar;
                    out[out.length - 1] = padChar;
                } else if (remainder == 16) {
                    c1 = data[dataIndex];
                    c2 = data[dataIndex + 1];
                    c3 = c1 & 3;

                    byte n1 = (byte)(c2 & 0xf);
                    byte n2 = ((c1 & ~0x7f) == 0 ? (byte)(c1 >> 2)
                            : (byte)((c1 >> 2) ^ 0xc0));
                    byte n3 = ((c2 & ~0x7f) == 0 ? (byte)(c2 >> 4)
                            : (byte)((c2 >> 4) ^ 0xf0));
                    out[out.length - 4] = encodeTable[n2];
                    out[out.length - 3] = encodeTable[(n3 | (c3 << 4))];
                    out[out.length - 2] = encodeTable[n1 << 2];
                    out[out.length - 1] = padChar;
                }

                result = new String(out);
            }
        }

        return result;
    }

    /**
     * Returns null for null input, a length after whitespace removal that is not a multiple of 4,
     * or any bad character or padding; only empty or whitespace-only text gives an empty array.
     */
    public static byte[] decode(String data) {
        byte[] out = null;
        if (data != null) {
            char [] cs = data.toCharArray();
            int blen = stripWhitespace(cs);
            if (blen % 4 == 0) {
                int i = 0, outLen = blen / 4, bpos = 0, opos = 0;

                if (0 == outLen) {
                    out = new byte[0];
                } else {
                    out = new byte[outLen * 3];
                    // Every group except the last must be four alphabet characters; padding here
                    // is rejected.
                    for (i = 0; i < outLen - 1; i++) {
                        char c1, c2, c3, c4;

                        c1 = cs[bpos++];
                        if (!isBase64Char(c1)) {
                            return null;
                        }
                        c2 = cs[bpos++];
                        if (!isBase64Char(c2)) {
                            return null;
                        }
                        c3 = cs[bpos++];
                        if (!isBase64Char(c3)) {
                            return null;
                        }
                        c4 = cs[bpos++];
                        if (!isBase64Char(c4)) {
                            return null;
                        }

                        byte n1 = decodeTable[c1];
                        byte n2 = decodeTable[c2];
                        byte n3 = decodeTable[c3];
                        byte n4 = decodeTable[c4];
                        // Reverses encode's packing: n1 with the top 2 bits of n2, the low 4 bits
                        // of n2 with the top 4 of n3, then the low 2 of n3 with n4; the byte casts
                        // drop bits above 8.
                        out[opos++] = (byte)((n1 << 2) | (n2 >> 4));
                        out[opos++] = (byte)(((n2 & 0xf) << 4) | ((n3 >> 2) & 0xf));
                        out[opos++] = (byte)((n3 << 6) | n4);
                    }

                    // last group may carry padding
                    char c1, c2, c3, c4;
                    c1 = cs[bpos++];
                    if (isBase64Char(c1)) {
                        c2 = cs[bpos++];
                        if (isBase64Char(c2)) {
                            byte n1 = decodeTable[c1];
                            byte n2 = decodeTable[c2];

                            c3 = cs[bpos++];
                            c4 = cs[bpos++];

                            if (isBase64Char(c3) && isBase64Char(c4)) {
                                byte n3 = decodeTable[c3];
                                byte n4 = decodeTable[c4];
                                out[opos++] = (byte)((n1 << 2) | (n2 >> 4));
                                out[opos++] = (byte)(((n2 & 0xf) << 4) | ((n3 >> 2) & 0xf));
                                out[opos++] = (byte)((n3 << 6) | n4);
                                return out;
                            } else if (isPadChar(c3) && isPadChar(c4)) {
                                // With "==" one byte is encoded, so the low 4 bits of n2 must be
                                // zero, as encode leaves them. Example: "TQ==" has n1 19 and n2
                                // 16, giving (19 << 2) | 1 = 77.
                                if ((n2 & 0xf) != 0) {
                                    return null;
                                }
                                // Here i equals outLen - 1 and opos equals i * 3, so tmp holds the
                                // full groups plus the new byte.
                                byte tmp[] = new byte[i * 3 + 1];
                                System.arraycopy(out, 0, tmp, 0, i * 3);
                                tmp[opos] = (byte)((n1 << 2) | (n2 >> 4));
                                return tmp;
                            } else if (!isPadChar(c3) && isPadChar(c4)) {
                                byte n3 = decodeTable[c3];

                                // With a single pad two bytes are encoded, so the low 2 bits of n3
                                // must be zero.
                                if ((n3 & 3) != 0) {
                                    return null;
                                }
                                byte tmp[] = new byte[i * 3 + 2];
                                System.arraycopy(out, 0, tmp, 0, i * 3);
                                tmp[opos++] = (byte)((n1 << 2) | (n2 >> 4));
                                tmp[opos] = (byte)(((n2 & 0xf) << 4) | ((n3 >> 2) & 0xf));
                                return tmp;
                            } else {
                                return null;
                            }

                        }
                    }
                    // Reached when the first or second character of the last group is padding or
                    // outside the alphabet.
                    return null;
                }
            }
        }

        return out;
    }

    /**
     * Moves the non-whitespace chars to the front of cs in place and returns their count; chars
     * past that count are stale. Only space, CR, LF and tab count as whitespace.
     */
    private static int stripWhitespace(char[] cs) {
        int count = 0;
        if (cs != null) {
            for (int i = 0, len = cs.length; i < len; i++) {
                if (!isWhitespace(cs[i])) {
                    cs[count++] = cs[i];
                }
            }
        }
        return count;
    }
}
