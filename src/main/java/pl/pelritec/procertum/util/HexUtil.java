package pl.pelritec.procertum.util;

import java.math.BigInteger;

/**
 * Zamiana danych binarnych na zapis szesnastkowy (male litery, bez separatorow).
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    /**
     * Each byte as two hex digits; null gives null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * The value in hex, padded with a leading zero to an even number of digits (a negative value
     * keeps its minus sign); null gives null.
     */
    public static String biToHex(BigInteger bi) {
        if (bi == null) {
            return null;
        }
        String sign = bi.signum() < 0 ? "-" : "";
        String hex = bi.abs().toString(16);
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        return sign + hex;
    }
}
