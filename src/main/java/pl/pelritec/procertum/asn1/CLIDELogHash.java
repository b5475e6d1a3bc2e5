/*
 * Holds two boolean flags and a hash value as the CLIDELogHash sequence. An instance is built from
 * plain values or decoded from ASN.1, and it is encoded back in the same fixed order, flag1,
 * flag2, hashVal, that decode expects.
 */
package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/**
 * <br>Klasa zawiera implementacje struktury
 * <p/>
 * CLIDELogHash ::= SEQUENCE {
 * flag1           BOOLEAN,
 * flag2           BOOLEAN,
 * hashVal         OCTET STRING
 * }
 */
public class CLIDELogHash implements ASN1Type {

    private BOOLEAN flag1;
    private BOOLEAN flag2;
    private OCTET_STRING hashVal;

    public CLIDELogHash(boolean flag1, boolean flag2, byte[] hashVal) {
        this(new BOOLEAN(flag1), new BOOLEAN(flag2), new OCTET_STRING(hashVal));
    }

    public CLIDELogHash(BOOLEAN flag1, BOOLEAN flag2, OCTET_STRING hashVal) {
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.hashVal = hashVal;
    }

    /**
     * Throws CodingException when the object does not match the structure, so no half-filled
     * instance is returned.
     */
    public CLIDELogHash(ASN1Object asn1) throws CodingException {
        this.decode(asn1);
    }

    public void decode(ASN1Object asn1) throws CodingException {
        if (!(asn1 instanceof SEQUENCE)) {
            throw new CodingException("Object is not CLIDELogHash");
        }
        SEQUENCE sequence = (SEQUENCE) asn1;
        // Exactly three components are accepted, because the structure has no optional parts.
        if (3 != sequence.countComponents()) {
            throw new CodingException("Object is not CLIDELogHash");
        }

        ASN1Object[] array = new ASN1Object[3];
        ASN1Object component = sequence.getComponentAt(0);
        if (component instanceof BOOLEAN) {
            array[0] = component;
        } else {
            throw new CodingException("Object is not CLIDELogHash");
        }
        component = sequence.getComponentAt(1);
        if (component instanceof BOOLEAN) {
            array[1] = component;
        } else {
            throw new CodingException("Object is not CLIDELogHash");
        }
        component = sequence.getComponentAt(2);
        if (component instanceof OCTET_STRING) {
            array[2] = component;
        } else {
            throw new CodingException("Object is not CLIDELogHash");
        }
        // Fields change only after all three type checks succeed, so a failed decode on an
        // existing object keeps its earlier values.
        this.flag1 = (BOOLEAN) array[0];
        this.flag2 = (BOOLEAN) array[1];
        this.hashVal = (OCTET_STRING) array[2];
    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        // The order must match decode, which reads positions 0, 1 and 2 as flag1, flag2 and
        // hashVal.
        sequence.addComponent(this.flag1);
        sequence.addComponent(this.flag2);
        sequence.addComponent(this.hashVal);
        return sequence;
    }
}
