// Replacement of the absent toolkit class iaik.asn1.UTF8String, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 UTF8String.
 */
public class UTF8String extends ASN1String {

    UTF8String() {
        this(null);
    }

    public UTF8String(String value) {
        super(ASN.UTF8String, value);
    }

    protected Charset charset() {
        return Charset.forName("UTF-8");
    }
}
