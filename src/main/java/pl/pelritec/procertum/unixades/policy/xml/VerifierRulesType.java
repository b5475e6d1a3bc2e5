package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for VerifierRulesType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="VerifierRulesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}MandatedQUnsignedProperties"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignPolicyExtensions" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerifierRulesType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
        "mandatedQUnsignedProperties", "signPolicyExtensions" })
public class VerifierRulesType {

    @XmlElement(name = "MandatedQUnsignedProperties", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected QPropertiesListType mandatedQUnsignedProperties;
    @XmlElement(name = "SignPolicyExtensions", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SignPolExtensionsListType signPolicyExtensions;

    /**
     * Gets the value of the mandatedQUnsignedProperties property.
     *
     * @return possible object is
     * {@link QPropertiesListType }
     */
    public QPropertiesListType getMandatedQUnsignedProperties() {
        return mandatedQUnsignedProperties;
    }

    /**
     * Sets the value of the mandatedQUnsignedProperties property.
     *
     * @param value allowed object is
     *              {@link QPropertiesListType }
     */
    public void setMandatedQUnsignedProperties(QPropertiesListType value) {
        this.mandatedQUnsignedProperties = value;
    }

    /**
     * Gets the value of the signPolicyExtensions property.
     *
     */
    public SignPolExtensionsListType getSignPolicyExtensions() {
        return signPolicyExtensions;
    }

    /**
     * Sets the value of the signPolicyExtensions property.
     *
     */
    public void setSignPolicyExtensions(SignPolExtensionsListType value) {
        this.signPolicyExtensions = value;
    }

}
