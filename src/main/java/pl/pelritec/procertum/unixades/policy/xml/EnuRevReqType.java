/*
 * Converts the policy's revocation-check requirement between its schema strings and enum
 * constants. JAXB uses the @XmlEnumValue strings when reading and writing, and value() and
 * fromValue() convert by hand using the same string stored in each constant.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Revocation checking required by the policy.
 *
 * <pre>
 * &lt;simpleType name="EnuRevReqType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="clrCheck"/>
 *     &lt;enumeration value="ocspCheck"/>
 *     &lt;enumeration value="bothCheck"/>
 *     &lt;enumeration value="eitherCheck"/>
 *     &lt;enumeration value="noCheck"/>
 *     &lt;enumeration value="other"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "EnuRevReqType", namespace = "http://uri.etsi.org/2038/v1.1.1#")
@XmlEnum
public enum EnuRevReqType {

    @XmlEnumValue("clrCheck")
    CLRCHECK("clrCheck"),
    @XmlEnumValue("ocspCheck")
    OCSPCHECK("ocspCheck"),
    @XmlEnumValue("bothCheck")
    BOTHCHECK("bothCheck"),
    @XmlEnumValue("eitherCheck")
    EITHERCHECK("eitherCheck"),
    @XmlEnumValue("noCheck")
    NOCHECK("noCheck"),
    @XmlEnumValue("other")
    OTHER("other");

    private final String value;

    EnuRevReqType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans all six constants with a case-sensitive equals, so "ClrCheck" matches nothing; an
     * unknown value or null ends in IllegalArgumentException carrying that value.
     */
    public static EnuRevReqType fromValue(String v) {
        for (EnuRevReqType c : EnuRevReqType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
