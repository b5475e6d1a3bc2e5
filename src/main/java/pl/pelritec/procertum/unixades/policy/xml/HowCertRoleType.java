/*
 * Converts the signer-role requirement between its three schema strings and enum constants,
 * through the JAXB annotations and through value() and fromValue().
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * How the signer's role has to be given: claimed, certified (attribute certificate) or either.
 */
@XmlType(name = "HowCertRoleType", namespace = "http://uri.etsi.org/2038/v1.1.1#")
@XmlEnum
public enum HowCertRoleType {

    @XmlEnumValue("claimedRole")
    CLAIMED_ROLE("claimedRole"),
    @XmlEnumValue("certifiedRole")
    CERTIFIED_ROLE("certifiedRole"),
    @XmlEnumValue("either")
    EITHER("either");

    private final String value;

    HowCertRoleType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match: "either" gives EITHER, while "Either" or null throws
     * IllegalArgumentException.
     */
    public static HowCertRoleType fromValue(String v) {
        for (HowCertRoleType c : HowCertRoleType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
