// Replacement of the absent toolkit class iaik.asn1.BMPString, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 BMPString.
 */
public class BMPString extends ASN1String {

    BMPString() {
        this(null);
    }

    public BMPString(String value) {
        super(ASN.BMPString, value);
    }

    protected Charset charset() {
        return Charset.forName("UTF-16BE");
    }
}
