// Replacement of the absent toolkit class iaik.utils.TracedInputStream, written from its callers in this tree.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that keeps a copy of every byte read through it.
 */
public class TracedInputStream extends FilterInputStream {

    private final ByteArrayOutputStream trace = new ByteArrayOutputStream();

    public TracedInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            trace.write(b);
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            trace.write(b, off, n);
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        byte[] buf = new byte[4096];
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Returns the bytes read so far.
     */
    public byte[] getTracedData() {
        return trace.toByteArray();
    }
}
