package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This clause specifies the format of a single commitment rule; a commitment
 * value of these parameters which include certification authorities definitions
 * (and all certificates attributes are inherited from the correpondent clause)
 * is defined in the clause CommitmentRulesListType
 * 
 *  The SignerAndVeriferRulesType field defines syntax for the signer's signature
 * verification policy - this field is optional if this rule is unrestricted
 * (type "UnrestrictedRuleType") otherwise is mandatory.
 * 
 * The SignerRolesType field defines syntax for the signer's roles elected by
 * the signer for a particular commitment.
 * 
 * Optional filed that defines "extensions" for signature policy.
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentRuleType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "selCommitmentTypes",
    "signerAndVerifierRules", "signingCertTrustCondition", "timeStampTrustCondition", "roleTrustCondition", "algorithmConstraintSet",
    "signPolExtension" })


public class CommitmentRuleType {

    // The only element the schema requires; all the other rule parts are optional and may be null.
    @XmlElement(name = "SelCommitmentTypes", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected SelectedCommitmentType selCommitmentTypes;
    // The class comment makes this mandatory unless the rule is unrestricted, but nothing in this
    // class enforces it.
    @XmlElement(name = "SignerAndVerifierRules", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SignerAndVerifierRulesType signerAndVerifierRules;
    // The two trust conditions are separate elements, one for the signing certificate and one for
    // the time-stamp certificate.
    @XmlElement(name = "SigningCertTrustCondition", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SigningCertTrustConditionType signingCertTrustCondition;
    @XmlElement(name = "TimeStampTrustCondition", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected TimeStampTrustConditionType timeStampTrustCondition;
    @XmlElement(name = "RoleTrustCondition", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected RoleTrustConditionType roleTrustCondition;
    // Reuses the same constraint set type shown above; null writes no element.
    @XmlElement(name = "AlgorithmConstraintSet", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected AlgorithmConstraintSetType algorithmConstraintSet;
    // Optional extensions; null writes no SignPolExtension element.
    @XmlElement(name = "SignPolExtension", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SignPolExtensionsListType signPolExtension;
    
    /**
	 * The set of selected commitment types
	 * 
	 * Gets the value of the selCommitmentTypes property.
	 * 
	 * @return possible object is
	 * {@link SelectedCommitmentType }
	 * 
	 */
	public SelectedCommitmentType getSelCommitmentTypes() {
		return selCommitmentTypes;
	}

	/**
	 * The set of selected commitment types
	 * 
	 * Sets the value of the selCommitmentTypes property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link SelectedCommitmentType }
	 * 
	 */
	public void setSelCommitmentTypes(SelectedCommitmentType value) {
		this.selCommitmentTypes = value;
	}

	/**
	 * Gets the value of the signerAndVerifierRules property.
	 * 
	 * @return possible object is
	 * {@link SignerAndVerifierRulesType }
	 * 
	 */
	public SignerAndVerifierRulesType getSignerAndVerifierRules() {
		return signerAndVerifierRules;
	}

	/**
	 * Sets the value of the signerAndVerifierRules property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link SignerAndVerifierRulesType }
	 * 
	 */
	public void setSignerAndVerifierRules(SignerAndVerifierRulesType value) {
		this.signerAndVerifierRules = value;
	}

	/**
	 * Gets the value of the signingCertTrustCondition property.
	 * 
	 * @return possible object is
	 * {@link SigningCertTrustConditionType }
	 * 
	 */
	public SigningCertTrustConditionType getSigningCertTrustCondition() {
		return signingCertTrustCondition;
	}

	/**
	 * Sets the value of the signingCertTrustCondition property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link SigningCertTrustConditionType }
	 * 
	 */
	public void setSigningCertTrustCondition(SigningCertTrustConditionType value) {
		this.signingCertTrustCondition = value;
	}

	/**
	 * Gets the value of the timeStampTrustCondition property.
	 * 
	 * @return possible object is
	 * {@link TimeStampTrustConditionType }
	 * 
	 */
	public TimeStampTrustConditionType getTimeStampTrustCondition() {
		return timeStampTrustCondition;
	}

	/**
	 * Sets the value of the timeStampTrustCondition property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link TimeStampTrustConditionType }
	 * 
	 */
	public void setTimeStampTrustCondition(TimeStampTrustConditionType value) {
		this.timeStampTrustCondition = value;
	}

	/**
	 * Attributes constraints applied to certificates enclosed in the signedData field of the signature object and used for signer's signature verification;
	 * 
	 * It limits requirements of additional rights within certificates issued by CA's.
	 * In these clauses no additional attributes are defined, therefore details of the definition of
	 * those clauses doesn't depend on further limitation of consying extensions in versions of
	 * the signature policy specification;
	 * 
	 * The section SigningCertTrustCondition comprises constraints for signer's certificate;
	 * 
	 * The section TimeStampTrustCondition comprises constraints for signer's time stamp certificate;
	 * 
	 * Gets the value of the roleTrustCondition property.
	 * 
	 * @return possible object is
	 * {@link RoleTrustConditionType }
	 * 
	 */
	public RoleTrustConditionType getRoleTrustCondition() {
		// May be null; the document does not always state role constraints.
		return roleTrustCondition;
	}

	/**
	 * Attributes constraints applied to certificates enclosed in the signedData field of the signature object and used for signer's signature verification;
	 * 
	 * It limits requirements of additional rights within certificates issued by CA's.
	 * In these clauses no additional attributes are defined, therefore details of the definition of
	 * those clauses doesn't depend on further limitation of consying extensions in versions of
	 * the signature policy specification;
	 * 
	 * The section SigningCertTrustCondition comprises constraints for signer's certificate;
	 * 
	 * The section TimeStampTrustCondition comprises constraints for signer's time stamp certificate;
	 * 
	 * Sets the value of the roleTrustCondition property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link RoleTrustConditionType }
	 * 
	 */
	public void setRoleTrustCondition(RoleTrustConditionType value) {
		this.roleTrustCondition = value;
	}

	/**
	 * Gets the value of the algorithmConstraintSet property.
	 * 
	 * @return possible object is
	 * {@link AlgorithmConstraintSetType }
	 * 
	 */
	public AlgorithmConstraintSetType getAlgorithmConstraintSet() {
		return algorithmConstraintSet;
	}

	/**
	 * Sets the value of the algorithmConstraintSet property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link AlgorithmConstraintSetType }
	 * 
	 */
	public void setAlgorithmConstraintSet(AlgorithmConstraintSetType value) {
		this.algorithmConstraintSet = value;
	}

	/**
	 * Gets the value of the signPolExtension property.
	 * 
	 * @return possible object is
	 * {@link SignPolExtensionsListType }
	 * 
	 */
	public SignPolExtensionsListType getSignPolExtension() {
		return signPolExtension;
	}

	/**
	 * Sets the value of the signPolExtension property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link SignPolExtensionsListType }
	 * 
	 */
	public void setSignPolExtension(SignPolExtensionsListType value) {
		this.signPolExtension = value;
	}

}
