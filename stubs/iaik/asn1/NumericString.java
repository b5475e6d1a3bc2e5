// Replacement of the absent toolkit class iaik.asn1.NumericString, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 NumericString.
 */
public class NumericString extends ASN1String {

    NumericString() {
        this(null);
    }

    public NumericString(String value) {
        super(ASN.NumericString, value);
    }

    protected Charset charset() {
        return Charset.forName("US-ASCII");
    }
}
