// Replacement of the absent toolkit class iaik.asn1.GeneralString, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 GeneralString.
 */
public class GeneralString extends ASN1String {

    GeneralString() {
        this(null);
    }

    public GeneralString(String value) {
        super(ASN.GeneralString, value);
    }

    protected Charset charset() {
        return Charset.forName("ISO-8859-1");
    }
}
