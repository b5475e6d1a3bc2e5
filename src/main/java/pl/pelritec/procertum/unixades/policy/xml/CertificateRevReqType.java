package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Certificate revocation requirements for certificate path
 * 
 */



@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateRevReqType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "endRevReq", "caCerts" })


public class CertificateRevReqType {

	// Both requirements are required by the schema, yet nothing stops null being set here.
	@XmlElement(name = "EndRevReq", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
	protected RevocationReqType endRevReq;
	@XmlElement(name = "CACerts", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
	protected RevocationReqType caCerts;

	/**
	 * Attributes of the signer's certificate
	 * 
	 * Gets the value of the endRevReq property.
	 * 
	 * @return possible object is
	 * {@link RevocationReqType }
	 * 
	 */
	public RevocationReqType getEndRevReq() {
		return endRevReq;
	}

	/**
	 * Attributes of the signer's certificate
	 * 
	 * Sets the value of the endRevReq property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link RevocationReqType }
	 * 
	 */
	public void setEndRevReq(RevocationReqType value) {
		this.endRevReq = value;
	}

	/**
	 * Attributes of CA certificates from the trusted CA certificates list
	 * 
	 * Gets the value of the caCerts property.
	 * 
	 * @return possible object is
	 * {@link RevocationReqType }
	 * 
	 */
	public RevocationReqType getCACerts() {
		return caCerts;
	}

	/**
	 * Attributes of CA certificates from the trusted CA certificates list
	 * 
	 * Sets the value of the caCerts property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link RevocationReqType }
	 * 
	 */
	public void setCACerts(RevocationReqType value) {
		this.caCerts = value;
	}

}
