// Replacement of the absent toolkit class iaik.utils.Base64OutputStream, written from its callers in this tree.
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that Base64 encodes the data written to it. Lines of 76 characters are
 * separated by the given line separator. {@link #flush()} writes out pending bytes with
 * padding, which ends the encoded data.
 */
public class Base64OutputStream extends FilterOutputStream {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static final int LINE_LENGTH = 76;

    private final byte[] lineSeparator;

    private final byte[] pending = new byte[3];

    private int pendingLen;

    private int column;

    public Base64OutputStream(OutputStream out) {
        this(out, new byte[] { '\r', '\n' });
    }

    public Base64OutputStream(OutputStream out, byte[] lineSeparator) {
        super(out);
        this.lineSeparator = (lineSeparator == null) ? new byte[0] : lineSeparator;
    }

    public void write(int b) throws IOException {
        pending[pendingLen++] = (byte) b;
        if (pendingLen == 3) {
            encodeGroup(3);
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    private void encodeGroup(int n) throws IOException {
        if (column >= LINE_LENGTH && lineSeparator.length > 0) {
            out.write(lineSeparator);
            column = 0;
        }
        int b0 = pending[0] & 0xff;
        int b1 = (n > 1) ? pending[1] & 0xff : 0;
        int b2 = (n > 2) ? pending[2] & 0xff : 0;
        out.write(ALPHABET[b0 >> 2]);
        out.write(ALPHABET[((b0 & 3) << 4) | (b1 >> 4)]);
        out.write((n > 1) ? ALPHABET[((b1 & 15) << 2) | (b2 >> 6)] : '=');
        out.write((n > 2) ? ALPHABET[b2 & 63] : '=');
        column += 4;
        pendingLen = 0;
    }

    /**
     * Encodes the remaining bytes (with padding) and flushes the wrapped stream.
     */
    public void flush() throws IOException {
        if (pendingLen > 0) {
            encodeGroup(pendingLen);
        }
        out.flush();
    }

    public void close() throws IOException {
        flush();
        out.close();
    }
}
