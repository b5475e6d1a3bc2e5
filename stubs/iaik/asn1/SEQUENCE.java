// Replacement of the absent toolkit class iaik.asn1.SEQUENCE, written from its callers in this tree.
package iaik.asn1;

/**
 * ASN.1 SEQUENCE.
 */
public class SEQUENCE extends ConstructedType {

    public SEQUENCE() {
        asnType = ASN.SEQUENCE;
    }

    /**
     * @param indefiniteLength true to encode with indefinite length
     */
    public SEQUENCE(boolean indefiniteLength) {
        this();
        this.indefiniteLength = indefiniteLength;
    }
}
