// Replacement of the absent toolkit class iaik.asn1.BIT_STRING, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * ASN.1 BIT STRING; the value is the byte array of the bits.
 */
public class BIT_STRING extends ASN1Object {

    private byte[] value;
    private int unusedBits;

    BIT_STRING() {
        asnType = ASN.BIT_STRING;
    }

    public BIT_STRING(byte[] value) {
        this(value, 0);
    }

    public BIT_STRING(byte[] value, int unusedBits) {
        this();
        this.value = value;
        this.unusedBits = unusedBits;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = (byte[]) value;
        this.unusedBits = 0;
    }

    public int getUnusedBits() {
        return unusedBits;
    }

    protected void encodeContent(OutputStream os) throws IOException {
        os.write(value.length == 0 ? 0 : unusedBits);
        os.write(value);
    }

    protected void decodeContent(byte[] content) throws CodingException {
        if (content.length == 0 || (content[0] & 0xff) > 7) {
            throw new CodingException("Invalid BIT STRING encoding");
        }
        unusedBits = content[0];
        value = Arrays.copyOfRange(content, 1, content.length);
    }

    public boolean equals(Object obj) {
        return obj instanceof BIT_STRING && Arrays.equals(((BIT_STRING) obj).value, value)
            && ((BIT_STRING) obj).unusedBits == unusedBits;
    }

    public int hashCode() {
        return Arrays.hashCode(value);
    }

    public String toString() {
        return "BIT STRING " + value.length + " bytes, " + unusedBits + " unused bits";
    }
}
