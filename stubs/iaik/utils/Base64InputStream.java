// Replacement of the absent toolkit class iaik.utils.Base64InputStream, written from its callers in this tree.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that decodes Base64 text read from the wrapped stream.
 * Whitespace is always skipped; other characters outside the Base64 alphabet are skipped
 * when <code>ignoreInvalidChars</code> is set and cause a {@link Base64Exception} otherwise.
 */
public class Base64InputStream extends FilterInputStream {

    private final boolean ignoreInvalidChars;

    private final byte[] out = new byte[3];

    private int outPos;

    private int outLen;

    private boolean eof;

    public Base64InputStream(InputStream in, boolean ignoreInvalidChars) {
        super(in);
        this.ignoreInvalidChars = ignoreInvalidChars;
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+' || c == '-') {
            return 62;
        }
        if (c == '/' || c == '_') {
            return 63;
        }
        return -1;
    }

    private boolean fill() throws IOException {
        if (outPos < outLen) {
            return true;
        }
        if (eof) {
            return false;
        }
        int[] quad = new int[4];
        int count = 0;
        int pad = 0;
        while (count < 4) {
            int c = in.read();
            if (c == -1) {
                break;
            }
            if (c == '=') {
                pad++;
                quad[count++] = 0;
                continue;
            }
            int v = value(c);
            if (v < 0) {
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || ignoreInvalidChars) {
                    continue;
                }
                throw new Base64Exception("Invalid Base64 character: 0x" + Integer.toHexString(c));
            }
            if (pad > 0) {
                throw new Base64Exception("Base64 data after padding");
            }
            quad[count++] = v;
        }
        if (count == 0) {
            eof = true;
            return false;
        }
        if (count < 4) {
            // missing padding at the end: decode what is there
            eof = true;
            if (count == 1) {
                throw new Base64Exception("Truncated Base64 data");
            }
            pad = 4 - count;
            for (int i = count; i < 4; i++) {
                quad[i] = 0;
            }
        }
        int bits = (quad[0] << 18) | (quad[1] << 12) | (quad[2] << 6) | quad[3];
        out[0] = (byte) (bits >> 16);
        out[1] = (byte) (bits >> 8);
        out[2] = (byte) bits;
        outPos = 0;
        outLen = 3 - pad;
        if (pad > 0) {
            eof = true;
        }
        return outLen > 0;
    }

    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return out[outPos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len && fill()) {
            b[off + n++] = out[outPos++];
        }
        return (n == 0) ? -1 : n;
    }

    public long skip(long n) throws IOException {
        long k = 0;
        while (k < n && read() != -1) {
            k++;
        }
        return k;
    }

    public int available() throws IOException {
        return outLen - outPos;
    }

    public boolean markSupported() {
        return false;
    }
}
