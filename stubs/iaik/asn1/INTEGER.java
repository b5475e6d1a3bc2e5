// Replacement of the absent toolkit class iaik.asn1.INTEGER, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * ASN.1 INTEGER; the value is a BigInteger.
 */
public class INTEGER extends ASN1Object {

    /**
     * Holds the value as a BigInteger; encoding writes decodedContent when set (setValue clears
     * it), else toByteArray's minimal two's-complement form; empty content is rejected.
     */
    protected BigInteger value;

    protected INTEGER() {
        asnType = ASN.INTEGER;
    }

    public INTEGER(int value) {
        this(BigInteger.valueOf(value));
    }

    public INTEGER(long value) {
        this(BigInteger.valueOf(value));
    }

    public INTEGER(BigInteger value) {
        this();
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        decodedContent = null;
        this.value = (BigInteger) value;
    }

    protected void encodeContent(OutputStream os) throws IOException {
        if (decodedContent != null) {
            os.write(decodedContent);
            return;
        }
        os.write(value.toByteArray());
    }

    protected void decodeContent(byte[] content) throws CodingException {
        if (content.length == 0) {
            throw new CodingException("Empty " + asnType.getName() + " encoding");
        }
        value = new BigInteger(content);
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && value.equals(((INTEGER) obj).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return asnType.getName() + " " + value;
    }
}
