// Replacement of the absent toolkit class iaik.xml.filter.impl.CachedInputStream, written from its callers in this tree.
package iaik.xml.filter.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that keeps a copy of all the bytes of the wrapped stream, so they can be read
 * again with {@link #getCachedBytes()}. The wrapped stream is read completely on construction.
 */
public class CachedInputStream extends FilterInputStream {

    private byte[] cached_;

    public CachedInputStream(InputStream in) {
        super(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException("Reading data failed: " + e.getMessage(), e);
        }
        cached_ = out.toByteArray();
        this.in = new ByteArrayInputStream(cached_);
    }

    /**
     * Returns all bytes of the wrapped stream.
     */
    public byte[] getCachedBytes() {
        return cached_;
    }
}
