package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The syntax of algorithm constraints, which allow to name an algorithm and
 * algorithm parameters (currently only Key Length) for the algorithm used in:
 * signer's signature, signer's certificate which generated signature/timestamp,
 * CA's certificates and root certificate (trust point).
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlgAndLengthType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "algId", "minKeyLength", "other" })

public class AlgAndLengthType {

	// Only the identifier is mandatory; key length and extensions may be null.
	@XmlElement(name = "AlgId", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
	protected String algId;
	// Marshals as an XML integer; BigInteger puts no upper bound on it, and no range check is made
	// here.
	@XmlElement(name = "MinKeyLength", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected BigInteger minKeyLength;
	// null means no extensions and produces no Other element.
	@XmlElement(name = "Other", namespace = "http://uri.etsi.org/2038/v1.1.1#")
	protected SignPolExtensionsListType other;
	
	/**
	 * Gets the value of the algId property.
	 * 
	 * @return possible object is
	 * {@link String }
	 * 
	 */
	public String getAlgId() {
		return algId;
	}

	/**
	 * Sets the value of the algId property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link String }
	 * 
	 */
	public void setAlgId(String value) {
		this.algId = value;
	}

	/**
	 * Gets the value of the minKeyLength property.
	 * 
	 * @return possible object is
	 * {@link BigInteger }
	 * 
	 */
	public BigInteger getMinKeyLength() {
		return minKeyLength;
	}

	/**
	 * Sets the value of the minKeyLength property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link BigInteger }
	 * 
	 */
	public void setMinKeyLength(BigInteger value) {
		this.minKeyLength = value;
	}

	/**
	 * Names of the extensions (if any)
	 * 
	 * Gets the value of the other property.
	 * 
	 * @return possible object is
	 * {@link SignPolExtensionsListType }
	 * 
	 */
	public SignPolExtensionsListType getOther() {
		return other;
	}

	/**
	 * Names of the extensions (if any)
	 * 
	 * Sets the value of the other property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link SignPolExtensionsListType }
	 * 
	 */
	public void setOther(SignPolExtensionsListType value) {
		this.other = value;
	}

}
