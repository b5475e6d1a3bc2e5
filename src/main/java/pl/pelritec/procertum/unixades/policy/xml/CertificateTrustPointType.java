package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This clause specifies the syntax of attributes constraints applied to
 * keys/certificates included in a trusted CA certificates list, the syntax
 * applied to the signer's certificate and to the time-stamp's TSA certificate
 * are defined in the clause "Certificate", i.e. CertificateTrustConditionsType.
 * 
 * Additionally to the initial set of constraints applied to the trust point,
 * that specification defines additional constraints applied to the trust path,
 * i.e. to subsequent CA certificates that lead to the trust point;
 *
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateTrustPointType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "trustPoint", "pathLenConstraint",
    "acceptablePolicySet", "nameConstraints", "policyConstraints" })

public class CertificateTrustPointType {

	// The binary content is written as base64 text by the JAXB default for byte arrays.
	@XmlElement(name = "TrustPoint", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
	protected byte[] trustPoint;
	// Optional; null means the element is left out and no path length value is given.
	@XmlElement(name = "PathLenConstraint", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected BigInteger pathLenConstraint;
	@XmlElement(name = "AcceptablePolicySet", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected AcceptablePoliciesListType acceptablePolicySet;
	@XmlElement(name = "NameConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected NameConstraintsType nameConstraints;
	@XmlElement(name = "PolicyConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected PolicyConstraintsType policyConstraints;
		
    /**
     * Gets the value of the trustPoint property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
	public byte[] getTrustPoint() {
		return trustPoint;
	}

	/**
     * Sets the value of the trustPoint property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
	public void setTrustPoint(byte[] value) {
		// Keeps the caller's array without copying, so later changes to it are seen here.
		this.trustPoint = value;
	}

	/**
	 * The value of the subsequent parameter of the Basic Constraints extension
	 * in CA's certificates; this property does not influence a trust path length
	 * for a trust point;
	 * 
	 * Gets the value of the pathLenConstraint property.
	 * 
	 * @return possible object is
	 * {@link BigInteger }
	 * 
	 */
	public BigInteger getPathLenConstraint() {
		return pathLenConstraint;
	}

	/**
	 * The value of the subsequent parameter of the Basic Constraints extension
	 * in CA's certificates; this property does not influence a trust path length
	 * for a trust point;
	 * 
	 * Sets the value of the pathLenConstraint property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link BigInteger }
	 * 
	 */
	public void setPathLenConstraint(BigInteger value) {
		this.pathLenConstraint = value;
	}

	/**
	 * The set of certificate policies identifers accaptable for a lower in trust path
	 * signer's certificates;
	 * 
	 * Gets the value of the acceptablePolicySet property.
	 * 
	 * @return possible object is
	 * {@link AcceptablePoliciesListType }
	 * 
	 */
	public AcceptablePoliciesListType getAcceptablePolicySet() {
		// null means no AcceptablePolicySet element; an empty set object is marshalled
		// differently.
		return acceptablePolicySet;
	}

	/**
	 * The set of certificate policies identifers accaptable for a lower in trust path
	 * signer's certificates;
	 * 
	 * Sets the value of the acceptablePolicySet property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link AcceptablePoliciesListType }
	 * 
	 */
	public void setAcceptablePolicySet(AcceptablePoliciesListType value) {
		this.acceptablePolicySet = value;
	}

	/**
	 * The name constraints for the path lower in trust path. The value of this
	 * parameter may also include name constraints being the intersection of the
	 * constraints imposed by the trust point itself and by its initial or
	 * intermediate CA's.
	 * 
	 * Gets the value of the nameConstraints property.
	 * 
	 * @return possible object is
	 * {@link NameConstraintsType }
	 * 
	 */
	public NameConstraintsType getNameConstraints() {
		// null leaves NameConstraints out.
		return nameConstraints;
	}

	/**
	 * The name constraints for the path lower in trust path. The value of this
	 * parameter may also include name constraints being the intersection of the
	 * constraints imposed by the trust point itself and by its initial or
	 * intermediate CA's.
	 * 
	 * Sets the value of the nameConstraints property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link NameConstraintsType }
	 * 
	 */
	public void setNameConstraints(NameConstraintsType value) {
		this.nameConstraints = value;
	}

	/**
	 * The policy constraints for the path lower in trust path.
	 * The value of this parameter may also include policy constraints being the intersection
	 * of the constraints imposed by the trust point itself and by its initial or intermediate CA's;
	 * 
	 * Gets the value of the policyConstraints property.
	 * 
	 * @return possible object is
	 * {@link PolicyConstraintsType }
	 * 
	 */
	public PolicyConstraintsType getPolicyConstraints() {
		// null leaves PolicyConstraints out.
		return policyConstraints;
	}

	/**
	 * The policy constraints for the path lower in trust path.
	 * The value of this parameter may also include policy constraints being the intersection
	 * of the constraints imposed by the trust point itself and by its initial or intermediate CA's;
	 * 
	 * Sets the value of the policyConstraints property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link PolicyConstraintsType }
	 * 
	 */
	public void setPolicyConstraints(PolicyConstraintsType value) {
		this.policyConstraints = value;
	}
	
}
