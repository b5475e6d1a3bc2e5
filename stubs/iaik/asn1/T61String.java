// Replacement of the absent toolkit class iaik.asn1.T61String, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 T61String.
 */
public class T61String extends ASN1String {

    T61String() {
        this(null);
    }

    public T61String(String value) {
        super(ASN.T61String, value);
    }

    protected Charset charset() {
        return Charset.forName("ISO-8859-1");
    }
}
