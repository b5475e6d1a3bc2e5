// Replacement of the absent toolkit class iaik.asn1.NULL, written from its callers in this tree.
package iaik.asn1;

import java.io.OutputStream;

/**
 * ASN.1 NULL.
 */
public class NULL extends ASN1Object {

    public NULL() {
        asnType = ASN.NULL;
    }

    public Object getValue() {
        return null;
    }

    public void setValue(Object value) {
    }

    protected void encodeContent(OutputStream os) {
    }

    protected void decodeContent(byte[] content) throws CodingException {
        if (content.length != 0) {
            throw new CodingException("Invalid NULL encoding");
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof NULL;
    }

    public int hashCode() {
        return 5;
    }

    public String toString() {
        return "NULL";
    }
}
