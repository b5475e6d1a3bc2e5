package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every child element is optional, so any getter in this class may return null after unmarshalling
 * and callers must check before descending.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonRulesType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "signerAndVerifierRules",
    "signingCertTrustCondition",
    "timeStampTrustCondition",
    "roleTrustCondition",
    "algorithmConstraintSet",
    "sIgnPolExtensions"
})
public class CommonRulesType {

    // propOrder fixes the element order on marshalling; reordering the list changes the XML
    // produced and may break schema validation.
    @XmlElement(name = "SignerAndVerifierRules", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SignerAndVerifierRulesType signerAndVerifierRules;
    @XmlElement(name = "SigningCertTrustCondition", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SigningCertTrustConditionType signingCertTrustCondition;
    @XmlElement(name = "TimeStampTrustCondition", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected TimeStampTrustConditionType timeStampTrustCondition;
    @XmlElement(name = "RoleTrustCondition", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected RoleTrustConditionType roleTrustCondition;
    @XmlElement(name = "AlgorithmConstraintSet", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected AlgorithmConstraintSetType algorithmConstraintSet;
    @XmlElement(name = "SIgnPolExtensions", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SignPolExtensionsListType sIgnPolExtensions;

    /**
     * Pobiera wartość właściwości signerAndVerifierRules.
     * 
     * @return
     *     possible object is
     *     {@link SignerAndVerifierRulesType }
     *     
     */
    public SignerAndVerifierRulesType getSignerAndVerifierRules() {
        return signerAndVerifierRules;
    }

    /**
     * Ustawia wartość właściwości signerAndVerifierRules.
     * 
     * @param value
     *     allowed object is
     *     {@link SignerAndVerifierRulesType }
     *     
     */
    public void setSignerAndVerifierRules(SignerAndVerifierRulesType value) {
        this.signerAndVerifierRules = value;
    }

    /**
     * Pobiera wartość właściwości signingCertTrustCondition.
     * 
     * @return
     *     possible object is
     *     {@link SigningCertTrustConditionType }
     *     
     */
    public SigningCertTrustConditionType getSigningCertTrustCondition() {
        return signingCertTrustCondition;
    }

    /**
     * Ustawia wartość właściwości signingCertTrustCondition.
     * 
     * @param value
     *     allowed object is
     *     {@link SigningCertTrustConditionType }
     *     
     */
    public void setSigningCertTrustCondition(SigningCertTrustConditionType value) {
        this.signingCertTrustCondition = value;
    }

    /**
     * Pobiera wartość właściwości timeStampTrustCondition.
     * 
     * @return
     *     possible object is
     *     {@link TimeStampTrustConditionType }
     *     
     */
    public TimeStampTrustConditionType getTimeStampTrustCondition() {
        return timeStampTrustCondition;
    }

    /**
     * Ustawia wartość właściwości timeStampTrustCondition.
     * 
     * @param value
     *     allowed object is
     *     {@link TimeStampTrustConditionType }
     *     
     */
    public void setTimeStampTrustCondition(TimeStampTrustConditionType value) {
        this.timeStampTrustCondition = value;
    }

    /**
     * Pobiera wartość właściwości roleTrustCondition.
     * 
     * @return
     *     possible object is
     *     {@link RoleTrustConditionType }
     *     
     */
    public RoleTrustConditionType getRoleTrustCondition() {
        return roleTrustCondition;
    }

    /**
     * Ustawia wartość właściwości roleTrustCondition.
     * 
     * @param value
     *     allowed object is
     *     {@link RoleTrustConditionType }
     *     
     */
    public void setRoleTrustCondition(RoleTrustConditionType value) {
        this.roleTrustCondition = value;
    }

    /**
     * Pobiera wartość właściwości algorithmConstraintSet.
     * 
     * @return
     *     possible object is
     *     {@link AlgorithmConstraintSetType }
     *     
     */
    public AlgorithmConstraintSetType getAlgorithmConstraintSet() {
        return algorithmConstraintSet;
    }

    /**
     * Ustawia wartość właściwości algorithmConstraintSet.
     * 
     * @param value
     *     allowed object is
     *     {@link AlgorithmConstraintSetType }
     *     
     */
    public void setAlgorithmConstraintSet(AlgorithmConstraintSetType value) {
        this.algorithmConstraintSet = value;
    }

    /**
     * Pobiera wartość właściwości sIgnPolExtensions.
     * 
     * @return
     *     possible object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public SignPolExtensionsListType getSIgnPolExtensions() {
        return sIgnPolExtensions;
    }

    /**
     * Ustawia wartość właściwości sIgnPolExtensions.
     * 
     * @param value
     *     allowed object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public void setSIgnPolExtensions(SignPolExtensionsListType value) {
        this.sIgnPolExtensions = value;
    }

}
