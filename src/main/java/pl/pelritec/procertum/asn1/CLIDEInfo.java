/*
 * Builds and parses the CLIDEInfo sequence, turning it into typed fields and back again. Objects
 * come from the constructors or from decode, which checks a SEQUENCE of three to five components
 * and fills the fields. toASN1Object writes the fields back in the declared order and leaves out
 * version and trailer when they are null. The nested privKeyInfo and logHash parts are parsed and
 * encoded by their own classes, and getAttribute wraps the finished object in an attribute.
 */
package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

/**
 * Klasa zawiera implementacje struktury
 * <p/>
 * CLIDEInfo ::= SEQUENCE {
 * version           INTEGER OPTIONAL,
 * privKeyInfo       CLIDEPrivKeyInfo,
 * keyData           OCTET STRING,
 * logHash           CLIDELogHash,
 * trailer           OCTET STRING OPTIONAL
 * }
 */
public class CLIDEInfo implements ASN1Type {

    public static ObjectID objectID = new ObjectID("1.2.616.1.113527.3.1.1.2", "clideInfoId");

    private INTEGER       version;
    private CLIDEPrivKeyInfo privKeyInfo;
    private OCTET_STRING  keyData;
    private CLIDELogHash     logHash;
    private OCTET_STRING  trailer;

    public CLIDEInfo(CLIDEPrivKeyInfo privKeyInfo, byte[] keyData, CLIDELogHash logHash) {
        // Leaves version and trailer null, so the encoded sequence holds only the three required
        // parts.
        this(null, privKeyInfo, new OCTET_STRING(keyData), logHash, null);
    }

    public CLIDEInfo(INTEGER version, CLIDEPrivKeyInfo privKeyInfo, OCTET_STRING keyData, CLIDELogHash logHash, OCTET_STRING trailer) {
        this.version = version;
        this.privKeyInfo = privKeyInfo;
        this.keyData = keyData;
        this.logHash = logHash;
        this.trailer = trailer;
    }

    public void decode(ASN1Object asn1) throws CodingException {
        if (!(asn1 instanceof SEQUENCE)) {
            throw new CodingException("Object is not CLIDEInfo");
        }

        SEQUENCE sequence = (SEQUENCE) asn1;
        int componentsCount = sequence.countComponents();
        if (componentsCount < 3 || componentsCount > 5) { // version i trailer sa opcjonalne
            throw new CodingException("Object is not CLIDEInfo");
        }

        // Slots are indexed by schema position, not by component position, so once the optional
        // version is absent i runs one ahead of idx.
        Object[] componentsArray = new Object[5];
        int i = 0;
        for (int idx = 0; idx < componentsCount; idx++) {
            ASN1Object component = sequence.getComponentAt(idx);
            switch (i) {
                case 0:
                    if (component instanceof INTEGER) { // Integer opcjonalny
                        componentsArray[i] = component;
                        break;
                    }
                    // Falls through to case 1 with the same component. For example, three
                    // components without a leading INTEGER land in slots 1, 2 and 3.
                    i++; // brak wersji - element jest traktowany jako privKeyInfo
                case 1:
                    try {
                        componentsArray[i] = new CLIDEPrivKeyInfo(component);
                        break;
                    } catch (CodingException e) {
                        throw new CodingException("Object is not CLIDEInfo");
                    }
                case 2:
                    if (!(component instanceof OCTET_STRING)) {
                        throw new CodingException("Object is not CLIDEInfo");
                    }
                    componentsArray[i] = component;
                    break;
                case 3:
                    try {
                        componentsArray[i] = new CLIDELogHash(component);
                        break;
                    } catch (CodingException e) {
                        throw new CodingException("Object is not CLIDEInfo");
                    }
                case 4:
                    if (!(component instanceof OCTET_STRING)) {
                        throw new CodingException("Object is not CLIDEInfo");
                    }
                    componentsArray[i] = component;
                    break;
                default:
                    throw new CodingException("Object is not CLIDEInfo");
            }
            i++;
        }

        // Slot 3 is empty when a version is present but only two components follow it, as in
        // INTEGER, privKeyInfo, keyData. Five components without a version have already failed in
        // the default case.
        if (componentsArray[3] == null) {
            throw new CodingException("Object is not CLIDEInfo");
        }
        // Fields are assigned only after every check has passed, so a failed decode leaves the
        // earlier values in place.
        this.version = (INTEGER) componentsArray[0];
        this.privKeyInfo = (CLIDEPrivKeyInfo) componentsArray[1];
        this.keyData = (OCTET_STRING) componentsArray[2];
        this.logHash = (CLIDELogHash) componentsArray[3];
        this.trailer = (OCTET_STRING) componentsArray[4];

    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        if (null != this.version) {
            sequence.addComponent(this.version);
        }
        // privKeyInfo and logHash are dereferenced here, so both must be set before encoding.
        sequence.addComponent(this.privKeyInfo.toASN1Object());
        sequence.addComponent(this.keyData);
        sequence.addComponent(this.logHash.toASN1Object());
        if (null != this.trailer) {
            sequence.addComponent(this.trailer);
        }
        return sequence;
    }

    /**
     * Makes attribute for CLIDE.
     */
    public Attribute getAttribute() {
        // Creates a new attribute object on every call.
        Attribute attribute = new CLIDEInfoAttribute(this);
        return attribute;
    }
}
