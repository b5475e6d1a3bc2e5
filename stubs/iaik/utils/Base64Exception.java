// Replacement of the absent toolkit class iaik.utils.Base64Exception, written from its callers in this tree.
package iaik.utils;

import java.io.IOException;

/**
 * Thrown when Base64 encoded data is malformed.
 */
public class Base64Exception extends IOException {

    private static final long serialVersionUID = 1L;

    public Base64Exception() {
        super();
    }

    public Base64Exception(String message) {
        super(message);
    }
}
