/*
 * Converts bytes to Base64 text and back: encode packs each 3-byte group into four 6-bit alphabet
 * indices, and decode, using valueOf as the reverse lookup of ALPHABET, shifts each character's 6
 * bits into an accumulator and writes a byte whenever 8 bits are held.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64 with the standard alphabet (A-Z a-z 0-9 + /) and '=' padding (RFC 4648 section 4).
 * Decoding skips any byte outside the alphabet (line breaks, spaces) and stops at '='.
 */
public final class Base64Codec {
    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        int len = data.length;
        // Rounds up to whole 4-character groups: 4 bytes give (4+2)/3*4 = 8.
        byte[] out = new byte[(len + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < len; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < len ? data[i + 1] & 0xFF : 0;
            int b2 = i + 2 < len ? data[i + 2] & 0xFF : 0;
            out[o++] = ALPHABET[b0 >> 2];
            out[o++] = ALPHABET[((b0 & 3) << 4) | (b1 >> 4)];
            // A missing byte counts as zero for the shared index; one trailing byte yields two
            // characters plus "==".
            out[o++] = i + 1 < len ? ALPHABET[((b1 & 15) << 2) | (b2 >> 6)] : (byte) '=';
            out[o++] = i + 2 < len ? ALPHABET[b2 & 63] : (byte) '=';
        }
        return out;
    }

    private static int valueOf(int c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        // -1 marks characters that decode skips.
        return -1;
    }

    public static byte[] decode(byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length * 3 / 4);
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < text.length; i++) {
            int c = text[i] & 0xFF;
            if (c == '=') {
                break;
            }
            int v = valueOf(c);
            if (v < 0) {
                continue;
            }
            acc = (acc << 6) | v;
            bits += 6;
            // Four characters give 24 bits, so three bytes; leftover bits of a partial group are
            // dropped.
            if (bits >= 8) {
                bits -= 8;
                out.write((acc >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
