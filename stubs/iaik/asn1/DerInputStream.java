// Replacement of the absent toolkit class iaik.asn1.DerInputStream, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;

/**
 * Streaming reader of BER/DER encodings. readSequence, readSet and readContextSpecific return a
 * DerInputStream over the content of the element read; reading on from a stream skips what was
 * left unread of such a child (including its end-of-contents octets). Raw reads return the
 * undecoded octets (as {@link DerCoder#decode(InputStream)} does).
 */
public class DerInputStream extends InputStream {

    private final DerInputStream parent;
    private final PushbackInputStream source;
    /** octets left for a definite-length element, -1 if unbounded */
    private int remaining;
    private final boolean indefinite;
    private boolean ended;
    private DerInputStream openChild;

    /** Raw view used for header parsing, bypassing the child handling. */
    private final InputStream raw = new InputStream() {
        public int read() throws IOException {
            return readRaw();
        }
    };

    public DerInputStream(InputStream is) {
        this.parent = null;
        this.source = new PushbackInputStream(is, 8);
        this.remaining = -1;
        this.indefinite = false;
    }

    private DerInputStream(DerInputStream parent, int length) {
        this.parent = parent;
        this.source = null;
        this.remaining = length;
        this.indefinite = length < 0;
    }

    // ------------------------------------------------------------------ raw octets

    private int readRaw() throws IOException {
        if (remaining == 0 || ended) {
            return -1;
        }
        int b = (parent != null) ? parent.readRaw() : source.read();
        if (b != -1 && remaining > 0) {
            remaining--;
        }
        return b;
    }

    private int readRaw(byte[] buf, int off, int len) throws IOException {
        if (remaining == 0 || ended) {
            return -1;
        }
        if (remaining > 0 && len > remaining) {
            len = remaining;
        }
        int r = (parent != null) ? parent.readRaw(buf, off, len) : source.read(buf, off, len);
        if (r > 0 && remaining > 0) {
            remaining -= r;
        }
        return r;
    }

    private void unreadRaw(int b) throws IOException {
        if (parent != null) {
            parent.unreadRaw(b);
        } else {
            source.unread(b);
        }
        if (remaining >= 0) {
            remaining++;
        }
    }

    private int peekRaw() throws IOException {
        int b = readRaw();
        if (b != -1) {
            unreadRaw(b);
        }
        return b;
    }

    public int read() throws IOException {
        finishChild();
        return readRaw();
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        finishChild();
        if (len == 0) {
            return 0;
        }
        return readRaw(buf, off, len);
    }

    /** Closes the underlying stream (only a stream created on an InputStream owns one). */
    public void close() throws IOException {
        if (source != null) {
            source.close();
        }
    }

    // ------------------------------------------------------------------ children

    /** Skips what is left of the child opened last. */
    private void finishChild() throws IOException {
        if (openChild != null) {
            DerInputStream c = openChild;
            openChild = null;
            c.skipToEnd();
        }
    }

    /** Skips the rest of this element, including its end-of-contents octets. */
    private void skipToEnd() throws IOException {
        if (ended) {
            return;
        }
        finishChild();
        if (indefinite) {
            while (true) {
                int b = readRaw();
                if (b == -1) {
                    throw new IOException("Missing end-of-contents octets");
                }
                if (b == 0) {
                    if (readRaw() != 0) {
                        throw new IOException("Invalid end-of-contents octets");
                    }
                    break;
                }
                unreadRaw(b);
                skipElement();
            }
        } else if (remaining > 0) {
            byte[] buf = new byte[Math.min(remaining, 4096)];
            while (remaining > 0) {
                if (readRaw(buf, 0, Math.min(remaining, buf.length)) == -1) {
                    throw new IOException("Unexpected end of ASN.1 encoding");
                }
            }
        }
        ended = true;
    }

    private void skipElement() throws IOException {
        try {
            DerCoder.Header h = DerCoder.readHeader(raw);
            if (h == null) {
                throw new IOException("Unexpected end of ASN.1 encoding");
            }
            DerCoder.readContent(raw, h);
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        }
    }

    private DerCoder.Header readHeader() throws IOException {
        finishChild();
        try {
            DerCoder.Header h = DerCoder.readHeader(raw);
            if (h == null) {
                throw new IOException("Unexpected end of ASN.1 encoding");
            }
            return h;
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        }
    }

    private DerInputStream openConstructed(int tagClass, int tag, String what) throws IOException {
        DerCoder.Header h = readHeader();
        if (h.tagClass != tagClass || (tag >= 0 && h.tag != tag) || !h.constructed) {
            throw new IOException("Next element is not " + what);
        }
        DerInputStream child = new DerInputStream(this, h.length);
        openChild = child;
        return child;
    }

    // ------------------------------------------------------------------ structure

    /**
     * Returns the tag number of the next element, or -1 at the end of this element (end of a
     * definite length, end of stream, or end-of-contents octets, which are not consumed).
     */
    public int nextTag() throws IOException {
        finishChild();
        int b = readRaw();
        if (b == -1) {
            return -1;
        }
        if (b == 0) {
            int b2 = readRaw();
            if (b2 != -1) {
                unreadRaw(b2);
            }
            unreadRaw(b);
            if (b2 == 0) {
                return -1;
            }
            return 0;
        }
        unreadRaw(b);
        return b & 0x1f;
    }

    /** True if the next element has a context-specific tag. */
    public boolean nextIsContextSpecific() throws IOException {
        finishChild();
        int b = peekRaw();
        return b != -1 && (b & 0xc0) == ASN.CONTEXT_SPECIFIC;
    }

    public DerInputStream readSequence() throws IOException {
        return openConstructed(ASN.UNIVERSAL, 16, "a SEQUENCE");
    }

    public DerInputStream readSet() throws IOException {
        return openConstructed(ASN.UNIVERSAL, 17, "a SET");
    }

    /** Reads the tag of an explicitly tagged element and returns a stream over the tagged value. */
    public DerInputStream readContextSpecific() throws IOException {
        return openConstructed(ASN.CONTEXT_SPECIFIC, -1, "context specific");
    }

    /**
     * For an implicitly tagged element: replaces the context-specific tag of the next element by
     * the given universal tag (keeping its constructed form), so that it can be read as that type,
     * and returns the context-specific tag number.
     */
    public int readContextSpecific(int universalTag) throws IOException {
        finishChild();
        int b = readRaw();
        if (b == -1 || (b & 0xc0) != ASN.CONTEXT_SPECIFIC || (b & 0x1f) == 0x1f) {
            if (b != -1) {
                unreadRaw(b);
            }
            throw new IOException("Next element is not context specific");
        }
        unreadRaw((b & 0x20) | universalTag);
        return b & 0x1f;
    }

    /** Reads the end-of-contents octets that close this indefinite-length element. */
    public void readEOC() throws IOException {
        finishChild();
        if (!indefinite) {
            if (remaining > 0) {
                throw new IOException("No end-of-contents octets: element not finished");
            }
            ended = true;
            return;
        }
        int b1 = readRaw();
        int b2 = readRaw();
        if (b1 != 0 || b2 != 0) {
            throw new IOException("No end-of-contents octets");
        }
        ended = true;
    }

    // ------------------------------------------------------------------ values

    private ASN1Object readObject(ASN type) throws IOException {
        finishChild();
        ASN1Object obj;
        try {
            obj = DerCoder.decode(raw);
        } catch (CodingException e) {
            throw new IOException(e.getMessage());
        }
        if (!obj.isA(type)) {
            throw new IOException("Next element is " + obj.getAsnType() + ", expected " + type);
        }
        return obj;
    }

    public BigInteger readInteger() throws IOException {
        return (BigInteger) readObject(ASN.INTEGER).getValue();
    }

    public ObjectID readObjectID() throws IOException {
        return (ObjectID) readObject(ASN.ObjectID);
    }

    public boolean readBoolean() throws IOException {
        return ((Boolean) readObject(ASN.BOOLEAN).getValue()).booleanValue();
    }

    public void readNull() throws IOException {
        readObject(ASN.NULL);
    }

    /**
     * Returns a stream over the value octets of the next OCTET STRING (primitive or constructed
     * of segments, of any length form).
     */
    public InputStream readOctetString() throws IOException {
        DerCoder.Header h = readHeader();
        if (h.tagClass != ASN.UNIVERSAL || h.tag != 4) {
            throw new IOException("Next element is not an OCTET STRING");
        }
        DerInputStream child = new DerInputStream(this, h.length);
        openChild = child;
        return h.constructed ? new SegmentStream(child) : new ValueStream(child);
    }

    /** Value octets of a primitive string. */
    private static final class ValueStream extends InputStream {
        private final DerInputStream in;

        ValueStream(DerInputStream in) {
            this.in = in;
        }

        public int read() throws IOException {
            return in.readRaw();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            return in.readRaw(b, off, len);
        }
    }

    /** Value octets of a constructed string: the joined segments. */
    private static final class SegmentStream extends InputStream {
        private final DerInputStream in;
        private InputStream segment;
        private boolean eof;

        SegmentStream(DerInputStream in) {
            this.in = in;
        }

        private boolean nextSegment() throws IOException {
            while (!eof) {
                if (segment != null) {
                    return true;
                }
                if (in.nextTag() == -1) {
                    in.readEOC();
                    eof = true;
                    return false;
                }
                segment = in.readOctetString();
            }
            return false;
        }

        public int read() throws IOException {
            while (nextSegment()) {
                int b = segment.read();
                if (b != -1) {
                    return b;
                }
                segment = null;
            }
            return -1;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (nextSegment()) {
                int r = segment.read(b, off, len);
                if (r > 0) {
                    return r;
                }
                segment = null;
            }
            return -1;
        }
    }
}
