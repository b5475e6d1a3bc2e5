package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The trusted certification authorities form one or more certificates trust forests,
 * for each forest the certificates trust points (root CA certificates) are listed in the CertTrustTreesType clause.
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateTrustTreesType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "certificateTrustPoint" })

public class CertificateTrustTreesType {

	// Trust points are kept and marshalled in document order.
	@XmlElement(name = "CertificateTrustPoint", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
	protected List<CertificateTrustPointType> certificateTrustPoint;

	/**
	 * Gets the value of the certificateTrustPoint property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the certificateTrustPoint property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getCertificateTrustPoint().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link CertificateTrustPointType }
	 * 
     * @return
     *     The value of the certificateTrustPoint property.
     */
	public List<CertificateTrustPointType> getCertificateTrustPoint() {
		// Lazy creation; an empty list writes no CertificateTrustPoint elements.
		if (certificateTrustPoint == null) {
			certificateTrustPoint = new ArrayList<CertificateTrustPointType>();
		}
		return this.certificateTrustPoint;
	}

}
