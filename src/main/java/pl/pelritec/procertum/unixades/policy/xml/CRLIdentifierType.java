package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Identification of CRL
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CRLIdentifierType", propOrder = { "issuer", "issueTime", "number" })
public class CRLIdentifierType {
	// These fields have no namespace, unlike the policy types, so they map to elements in the
	// type's default namespace.
	@XmlElement(name = "Issuer", required = true)
	protected String issuer;
	@XmlElement(name = "IssueTime", required = true)
	protected XMLGregorianCalendar issueTime;
	// Optional CRL number; null leaves the element out.
	@XmlElement(name = "Number")
	protected BigInteger number;
	// Written as the URI attribute, not as a child element.
	@XmlAttribute(name = "URI")
	protected String uri;
	
	/**
	 * Gets the value of the issuer property.
	 * 
	 * @return possible object is
	 * {@link String }
	 * 
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * Sets the value of the issuer property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link String }
	 * 
	 */
	public void setIssuer(String value) {
		this.issuer = value;
	}

	/**
	 * Gets the value of the issueTime property.
	 * 
	 * @return possible object is
	 * {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getIssueTime() {
		return issueTime;
	}

	/**
	 * Sets the value of the issueTime property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link XMLGregorianCalendar }
	 * 
	 */
	public void setIssueTime(XMLGregorianCalendar value) {
		this.issueTime = value;
	}

	/**
	 * Gets the value of the number property.
	 * 
	 * @return possible object is
	 * {@link BigInteger }
	 * 
	 */
	public BigInteger getNumber() {
		return number;
	}

	/**
	 * Sets the value of the number property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link BigInteger }
	 * 
	 */
	public void setNumber(BigInteger value) {
		this.number = value;
	}

	/**
	 * Gets the value of the uri property.
	 * 
	 * @return possible object is
	 * {@link String }
	 * 
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * Sets the value of the uri property.
	 * 
	 * @param value
	 * allowed object is
	 * {@link String }
	 * 
	 */
	public void setURI(String value) {
		this.uri = value;
	}

}
