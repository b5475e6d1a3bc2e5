// Replacement of the absent toolkit class iaik.asn1.BOOLEAN, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 BOOLEAN; the value is a Boolean.
 */
public class BOOLEAN extends ASN1Object {

    private boolean value;

    BOOLEAN() {
        asnType = ASN.BOOLEAN;
    }

    public BOOLEAN(boolean value) {
        this();
        this.value = value;
    }

    public Object getValue() {
        return Boolean.valueOf(value);
    }

    public void setValue(Object value) {
        decodedContent = null;
        this.value = ((Boolean) value).booleanValue();
    }

    protected void encodeContent(OutputStream os) throws IOException {
        if (decodedContent != null) {
            os.write(decodedContent);
            return;
        }
        os.write(value ? 0xff : 0x00);
    }

    protected void decodeContent(byte[] content) throws CodingException {
        if (content.length != 1) {
            throw new CodingException("Invalid BOOLEAN encoding");
        }
        value = content[0] != 0;
    }

    public boolean equals(Object obj) {
        return obj instanceof BOOLEAN && ((BOOLEAN) obj).value == value;
    }

    public int hashCode() {
        return value ? 1 : 0;
    }

    public String toString() {
        return "BOOLEAN " + value;
    }
}
