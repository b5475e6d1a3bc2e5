// Replacement of the absent toolkit class iaik.utils.EOFListener, written from its callers in this tree.
package iaik.utils;

import java.io.IOException;

/**
 * Listener informed by a {@link NotifyEOFInputStream} when the end of its stream is reached.
 */
public interface EOFListener {

    void notifyEOF() throws IOException;
}
