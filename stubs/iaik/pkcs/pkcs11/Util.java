// Replacement of the absent toolkit class iaik.pkcs.pkcs11.Util, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import java.math.BigInteger;

/**
 * Conversions between Java and PKCS#11 value formats.
 */
public class Util {

    private Util() {
    }

    /**
     * The big-endian magnitude of a non-negative number without a leading zero sign byte (the
     * format of PKCS#11 big integer attributes); zero gives one zero byte.
     */
    public static byte[] unsignedBigIntergerToByteArray(BigInteger number) {
        if (number == null) {
            return null;
        }
        if (number.signum() < 0) {
            throw new IllegalArgumentException("number must not be negative");
        }
        byte[] bytes = number.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] stripped = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, stripped, 0, stripped.length);
            return stripped;
        }
        return bytes;
    }
}
