// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.CanonInputStream, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the canonical form produced by a {@link Canonicalizer}.
 */
public class CanonInputStream extends InputStream {

    private final Canonicalizer canonicalizer_;

    private byte[] buf_ = new byte[0];

    private int pos_;

    private boolean eof_;

    public CanonInputStream(Canonicalizer canonicalizer) {
        canonicalizer_ = canonicalizer;
    }

    private boolean fill() throws IOException {
        while (pos_ >= buf_.length) {
            if (eof_) {
                return false;
            }
            byte[] b = canonicalizer_.processNextNode();
            if (b == null) {
                eof_ = true;
                return false;
            }
            buf_ = b;
            pos_ = 0;
        }
        return true;
    }

    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return buf_[pos_++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, buf_.length - pos_);
        System.arraycopy(buf_, pos_, b, off, n);
        pos_ += n;
        return n;
    }
}
