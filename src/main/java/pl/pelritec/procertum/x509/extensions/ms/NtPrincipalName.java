/*
 * Encodes and decodes an X.509 OtherName of type 1.3.6.1.4.1.311.20.2.3 that carries one UTF-8
 * string. decode checks the structure step by step: the type OID, then context tag [0], then a
 * UTF8String inside it. It stores that string in value. toASN1Object rebuilds the same SEQUENCE
 * from value, so a decoded object re-encodes to the layout decode accepts. getValue and toString
 * read the same field.
 */
package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.OtherName;

/**
 * Obiekt ten pozwala zakodować wartość rozszerzenia NtPrincipalName (1.3.6.1.4.1.311.20.2.3).
 */

public class NtPrincipalName extends OtherName {
    /** Identyfikator typu ntPrincipalName */
    public static final ObjectID TYPE_ID = new ObjectID("1.3.6.1.4.1.311.20.2.3", "ntPrincipalName");
    /** wartosc rozszerzenia */
    private String value;

    /**
     * Dekoduje wartosc OtherName typu ntPrincipalName
     */
    @Override
    public void decode(ASN1Object encoded) throws CodingException {


        // sprawdz typ OtherName

        if (!((ObjectID) encoded.getComponentAt(0)).equals(TYPE_ID)) {
            // Any OtherName with an OID other than TYPE_ID is rejected before its value component
            // is examined.
            throw new CodingException("Invalid OtherName type. Expected " + TYPE_ID);
        }

        // sprawdz czy i poprawnie zakodowana jest wartosc
        ASN1Object valueObject =  encoded.getComponentAt(1);
        if (!valueObject.isA(ASN.CON_SPEC)) {
            throw new CodingException("Value component must be context-specifix tagged");
        }

        CON_SPEC valueContext = (CON_SPEC) valueObject;

        // Only tag [0] is accepted; a value tagged [1] fails here even if it wraps a valid
        // UTF8String.
        if (valueContext.getAsnType().getTag() != 0) { // tag context-specific spodziewany 0
            throw new CodingException ("Invalid tag of value component! Must be 0");
        }

        ASN1Object utf8StringObject = (ASN1Object) valueContext.getValue();

        if (!utf8StringObject.isA(ASN.UTF8String)) {
            throw new CodingException("Value must be UTF-8 String");
        }

        // value changes only when every check passes, so a decode that throws leaves any earlier
        // value in place.
        value =  (String) utf8StringObject.getValue();

    }


    @Override
    public ObjectID getTypeId() {
        return TYPE_ID;
    }


    @Override
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE result = new SEQUENCE();

        result.addComponent(TYPE_ID);
        // Wraps the string in context tag [0], the same layout decode requires, so the output
        // decodes back to the same value.
        result.addComponent(new CON_SPEC(0, new UTF8String(value)));
        return result;
    }


    /**
     * Zwraca warosc rozszerzenia
     *
     * @return the value of this NTPrinicipalName extension.
     */
    public String getValue() {
        return value;
    }


    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n Typ: " + getName());
        buffer.append("\n Warto\u015b\u0107: " + this.value);
        return buffer.toString();
    }
}
