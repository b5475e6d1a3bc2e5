// Replacement of the absent toolkit class iaik.pkcs.pkcs11.wrapper.Functions, written from its callers in this tree.
package iaik.pkcs.pkcs11.wrapper;

/**
 * Small helpers for printing PKCS#11 values.
 */
public class Functions {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex digits of the bytes, two per byte, no separators; "" for null. */
    public static String toHexString(byte[] value) {
        if (value == null) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(value.length * 2);
        for (int i = 0; i < value.length; i++) {
            buffer.append(HEX[(value[i] >> 4) & 0x0F]).append(HEX[value[i] & 0x0F]);
        }
        return buffer.toString();
    }

    /** The value as 16 hex digits. */
    public static String toFullHexString(long value) {
        StringBuilder buffer = new StringBuilder(16);
        for (int shift = 60; shift >= 0; shift -= 4) {
            buffer.append(HEX[(int) (value >>> shift) & 0x0F]);
        }
        return buffer.toString();
    }

    /** The CKM_ name of a mechanism code, or its hex value for unknown codes. */
    public static String mechanismCodeToString(long mechanismCode) {
        return JdkPKCS11.getMechanismName(mechanismCode);
    }
}
