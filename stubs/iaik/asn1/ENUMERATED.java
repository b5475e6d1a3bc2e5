// Replacement of the absent toolkit class iaik.asn1.ENUMERATED, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * ASN.1 ENUMERATED; the value is an Integer.
 */
public class ENUMERATED extends ASN1Object {

    /**
     * Keeps the value as an int; encoding writes decodedContent when set, else minimal
     * two's-complement octets, and decoding accepts one to four octets.
     */
    private int value;

    ENUMERATED() {
        asnType = ASN.ENUMERATED;
    }

    public ENUMERATED(int value) {
        this();
        this.value = value;
    }

    public Object getValue() {
        return Integer.valueOf(value);
    }

    public void setValue(Object value) {
        decodedContent = null;
        this.value = ((Number) value).intValue();
    }

    protected void encodeContent(OutputStream os) throws IOException {
        if (decodedContent != null) {
            os.write(decodedContent);
            return;
        }
        os.write(BigInteger.valueOf(value).toByteArray());
    }

    protected void decodeContent(byte[] content) throws CodingException {
        if (content.length == 0 || content.length > 4) {
            throw new CodingException("Invalid ENUMERATED encoding");
        }
        value = new BigInteger(content).intValue();
    }

    public boolean equals(Object obj) {
        return obj instanceof ENUMERATED && ((ENUMERATED) obj).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return "ENUMERATED " + value;
    }
}
