package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SignerAndVerifierRulesType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="SignerAndVerifierRulesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignerRules"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}VerifierRules"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerAndVerifierRulesType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
        "signerRules", "verifierRules" })
public class SignerAndVerifierRulesType {

    @XmlElement(name = "SignerRules", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected SignerRulesType signerRules;
    @XmlElement(name = "VerifierRules", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected VerifierRulesType verifierRules;

    /**
     * Gets the value of the signerRules property.
     *
     * @return possible object is
     * {@link SignerRulesType }
     */
    public SignerRulesType getSignerRules() {
        return signerRules;
    }

    /**
     * Sets the value of the signerRules property.
     *
     * @param value allowed object is
     *              {@link SignerRulesType }
     */
    public void setSignerRules(SignerRulesType value) {
        this.signerRules = value;
    }

    /**
     * Gets the value of the verifierRules property.
     *
     * @return possible object is
     * {@link VerifierRulesType }
     */
    public VerifierRulesType getVerifierRules() {
        return verifierRules;
    }

    /**
     * Sets the value of the verifierRules property.
     *
     * @param value allowed object is
     *              {@link VerifierRulesType }
     */
    public void setVerifierRules(VerifierRulesType value) {
        this.verifierRules = value;
    }

}
