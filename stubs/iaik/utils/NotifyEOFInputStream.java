// Replacement of the absent toolkit class iaik.utils.NotifyEOFInputStream, written from its callers in this tree.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An input stream that informs its registered {@link EOFListener}s once, when the end of the
 * wrapped stream is reached.
 */
public class NotifyEOFInputStream extends FilterInputStream {

    private final Vector listeners = new Vector();

    private boolean notified;

    public NotifyEOFInputStream(InputStream in) {
        super(in);
    }

    public void addEOFListener(EOFListener listener) {
        listeners.addElement(listener);
    }

    public int read() throws IOException {
        int b = super.read();
        if (b == -1) {
            fireEOF();
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n == -1) {
            fireEOF();
        }
        return n;
    }

    public boolean markSupported() {
        return false;
    }

    private void fireEOF() throws IOException {
        if (notified) {
            return;
        }
        notified = true;
        for (int i = 0; i < listeners.size(); i++) {
            ((EOFListener) listeners.elementAt(i)).notifyEOF();
        }
    }
}
