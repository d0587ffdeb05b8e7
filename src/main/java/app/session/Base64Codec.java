/*
 * Encodes and decodes Base64 by hand in two alphabets, standard with padding and URL-safe without,
 * using 128-entry decode tables. Each table maps an alphabet character to its 6-bit value, '=' to
 * -2 and everything else to -1, and both are filled by the static block before any call. The
 * decoder accepts padded and unpadded input with either table.
 */
package app.session;

import java.util.Arrays;

public final class Base64Codec {

    public static final Base64Codec INSTANCE = new Base64Codec();
    public static final int[] urlSafeDecodeTable = new int[128];
    public static final int[] standardDecodeTable;

    private Base64Codec() {
    }

    public final String encode(byte[] bytes, String alphabet, boolean pad) {
        int length = bytes.length;
        if (length == 0) {
            return "";
        }
        int fullGroups = length / 3;
        int remainder = length % 3;
        // Four characters per full 3-byte group, plus 4 for a partial group when padding, else
        // remainder + 1, e.g. 4 input bytes give 8 characters padded and 6 unpadded.
        char[] chars = new char[fullGroups * 4 + (remainder == 0 ? 0 : pad ? 4 : remainder + 1)];
        int in = 0;
        int out = 0;
        int fullEnd = fullGroups * 3;
        for (; in < fullEnd; in += 3) {
            // Masking with 0xff stops negative bytes from sign-extending into the upper bits of
            // the 24-bit group.
            int group = (bytes[in] & 0xff) << 16 | (bytes[in + 1] & 0xff) << 8 | bytes[in + 2] & 0xff;
            chars[out] = alphabet.charAt(group >>> 18 & 0x3f);
            chars[out + 1] = alphabet.charAt(group >>> 12 & 0x3f);
            chars[out + 2] = alphabet.charAt(group >>> 6 & 0x3f);
            chars[out + 3] = alphabet.charAt(group & 0x3f);
            out += 4;
        }
        if (remainder != 1) {
            if (remainder == 2) {
                // Two leftover bytes give 16 bits, written as three characters whose last two bits
                // are zero.
                int first = bytes[in] & 0xff;
                int second = bytes[in + 1] & 0xff;
                chars[out] = alphabet.charAt(first >>> 2);
                chars[out + 1] = alphabet.charAt(first << 4 & 0x3f | second >>> 4);
                chars[out + 2] = alphabet.charAt(second << 2 & 0x3f);
                if (pad) {
                    chars[out + 3] = '=';
                }
            }
        } else {
            // One leftover byte gives two characters whose last four bits are zero.
            int first = bytes[in] & 0xff;
            chars[out] = alphabet.charAt(first >>> 2);
            chars[out + 1] = alphabet.charAt(first << 4 & 0x3f);
            if (pad) {
                chars[out + 2] = '=';
                chars[out + 3] = '=';
            }
        }
        return new String(chars);
    }

    public final byte[] decode(String str, int[] table) {
        int length = str.length();
        if (length == 0) {
            return new byte[0];
        }
        // Room for every full unit plus a two-byte tail, e.g. 6 unpadded characters allow 5 bytes
        // and need 4.
        byte[] out = new byte[length / 4 * 3 + 2];
        int outPos = 0;
        int bits = 0;
        // Shift marks where the next 6-bit value lands in the 24-bit group: 18, 12, 6, then 0;
        // after the fourth character it goes negative and three bytes are flushed.
        int shift = 18;
        for (int pos = 0; pos < length; pos++) {
            char charAt = str.charAt(pos);
            // Characters at or above 128 are treated like any unknown character.
            int value = charAt < 128 ? table[charAt] : -1;
            if (value < 0) {
                if (value != -2) {
                    throw new IllegalArgumentException("Illegal base64 character " + str.charAt(pos));
                }
                // Padding: two characters read need "==", three need a single "=" at the end
                if (shift != 0) {
                    // Padding after only one character of a unit, or at its start, is rejected.
                    if (shift != 6) {
                        throw new IllegalArgumentException("Input byte array has wrong 4-byte ending unit");
                    }
                    pos++;
                    if (pos != length - 1 || str.charAt(pos) != '=') {
                        throw new IllegalArgumentException("Input byte array has wrong 4-byte ending unit");
                    }
                    out[outPos] = (byte) (bits >>> 16);
                    return Arrays.copyOf(out, outPos + 1);
                }
                // With three characters read, the single '=' must be the last character of the
                // input, giving two bytes.
                if (pos != length - 1) {
                    throw new IllegalArgumentException("Input byte array has wrong 4-byte ending unit");
                }
                out[outPos] = (byte) (bits >>> 16);
                out[outPos + 1] = (byte) (bits >>> 8);
                return Arrays.copyOf(out, outPos + 2);
            }
            bits |= value << shift;
            shift -= 6;
            if (shift < 0) {
                out[outPos] = (byte) (bits >>> 16);
                out[outPos + 1] = (byte) (bits >>> 8);
                out[outPos + 2] = (byte) bits;
                outPos += 3;
                bits = 0;
                shift = 18;
            }
        }
        // An unpadded tail of two characters (shift 6) gives one byte and of three (shift 0) gives
        // two, while a lone character (shift 12) is rejected and shift 18 means no tail.
        if (shift != 0) {
            if (shift == 6) {
                out[outPos] = (byte) (bits >>> 16);
                outPos++;
            } else if (shift != 18) {
                throw new IllegalArgumentException("Last unit does not have enough valid bits");
            }
        } else {
            out[outPos] = (byte) (bits >>> 16);
            out[outPos + 1] = (byte) (bits >>> 8);
            outPos += 2;
        }
        return Arrays.copyOf(out, outPos);
    }

    public static final byte[] decodeStandard(String str) {
        // Decodes with '+' and '/' and accepts optional '=' padding.
        return INSTANCE.decode(str, standardDecodeTable);
    }

    public static final byte[] decodeUrlSafe(String str) {
        // Decodes with '-' and '_' and accepts optional '=' padding.
        return INSTANCE.decode(str, urlSafeDecodeTable);
    }

    public static final String encodeStandard(byte[] bytes) {
        return INSTANCE.encode(bytes, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", true);
    }

    public static final String encodeUrlSafe(byte[] bytes) {
        return INSTANCE.encode(bytes, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_", false);
    }

    static {
        // Every entry starts at -1 so only the 64 alphabet characters and '=' (code 61) are
        // accepted.
        Arrays.fill(urlSafeDecodeTable, -1);
        String urlSafeAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        for (int i = 0; i < 64; i++) {
            urlSafeDecodeTable[urlSafeAlphabet.charAt(i)] = i;
        }
        // '=' marks padding
        urlSafeDecodeTable[61] = -2;
        int[] iArr = new int[128];
        standardDecodeTable = iArr;
        Arrays.fill(iArr, -1);
        String standardAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < 64; i++) {
            standardDecodeTable[standardAlphabet.charAt(i)] = i;
        }
        standardDecodeTable[61] = -2;
    }
}
