// Replacement of the absent toolkit class iaik.asn1.VisibleString, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 VisibleString.
 */
public class VisibleString extends ASN1String {

    VisibleString() {
        this(null);
    }

    public VisibleString(String value) {
        super(ASN.VisibleString, value);
    }

    protected Charset charset() {
        return Charset.forName("US-ASCII");
    }
}
