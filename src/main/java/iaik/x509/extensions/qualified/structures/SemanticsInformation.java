/*
 * Holds the two optional parts of a QC statement's semantics information. decode clears both
 * fields and sorts each SEQUENCE component by type: an ObjectID becomes the semantics identifier,
 * and any other component is parsed as GeneralNames. It rejects input that yields neither part.
 * toASN1Object writes the present parts back in the fixed order identifier, then authorities.
 * toString puts each part on its own line.
 */
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;

/**
 * Statement info of the QC syntax statements:
 * <pre>
 * SemanticsInformation ::= SEQUENCE {
 *   semanticsIdentifier          OBJECT IDENTIFIER OPTIONAL,
 *   nameRegistrationAuthorities  NameRegistrationAuthorities OPTIONAL }
 *
 * NameRegistrationAuthorities ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 * </pre>
 */
public class SemanticsInformation extends QCStatementInfo {

    private ObjectID semanticsIdentifier;

    private GeneralNames nameRegistrationAuthorities;

    public SemanticsInformation() {
    }

    public SemanticsInformation(ObjectID semanticsIdentifier, GeneralNames nameRegistrationAuthorities) {
        this.semanticsIdentifier = semanticsIdentifier;
        this.nameRegistrationAuthorities = nameRegistrationAuthorities;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Cleared first so that values from an earlier decode do not survive when this input lacks
        // a part.
        semanticsIdentifier = null;
        nameRegistrationAuthorities = null;
        // Components are matched by type, not position, so their input order does not matter. If a
        // type repeats, the last occurrence wins.
        for (int i = 0; i < obj.countComponents(); i++) {
            ASN1Object component = obj.getComponentAt(i);
            if (component instanceof ObjectID) {
                semanticsIdentifier = (ObjectID) component;
            } else {
                // A component that is not an ObjectID and not valid GeneralNames throws from this
                // constructor, possibly after the identifier has already been set.
                nameRegistrationAuthorities = new GeneralNames(component);
            }
        }
        // Reached with both fields null only for an empty SEQUENCE.
        if (semanticsIdentifier == null && nameRegistrationAuthorities == null) {
            throw new CodingException("SemanticsInformation must not be empty");
        }
    }

    /**
     * Absent parts are left out; with both fields null the result is an empty SEQUENCE.
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        if (semanticsIdentifier != null) {
            seq.addComponent(semanticsIdentifier);
        }
        if (nameRegistrationAuthorities != null) {
            seq.addComponent(nameRegistrationAuthorities.toASN1Object());
        }
        return seq;
    }

    /**
     * Returns the semantics identifier, or null if absent.
     */
    public ObjectID getSemanticsIdentifier() {
        return semanticsIdentifier;
    }

    /**
     * Returns the name registration authorities, or null if absent.
     */
    public GeneralNames getNameRegistrationAuthorities() {
        return nameRegistrationAuthorities;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (semanticsIdentifier != null) {
            // The identifier is shown by its name rather than its dotted number.
            buf.append("semanticsIdentifier: ").append(semanticsIdentifier.getName());
        }
        if (nameRegistrationAuthorities != null) {
            // The newline is only added as a separator, so output with a single part has no line
            // break.
            if (buf.length() > 0) {
                buf.append("\n");
            }
            buf.append("nameRegistrationAuthorities: ").append(nameRegistrationAuthorities);
        }
        return buf.toString();
    }
}
