// Replacement of the absent toolkit class iaik.utils.CryptoUtils, written from its callers in this tree.
package iaik.utils;

/**
 * Static helpers for byte and int blocks used by the cipher implementations.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Compares two byte arrays as unsigned big-endian numbers of equal length.
     * Returns a negative value, zero or a positive value.
     */
    public static int compareBlock(byte[] a, byte[] b) {
        int len = Math.min(a.length, b.length);
        int res = compareBlock(a, 0, b, 0, len);
        if (res != 0) {
            return res;
        }
        return a.length - b.length;
    }

    public static int compareBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
        for (int i = 0; i < len; i++) {
            int x = a[aOff + i] & 0xff;
            int y = b[bOff + i] & 0xff;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }

    public static boolean equalsBlock(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        return equalsBlock(a, 0, b, 0, a.length);
    }

    public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
        if (a == null || b == null || aOff + len > a.length || bOff + len > b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < len; i++) {
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }

    /**
     * Increments the big-endian number in the given array by one (wrapping around).
     */
    public static void increment(byte[] block) {
        for (int i = block.length - 1; i >= 0; i--) {
            if (++block[i] != 0) {
                break;
            }
        }
    }

    public static void reverseArray(byte[] b, int off, int len) {
        int i = off;
        int j = off + len - 1;
        while (i < j) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
            i++;
            j--;
        }
    }

    /** Writes intLen ints big-endian into the byte array. */
    public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff, int intLen) {
        for (int i = 0; i < intLen; i++) {
            int v = in[inOff + i];
            int o = outOff + 4 * i;
            out[o] = (byte) (v >>> 24);
            out[o + 1] = (byte) (v >>> 16);
            out[o + 2] = (byte) (v >>> 8);
            out[o + 3] = (byte) v;
        }
    }

    /** Writes intLen ints little-endian into the byte array. */
    public static void spreadIntsToBytesLE(int[] in, int inOff, byte[] out, int outOff, int intLen) {
        for (int i = 0; i < intLen; i++) {
            int v = in[inOff + i];
            int o = outOff + 4 * i;
            out[o] = (byte) v;
            out[o + 1] = (byte) (v >>> 8);
            out[o + 2] = (byte) (v >>> 16);
            out[o + 3] = (byte) (v >>> 24);
        }
    }

    /** Reads intLen big-endian ints from the byte array. */
    public static void squashBytesToInts(byte[] in, int inOff, int[] out, int outOff, int intLen) {
        for (int i = 0; i < intLen; i++) {
            int o = inOff + 4 * i;
            out[outOff + i] = ((in[o] & 0xff) << 24) | ((in[o + 1] & 0xff) << 16)
                | ((in[o + 2] & 0xff) << 8) | (in[o + 3] & 0xff);
        }
    }

    /** Reads intLen little-endian ints from the byte array. */
    public static void squashBytesToIntsLE(byte[] in, int inOff, int[] out, int outOff, int intLen) {
        for (int i = 0; i < intLen; i++) {
            int o = inOff + 4 * i;
            out[outOff + i] = (in[o] & 0xff) | ((in[o + 1] & 0xff) << 8)
                | ((in[o + 2] & 0xff) << 16) | ((in[o + 3] & 0xff) << 24);
        }
    }

    /**
     * Reads byteLen bytes as little-endian ints, padding the last int with zero bytes.
     *
     * @return the number of ints written
     */
    public static int squashBytesToIntsLEPadZero(byte[] in, int inOff, int[] out, int outOff, int byteLen) {
        int intLen = (byteLen + 3) / 4;
        for (int i = 0; i < intLen; i++) {
            int v = 0;
            for (int j = 3; j >= 0; j--) {
                int idx = 4 * i + j;
                v <<= 8;
                if (idx < byteLen) {
                    v |= in[inOff + idx] & 0xff;
                }
            }
            out[outOff + i] = v;
        }
        return intLen;
    }

    /** out = a XOR b (over the length of a). */
    public static void xorBlock(byte[] a, byte[] b, byte[] out) {
        xorBlock(a, 0, b, 0, out, 0, a.length);
    }

    public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff, int len) {
        for (int i = 0; i < len; i++) {
            out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
        }
    }

    public static void zeroBlock(byte[] block) {
        if (block != null) {
            java.util.Arrays.fill(block, (byte) 0);
        }
    }

    public static void zeroBlock(int[] block) {
        if (block != null) {
            java.util.Arrays.fill(block, 0);
        }
    }
}
