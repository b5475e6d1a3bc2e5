/*
 * Wraps a single INTEGER key identifier in the one-element CLIDEPrivKeyInfo sequence. It is
 * decoded from ASN.1 or built from an int, then encoded back.
 */
package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

/**
 * <br>Klasa zawiera implementacje struktury
 * <p/>
 * CLIDEPrivKeyInfo ::= SEQUENCE {
 * kid           INTEGER
 * }
 */
public class CLIDEPrivKeyInfo implements ASN1Type {

    private INTEGER kid;

    public CLIDEPrivKeyInfo(int kid) {
        this(new INTEGER(kid));
    }

    public CLIDEPrivKeyInfo(INTEGER kid) {
        this.kid = kid;
    }

    /**
     * Throws CodingException for anything other than a SEQUENCE holding exactly one INTEGER, and
     * CLIDEInfo relies on this to reject a wrong second component.
     */
    public CLIDEPrivKeyInfo(ASN1Object asn1) throws CodingException {
        this.decode(asn1);
    }

    public void decode(ASN1Object asn1) throws CodingException {
        if (!(asn1 instanceof SEQUENCE)) {
            throw new CodingException("Object is not CLIDEPrivKeyInfo");
        }
        SEQUENCE sequence = (SEQUENCE) asn1;
        if (1 != sequence.countComponents()) {
            throw new CodingException("Object is not CLIDEPrivKeyInfo");
        }
        ASN1Object component = sequence.getComponentAt(0);
        if (component instanceof INTEGER) {
            this.kid = (INTEGER) component;
        } else {
            throw new CodingException("Object is not CLIDEPrivKeyInfo");
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        // Produces the same one-element shape that decode accepts.
        sequence.addComponent(this.kid);
        return sequence;
    }

}
