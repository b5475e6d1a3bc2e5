// Replacement of the absent toolkit class iaik.asn1.ASN1String, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Base of the ASN.1 character string types; the value is a String, encoded in the character set
 * of the concrete type.
 */
public abstract class ASN1String extends ASN1Object {

    protected String value;

    protected ASN1String(ASN type, String value) {
        this.asnType = type;
        this.value = value;
    }

    /** Character set used for the content octets. */
    protected abstract Charset charset();

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        decodedContent = null;
        this.value = (String) value;
    }

    protected void encodeContent(OutputStream os) throws IOException {
        if (decodedContent != null) {
            os.write(decodedContent);
            return;
        }
        os.write(value.getBytes(charset()));
    }

    protected void decodeContent(byte[] content) throws CodingException {
        value = new String(content, charset());
    }

    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && value.equals(((ASN1String) obj).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }
}
