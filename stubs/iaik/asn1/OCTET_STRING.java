// Replacement of the absent toolkit class iaik.asn1.OCTET_STRING, written from its callers in this tree.
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * ASN.1 OCTET STRING. With a block size the value is written as constructed, indefinite-length
 * OCTET STRING of segments of that size; the value may then come from a stream, which is read
 * while encoding.
 */
public class OCTET_STRING extends ASN1Object {

    private byte[] value;
    private InputStream stream;
    private int blockSize;

    OCTET_STRING() {
        asnType = ASN.OCTET_STRING;
    }

    public OCTET_STRING(byte[] value) {
        this();
        this.value = value;
    }

    /** Segmented form: encoded constructed with segments of blockSize bytes (if positive). */
    public OCTET_STRING(byte[] value, int blockSize) {
        this(new ByteArrayInputStream(value), blockSize);
        this.value = value;
        this.stream = null;
    }

    /** Stream-backed value, read completely when needed and written as one primitive string. */
    public OCTET_STRING(InputStream stream) {
        this(stream, 0);
    }

    /** Stream-backed value, written in segments of blockSize bytes (if positive) while encoding. */
    public OCTET_STRING(InputStream stream, int blockSize) {
        this();
        this.stream = stream;
        this.blockSize = blockSize;
        this.indefiniteLength = blockSize > 0;
    }

    public boolean isConstructed() {
        return blockSize > 0;
    }

    /** Returns the value as byte[], reading a stream value completely. */
    public Object getValue() {
        try {
            return getWholeValue();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read OCTET STRING value: " + e, e);
        }
    }

    /** Returns all value octets, joining segments and reading a stream value completely. */
    public byte[] getWholeValue() throws IOException {
        if (value == null && stream != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = stream.read(buf)) != -1) {
                baos.write(buf, 0, r);
            }
            value = baos.toByteArray();
            stream = null;
        }
        return value;
    }

    public void setValue(Object value) {
        this.value = (byte[]) value;
        this.stream = null;
    }

    protected void encodeContent(OutputStream os) throws IOException {
        if (blockSize <= 0) {
            os.write(getWholeValue());
            return;
        }
        InputStream in = (stream != null) ? stream : new ByteArrayInputStream(value);
        byte[] buf = new byte[blockSize];
        while (true) {
            int n = 0;
            int r;
            while (n < blockSize && (r = in.read(buf, n, blockSize - n)) != -1) {
                n += r;
            }
            if (n > 0) {
                os.write(0x04);
                DerCoder.writeLength(os, n);
                os.write(buf, 0, n);
            }
            if (n < blockSize) {
                break;
            }
        }
        stream = null;
    }

    protected void decodeContent(byte[] content) {
        value = content;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof OCTET_STRING)) {
            return false;
        }
        return Arrays.equals((byte[]) getValue(), (byte[]) ((OCTET_STRING) obj).getValue());
    }

    public int hashCode() {
        return Arrays.hashCode((byte[]) getValue());
    }

    public String toString(boolean detailed) {
        if (value == null) {
            return "OCTET STRING (stream)";
        }
        StringBuffer sb = new StringBuffer("OCTET STRING ");
        if (!detailed) {
            return sb.append(value.length).append(" bytes").toString();
        }
        for (int i = 0; i < value.length; i++) {
            sb.append(Character.forDigit((value[i] >> 4) & 0xf, 16)).append(Character.forDigit(value[i] & 0xf, 16));
        }
        return sb.toString();
    }

    public String toString() {
        return toString(false);
    }
}
