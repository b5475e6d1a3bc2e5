package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of acceptable certificate policy identifiers.
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AcceptablePoliciesListType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "acceptablePolicy" })
public class AcceptablePoliciesListType {

	// required only constrains the schema; after unmarshalling the list may still be null until
	// the getter is first called.
	@XmlElement(name = "AcceptablePolicy", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
	protected List<ObjectIdentifierType> acceptablePolicy;

	/**
	 * Gets the value of the acceptablePolicy property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the acceptablePolicy property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getAcceptablePolicy().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ObjectIdentifierType }
	 * 
	 * 
	 */
	public List<ObjectIdentifierType> getAcceptablePolicy() {
		// Creates the list lazily so callers never get null, and an empty list marshals as no
		// elements.
		if (acceptablePolicy == null) {
			acceptablePolicy = new ArrayList<ObjectIdentifierType>();
		}
		return this.acceptablePolicy;
	}

}
