/*
 * Carries the signer rules of a policy as plain bound fields with getters and setters. Nothing
 * here checks the values, so callers read them and enforce them. Two property lists are required
 * and the rest are optional. A null from a getter means the element was missing or was never set.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Rules the signer has to follow.
 *
 * <pre>
 * &lt;complexType name="SignerRulesType">
 *   &lt;sequence>
 *     &lt;element name="ExternalSignedData" type="boolean" minOccurs="0"/>
 *     &lt;element name="MandatedSignedQProperties" type="QPropertiesListType"/>
 *     &lt;element name="MandatedUnsignedQProperties" type="QPropertiesListType"/>
 *     &lt;element name="MandatedCertificateRef" minOccurs="0"/>   (signerOnly | fullPath)
 *     &lt;element name="MandatedCertificateInfo" minOccurs="0"/>  (none | signerOnly | fullPath)
 *     &lt;element name="SignPolExtensions" type="SignPolExtensionsListType" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerRulesType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "externalSignedData",
    "mandatedSignedQProperties",
    "mandatedUnsignedQProperties",
    "mandatedCertificateRef",
    "mandatedCertificateInfo",
    "signPolExtensions"
})
public class SignerRulesType {

    // Boolean rather than boolean, so a missing element (null) stays distinct from an explicit
    // false. Unboxing the getter's result without a null check throws NullPointerException.
    @XmlElement(name = "ExternalSignedData", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected Boolean externalSignedData;
    // Required by the schema, yet a fresh instance or an unvalidated document can leave it null.
    @XmlElement(name = "MandatedSignedQProperties", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected QPropertiesListType mandatedSignedQProperties;
    @XmlElement(name = "MandatedUnsignedQProperties", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected QPropertiesListType mandatedUnsignedQProperties;
    // Kept as a raw String: the schema allows signerOnly or fullPath, but nothing here restricts
    // the value, so any text from the document is passed through unchanged.
    @XmlElement(name = "MandatedCertificateRef", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected String mandatedCertificateRef;
    // Also a raw String; the schema lists none, signerOnly and fullPath, and callers must compare
    // against those exact strings.
    @XmlElement(name = "MandatedCertificateInfo", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected String mandatedCertificateInfo;
    @XmlElement(name = "SignPolExtensions", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SignPolExtensionsListType signPolExtensions;

    // Named isExternalSignedData but returns Boolean, so it can return null. JAXB binds the field
    // directly (FIELD access), so this accessor's name does not affect the XML.
    public Boolean isExternalSignedData() {
        return externalSignedData;
    }

    public void setExternalSignedData(Boolean value) {
        this.externalSignedData = value;
    }

    public QPropertiesListType getMandatedSignedQProperties() {
        return mandatedSignedQProperties;
    }

    public void setMandatedSignedQProperties(QPropertiesListType value) {
        this.mandatedSignedQProperties = value;
    }

    public QPropertiesListType getMandatedUnsignedQProperties() {
        return mandatedUnsignedQProperties;
    }

    public void setMandatedUnsignedQProperties(QPropertiesListType value) {
        this.mandatedUnsignedQProperties = value;
    }

    public String getMandatedCertificateRef() {
        return mandatedCertificateRef;
    }

    public void setMandatedCertificateRef(String value) {
        this.mandatedCertificateRef = value;
    }

    public String getMandatedCertificateInfo() {
        return mandatedCertificateInfo;
    }

    public void setMandatedCertificateInfo(String value) {
        this.mandatedCertificateInfo = value;
    }

    public SignPolExtensionsListType getSignPolExtensions() {
        return signPolExtensions;
    }

    public void setSignPolExtensions(SignPolExtensionsListType value) {
        this.signPolExtensions = value;
    }

}
