package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SignatureValidationPolicyType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="SignatureValidationPolicyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SigningPeriod"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}CommonRules"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}CommitmentRules"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignPolicyExtensions" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureValidationPolicyType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
        "signingPeriod", "commonRules", "commitmentRules", "signPolicyExtensions" })
public class SignatureValidationPolicyType {

    @XmlElement(name = "SigningPeriod", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected TimePeriodType signingPeriod;
    @XmlElement(name = "CommonRules", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected CommonRulesType commonRules;
    @XmlElement(name = "CommitmentRules", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected CommitmentRulesListType commitmentRules;
    @XmlElement(name = "SignPolicyExtensions", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected AnyType signPolicyExtensions;

    /**
     * Gets the value of the signingPeriod property.
     *
     * @return possible object is
     * {@link TimePeriodType }
     */
    public TimePeriodType getSigningPeriod() {
        return signingPeriod;
    }

    /**
     * Sets the value of the signingPeriod property.
     *
     * @param value allowed object is
     *              {@link TimePeriodType }
     */
    public void setSigningPeriod(TimePeriodType value) {
        this.signingPeriod = value;
    }

    /**
     * Gets the value of the commonRules property.
     *
     * @return possible object is
     * {@link CommonRulesType }
     */
    public CommonRulesType getCommonRules() {
        return commonRules;
    }

    /**
     * Sets the value of the commonRules property.
     *
     * @param value allowed object is
     *              {@link CommonRulesType }
     */
    public void setCommonRules(CommonRulesType value) {
        this.commonRules = value;
    }

    /**
     * Gets the value of the commitmentRules property.
     *
     * @return possible object is
     * {@link CommitmentRulesListType }
     */
    public CommitmentRulesListType getCommitmentRules() {
        return commitmentRules;
    }

    /**
     * Sets the value of the commitmentRules property.
     *
     * @param value allowed object is
     *              {@link CommitmentRulesListType }
     */
    public void setCommitmentRules(CommitmentRulesListType value) {
        this.commitmentRules = value;
    }

    /**
     * Gets the value of the signPolicyExtensions property.
     *
     * @return possible object is
     * {@link AnyType }
     */
    public AnyType getSignPolicyExtensions() {
        return signPolicyExtensions;
    }

    /**
     * Sets the value of the signPolicyExtensions property.
     *
     * @param value allowed object is
     *              {@link AnyType }
     */
    public void setSignPolicyExtensions(AnyType value) {
        this.signPolicyExtensions = value;
    }

}
