// Replacement of the absent toolkit class iaik.asn1.IA5String, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 IA5String.
 */
public class IA5String extends ASN1String {

    IA5String() {
        this(null);
    }

    public IA5String(String value) {
        super(ASN.IA5String, value);
    }

    protected Charset charset() {
        return Charset.forName("US-ASCII");
    }
}
