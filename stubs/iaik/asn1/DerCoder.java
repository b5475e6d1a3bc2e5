// Replacement of the absent toolkit class iaik.asn1.DerCoder, written from its callers in this tree.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes {@link ASN1Object}s (DER; indefinite length where an object asks for it) and decodes
 * BER/DER encodings (definite and indefinite length) into them.
 */
public class DerCoder {

    private DerCoder() {
    }

    // ------------------------------------------------------------------ encoding

    /** Returns the encoding of the given object. */
    public static byte[] encode(ASN1Object obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            encodeTo(obj, baos);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode " + obj.getAsnType() + ": " + e.getMessage(), e);
        }
        return baos.toByteArray();
    }

    /** Writes the encoding of the given object to the stream. */
    public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
        try {
            if (obj instanceof ConstructedType && !(obj.indefiniteLength() && !(obj instanceof CON_SPEC))) {
                ((ConstructedType) obj).fireEncodeListeners();
            }
            boolean indefinite = obj.indefiniteLength();
            if (obj instanceof CON_SPEC && ((CON_SPEC) obj).isImplicitlyTagged()) {
                ASN1Object inner = (ASN1Object) obj.getValue();
                while (inner != null) {
                    if (inner instanceof ConstructedType) {
                        ((ConstructedType) inner).fireEncodeListeners();
                    }
                    indefinite |= inner.indefiniteLength();
                    inner = (inner instanceof CON_SPEC && ((CON_SPEC) inner).isImplicitlyTagged())
                        ? (ASN1Object) inner.getValue() : null;
                }
            }
            boolean constructed = obj.isConstructed();
            ASN type = obj.getAsnType();
            writeTag(os, type.getTagClass(), constructed, type.getTag());
            if (constructed && indefinite) {
                os.write(0x80);
                obj.encodeContent(os);
                os.write(0);
                os.write(0);
            } else {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                obj.encodeContent(content);
                writeLength(os, content.size());
                content.writeTo(os);
            }
        } catch (CodingException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    static void writeTag(OutputStream os, int tagClass, boolean constructed, int tag) throws IOException {
        int first = tagClass | (constructed ? 0x20 : 0);
        if (tag < 31) {
            os.write(first | tag);
            return;
        }
        os.write(first | 0x1f);
        int groups = 1;
        while ((tag >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int g = groups - 1; g >= 0; g--) {
            int b = (tag >>> (7 * g)) & 0x7f;
            os.write(g > 0 ? (b | 0x80) : b);
        }
    }

    static void writeLength(OutputStream os, int length) throws IOException {
        if (length < 0x80) {
            os.write(length);
            return;
        }
        int n = 0;
        for (int l = length; l != 0; l >>>= 8) {
            n++;
        }
        os.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--) {
            os.write(length >>> (8 * i));
        }
    }

    // ------------------------------------------------------------------ decoding

    /** Decodes one BER/DER encoded object. */
    public static ASN1Object decode(byte[] encoding) throws CodingException {
        try {
            return decode(new ByteArrayInputStream(encoding));
        } catch (IOException e) {
            throw new CodingException("Invalid encoding: " + e.getMessage());
        }
    }

    /** Decodes the next BER/DER encoded object from the stream (which is read just past it). */
    public static ASN1Object decode(InputStream is) throws CodingException, IOException {
        Header h = readHeader(is);
        if (h == null) {
            throw new EOFException("No ASN.1 object (end of stream)");
        }
        if (h.tag == 0 && h.tagClass == 0 && h.length == 0) {
            throw new CodingException("Unexpected end-of-contents octets");
        }
        byte[] content = readContent(is, h);
        ASN1Object obj = decodeValue(h.tag, h.tagClass, h.constructed, content);
        if (h.length < 0 && !(obj instanceof CON_SPEC && !obj.isConstructed())) {
            obj.setIndefiniteLength(true);
        }
        return obj;
    }

    /** Tag and length of an encoding; length -1 means indefinite. */
    static final class Header {
        int tagClass;
        boolean constructed;
        int tag;
        int length;
    }

    /** Reads tag and length octets, or returns null at the end of the stream. */
    static Header readHeader(InputStream is) throws IOException, CodingException {
        int b = is.read();
        if (b == -1) {
            return null;
        }
        Header h = new Header();
        h.tagClass = b & 0xc0;
        h.constructed = (b & 0x20) != 0;
        h.tag = b & 0x1f;
        if (h.tag == 0x1f) {
            h.tag = 0;
            do {
                b = readByte(is);
                h.tag = (h.tag << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
        }
        h.length = readLength(is);
        if (h.length < 0 && !h.constructed) {
            throw new CodingException("Indefinite length for primitive encoding");
        }
        return h;
    }

    static int readLength(InputStream is) throws IOException, CodingException {
        int b = readByte(is);
        if (b < 0x80) {
            return b;
        }
        if (b == 0x80) {
            return -1;
        }
        int n = b & 0x7f;
        if (n > 4) {
            throw new CodingException("Length too large");
        }
        int len = 0;
        for (int i = 0; i < n; i++) {
            len = (len << 8) | readByte(is);
        }
        if (len < 0) {
            throw new CodingException("Length too large");
        }
        return len;
    }

    static int readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b == -1) {
            throw new EOFException("Unexpected end of ASN.1 encoding");
        }
        return b;
    }

    static byte[] readFully(InputStream is, int length) throws IOException {
        byte[] buf = new byte[length];
        int off = 0;
        while (off < length) {
            int r = is.read(buf, off, length - off);
            if (r == -1) {
                throw new EOFException("Unexpected end of ASN.1 encoding");
            }
            off += r;
        }
        return buf;
    }

    /** Reads the content octets; for indefinite length the nested encodings up to (without) EOC. */
    static byte[] readContent(InputStream is, Header h) throws IOException, CodingException {
        if (h.length >= 0) {
            return readFully(is, h.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            Header c = readHeader(is);
            if (c == null) {
                throw new EOFException("Missing end-of-contents octets");
            }
            if (c.tag == 0 && c.tagClass == 0 && !c.constructed && c.length == 0) {
                return out.toByteArray();
            }
            writeTag(out, c.tagClass, c.constructed, c.tag);
            byte[] inner = readContent(is, c);
            writeLength(out, inner.length);
            out.write(inner);
        }
    }

    /** Decodes all encodings in the given content octets and adds them to the target. */
    static void decodeComponents(byte[] content, ConstructedType target) throws CodingException {
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        try {
            while (in.available() > 0) {
                target.addComponent(decode(in));
            }
        } catch (IOException e) {
            throw new CodingException("Invalid encoding: " + e.getMessage());
        }
    }

    /** Builds the object for the given tag from its content octets. */
    static ASN1Object decodeValue(int tag, int tagClass, boolean constructed, byte[] content)
        throws CodingException {
        if (tagClass != ASN.UNIVERSAL) {
            CON_SPEC cs = new CON_SPEC(tag, tagClass);
            if (constructed) {
                SEQUENCE children = new SEQUENCE();
                decodeComponents(content, children);
                if (children.countComponents() == 1) {
                    cs.content.addElement(children.getComponentAt(0));
                } else {
                    cs = new CON_SPEC(tag, children, true);
                }
            } else {
                cs = new CON_SPEC(tag, new OCTET_STRING(content), true);
            }
            cs.asnType = new ASN(tag, "CONTEXTSPECIFIC", tagClass);
            cs.setRawContent(content, constructed);
            return cs;
        }
        ASN1Object obj = create(tag);
        if (obj instanceof ConstructedType) {
            if (!constructed) {
                throw new CodingException(obj.getAsnType() + " must be constructed");
            }
            decodeComponents(content, (ConstructedType) obj);
            return obj;
        }
        if (constructed) {
            content = joinSegments(tag, content);
        }
        obj.decodeContent(content);
        if (!constructed && (obj instanceof BOOLEAN || obj instanceof INTEGER || obj instanceof ENUMERATED
            || obj instanceof ASN1String || obj instanceof GeneralizedTime || obj instanceof UTCTime)) {
            obj.decodedContent = content;
        }
        return obj;
    }

    /** Joins the segments of a constructed string encoding into the primitive content. */
    private static byte[] joinSegments(int tag, byte[] content) throws CodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(content);
        int unusedBits = 0;
        try {
            while (in.available() > 0) {
                Header h = readHeader(in);
                if (h.tagClass != ASN.UNIVERSAL || h.tag != tag) {
                    throw new CodingException("Invalid segment in constructed string");
                }
                byte[] seg = readContent(in, h);
                if (h.constructed) {
                    seg = joinSegments(tag, seg);
                }
                if (tag == 3) {
                    if (seg.length > 0) {
                        unusedBits = seg[0];
                        out.write(seg, 1, seg.length - 1);
                    }
                } else {
                    out.write(seg);
                }
            }
        } catch (IOException e) {
            throw new CodingException("Invalid encoding: " + e.getMessage());
        }
        byte[] joined = out.toByteArray();
        if (tag == 3) {
            byte[] withUnused = new byte[joined.length + 1];
            withUnused[0] = (byte) unusedBits;
            System.arraycopy(joined, 0, withUnused, 1, joined.length);
            return withUnused;
        }
        return joined;
    }

    /** Creates an empty object for the given universal tag. */
    static ASN1Object create(int tag) throws CodingException {
        switch (tag) {
            case 1: return new BOOLEAN();
            case 2: return new INTEGER();
            case 3: return new BIT_STRING();
            case 4: return new OCTET_STRING();
            case 5: return new NULL();
            case 6: return new ObjectID();
            case 10: return new ENUMERATED();
            case 12: return new UTF8String();
            case 16: return new SEQUENCE();
            case 17: return new SET();
            case 18: return new NumericString();
            case 19: return new PrintableString();
            case 20: return new T61String();
            case 22: return new IA5String();
            case 23: return new UTCTime();
            case 24: return new GeneralizedTime();
            case 26: return new VisibleString();
            case 27: return new GeneralString();
            case 28: return new UNIString();
            case 30: return new BMPString();
            default:
                throw new CodingException("Unsupported universal tag " + tag);
        }
    }
}
