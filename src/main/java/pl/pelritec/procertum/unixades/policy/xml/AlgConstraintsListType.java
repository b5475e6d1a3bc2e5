package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of algorithm constraints (algorithm identifier and minimal key length).
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlgConstraintsListType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "algAndLength" })





public class AlgConstraintsListType {

	// Elements are marshalled in list order.
	@XmlElement(name = "AlgAndLength", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
	protected List<AlgAndLengthType> algAndLength;

	/**
	 * Gets the value of the algAndLength property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the algAndLength property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getAlgAndLength().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AlgAndLengthType }
	 * 
     * @return
     *     The value of the algAndLength property.
     */
	public List<AlgAndLengthType> getAlgAndLength() {
		// Lazy creation; the returned list is live, so callers add constraints directly to it.
		if (algAndLength == null) {
			algAndLength = new ArrayList<AlgAndLengthType>();
		}
		return this.algAndLength;
	}

}
