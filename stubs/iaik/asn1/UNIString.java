// Replacement of the absent toolkit class iaik.asn1.UNIString, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 UNIString.
 */
public class UNIString extends ASN1String {

    UNIString() {
        this(null);
    }

    public UNIString(String value) {
        super(ASN.UNIString, value);
    }

    protected Charset charset() {
        return Charset.forName("UTF-32BE");
    }
}
