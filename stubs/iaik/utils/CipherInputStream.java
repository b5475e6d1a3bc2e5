// Replacement of the absent toolkit class iaik.utils.CipherInputStream, written from its callers in this tree.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * An input stream that passes the data read from the wrapped stream through a cipher.
 * Unlike javax.crypto.CipherInputStream, errors of the final cipher step (e.g. bad padding)
 * are reported as IOException.
 */
public class CipherInputStream extends FilterInputStream {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private final Cipher cipher;

    private final byte[] inBuf;

    private byte[] outBuf;

    private int outPos;

    private int outEnd;

    private boolean finished;

    public CipherInputStream(InputStream in, Cipher cipher) {
        this(in, cipher, DEFAULT_BUFFER_SIZE);
    }

    public CipherInputStream(InputStream in, Cipher cipher, int bufferSize) {
        super(in);
        this.cipher = cipher;
        this.inBuf = new byte[bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE];
    }

    private boolean fill() throws IOException {
        while (outPos >= outEnd) {
            if (finished) {
                return false;
            }
            int n = in.read(inBuf, 0, inBuf.length);
            try {
                if (n == -1) {
                    finished = true;
                    outBuf = cipher.doFinal();
                } else {
                    outBuf = cipher.update(inBuf, 0, n);
                }
            } catch (GeneralSecurityException ex) {
                IOException ioe = new IOException("Cipher error: " + ex.getMessage());
                ioe.initCause(ex);
                throw ioe;
            }
            outPos = 0;
            outEnd = (outBuf == null) ? 0 : outBuf.length;
        }
        return true;
    }

    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return outBuf[outPos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, outEnd - outPos);
        System.arraycopy(outBuf, outPos, b, off, n);
        outPos += n;
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && fill()) {
            int k = (int) Math.min(n - skipped, outEnd - outPos);
            outPos += k;
            skipped += k;
        }
        return skipped;
    }

    public int available() throws IOException {
        return outEnd - outPos;
    }

    public boolean markSupported() {
        return false;
    }

    public void close() throws IOException {
        in.close();
    }
}
