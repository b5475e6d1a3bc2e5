package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 *
 * Java class for SignPolicyInfoType complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="SignPolicyInfoType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignPolicyIdentifier"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}DateOfIssue"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}PolicyIssuerName"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}FieldOfApplication"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignatureValidationPolicy"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignPolExtensions" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignPolicyInfoType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
        "signPolicyIdentifier", "dateOfIssue", "policyIssuerName", "fieldOfApplication", "signatureValidationPolicy",
        "signPolExtensions" })
public class SignPolicyInfoType {

    @XmlElement(name = "SignPolicyIdentifier", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected ObjectIdentifierType signPolicyIdentifier;

    @XmlElement(name = "DateOfIssue", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected XMLGregorianCalendar dateOfIssue;
    @XmlElement(name = "PolicyIssuerName", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected String policyIssuerName;
    @XmlElement(name = "FieldOfApplication", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected String fieldOfApplication;
    @XmlElement(name = "SignatureValidationPolicy", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected SignatureValidationPolicyType signatureValidationPolicy;
    @XmlElement(name = "SignPolExtensions", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SignPolExtensionsListType signPolExtensions;

    /**
     * Gets the value of the signPolicyIdentifier property.
     */
    public ObjectIdentifierType getSignPolicyIdentifier() {
        return signPolicyIdentifier;
    }

    /**
     * Sets the value of the signPolicyIdentifier property.
     */
    public void setSignPolicyIdentifier(ObjectIdentifierType value) {
        this.signPolicyIdentifier = value;
    }

    /**
     * Gets the value of the dateOfIssue property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getDateOfIssue() {
        return dateOfIssue;
    }

    /**
     * Sets the value of the dateOfIssue property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setDateOfIssue(XMLGregorianCalendar value) {
        this.dateOfIssue = value;
    }

    /**
     * Gets the value of the policyIssuerName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPolicyIssuerName() {
        return policyIssuerName;
    }

    /**
     * Sets the value of the policyIssuerName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPolicyIssuerName(String value) {
        this.policyIssuerName = value;
    }

    /**
     * Gets the value of the fieldOfApplication property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFieldOfApplication() {
        return fieldOfApplication;
    }

    /**
     * Sets the value of the fieldOfApplication property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFieldOfApplication(String value) {
        this.fieldOfApplication = value;
    }

    /**
     * Gets the value of the signatureValidationPolicy property.
     *
     */
    public SignatureValidationPolicyType getSignatureValidationPolicy() {
        return signatureValidationPolicy;
    }

    /**
     * Sets the value of the signatureValidationPolicy property.
     *
     */
    public void setSignatureValidationPolicy(SignatureValidationPolicyType value) {
        this.signatureValidationPolicy = value;
    }

    /**
     * Gets the value of the signPolExtensions property.
     *
     */
    public SignPolExtensionsListType getSignPolExtensions() {
        return signPolExtensions;
    }

    /**
     * Sets the value of the signPolExtensions property.
     *
     */
    public void setSignPolExtensions(SignPolExtensionsListType value) {
        this.signPolExtensions = value;
    }

}
