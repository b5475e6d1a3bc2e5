// Replacement of the absent toolkit class iaik.asn1.PrintableString, written from its callers in this tree.
package iaik.asn1;

import java.nio.charset.Charset;

/**
 * ASN.1 PrintableString.
 */
public class PrintableString extends ASN1String {

    PrintableString() {
        this(null);
    }

    public PrintableString(String value) {
        super(ASN.PrintableString, value);
    }

    protected Charset charset() {
        return Charset.forName("US-ASCII");
    }
}
