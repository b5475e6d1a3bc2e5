// Replacement of the absent toolkit class iaik.utils.CriticalObject, written from its callers in this tree.
package iaik.utils;

/**
 * Helpers to wipe sensitive data (key material) from memory.
 */
public final class CriticalObject {

    private CriticalObject() {
    }

    public static void destroy(byte[] data) {
        if (data != null) {
            java.util.Arrays.fill(data, (byte) 0);
        }
    }

    public static void destroy(int[] data) {
        if (data != null) {
            java.util.Arrays.fill(data, 0);
        }
    }
}
