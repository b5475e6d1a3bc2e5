package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Constraints applied to a signer's (end certificate's or CA certificate's) signature algorithm and keys length are listed in that clause.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlgorithmConstraintSetType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "signerAlgConstraints", "eeCertAlgConstraints", 
    "caCertAlgConstraints", "aaCertAlgConstraints", "tsaCertAlgConstraints" })
public class AlgorithmConstraintSetType {

	// All five sets are optional; a null field writes no element at all.
	@XmlElement(name = "SignerAlgConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected AlgConstraintsListType signerAlgConstraints;
	@XmlElement(name = "EeCertAlgConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected AlgConstraintsListType eeCertAlgConstraints;
	// The XML name is CACertAlgConstraints, while the field is spelled caCertAlgConstraints; the
	// annotation decides the wire name.
	@XmlElement(name = "CACertAlgConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected AlgConstraintsListType caCertAlgConstraints;
	@XmlElement(name = "AaCertAlgConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected AlgConstraintsListType aaCertAlgConstraints;
	// The XML name is TSACertAlgConstraints, which differs from the field name in the same way.
	@XmlElement(name = "TSACertAlgConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected AlgConstraintsListType tsaCertAlgConstraints;
	
	/**
	 * Constraints applied to a signer's signature algorithm and key's length
	 * 
	 * Gets the value of the signerAlgConstraints property.
	 * 
	 * @return possible object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public AlgConstraintsListType getSignerAlgConstraints() {
		// May be null when the document gives no signer constraints; callers must check.
		return signerAlgConstraints;
	}

	/**
	 * Constraints applied to a signer's signature algorithm and key's length
	 * 
	 * Sets the value of the signerAlgConstraints property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public void setSignerAlgConstraints(AlgConstraintsListType value) {
		this.signerAlgConstraints = value;
	}

	/**
	 * Atributes of signer's certificate
	 * 
	 * Gets the value of the eeCertAlgConstraints property.
	 * 
	 * @return possible object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public AlgConstraintsListType getEeCertAlgConstraints() {
		return eeCertAlgConstraints;
	}

	/**
	 * Atributes of signer's certificate
	 * 
	 * Sets the value of the eeCertAlgConstraints property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public void setEeCertAlgConstraints(AlgConstraintsListType value) {
		this.eeCertAlgConstraints = value;
	}

	/**
	 * Atributes of signer's certificate issued by CA
	 * 
	 * Gets the value of the caCertAlgConstraints property.
	 * 
	 * @return possible object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public AlgConstraintsListType getCACertAlgConstraints() {
		return caCertAlgConstraints;
	}

	/**
	 * Atributes of signer's certificate issued by CA
	 * 
	 * Sets the value of the caCertAlgConstraints property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public void setCACertAlgConstraints(AlgConstraintsListType value) {
		this.caCertAlgConstraints = value;
	}

	/**
	 * Atributes of signer's certificate issued by AA
	 * 
	 * Gets the value of the aaCertAlgConstraints property.
	 * 
	 * @return possible object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public AlgConstraintsListType getAaCertAlgConstraints() {
		return aaCertAlgConstraints;
	}

	/**
	 * Atributes of signer's certificate issued by AA
	 * 
	 * Sets the value of the aaCertAlgConstraints property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public void setAaCertAlgConstraints(AlgConstraintsListType value) {
		this.aaCertAlgConstraints = value;
	}

	/**
	 * Atributes of TSA's certificate
	 * 
	 * Gets the value of the tsaCertAlgConstraints property.
	 * 
	 * @return possible object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public AlgConstraintsListType getTSACertAlgConstraints() {
		return tsaCertAlgConstraints;
	}

	/**
	 * Atributes of TSA's certificate
	 * 
	 * Sets the value of the tsaCertAlgConstraints property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link AlgConstraintsListType }
	 * 
	 */
	public void setTSACertAlgConstraints(AlgConstraintsListType value) {
		this.tsaCertAlgConstraints = value;
	}

}
