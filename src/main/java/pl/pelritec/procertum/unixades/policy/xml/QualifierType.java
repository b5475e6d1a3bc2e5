/*
 * Converts the Identifier's Qualifier attribute between its two schema strings and OID_AS_URI or
 * OID_AS_URN.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Qualifier attribute of an Identifier (XAdES QualifierType).
 */
@XmlType(name = "QualifierType", namespace = "http://uri.etsi.org/01903/v1.1.1#")
@XmlEnum
public enum QualifierType {

    @XmlEnumValue("OIDAsURI")
    OID_AS_URI("OIDAsURI"),
    @XmlEnumValue("OIDAsURN")
    OID_AS_URN("OIDAsURN");

    private final String value;

    QualifierType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive scan over both constants; any other text, including null, throws
     * IllegalArgumentException carrying that text.
     */
    public static QualifierType fromValue(String v) {
        for (QualifierType c : QualifierType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
