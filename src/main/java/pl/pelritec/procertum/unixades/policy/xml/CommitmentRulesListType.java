package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *  The rules of signature validation or a profile of acceptable attributes are grouped into commitment specific sets.
 *  For simple restricted policies the list can be left empty, if the last CommitmentRule element in the CommitmentRuleList is an UnrestrictedRules
 *  
 *  The CommitmentRule rules using a specific syntax are declared in that clause.
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentRulesListType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = { "commitmentRule" })


public class CommitmentRulesListType {

	// Rules are kept in document order; the class comment relies on that order to find the last
	// rule.
	@XmlElement(name = "CommitmentRule", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
	protected List<CommitmentRuleType> commitmentRule;

	/**
	 * Gets the value of the commitmentRule property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the commitmentRule property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getCommitmentRule().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link CommitmentRuleType }
	 * 
     * @return
     *     The value of the commitmentRule property.
     */
	public List<CommitmentRuleType> getCommitmentRule() {
		// Lazy creation; an empty list marshals as no CommitmentRule elements even though the
		// schema marks the element required.
		if (commitmentRule == null) {
			commitmentRule = new ArrayList<CommitmentRuleType>();
		}
		return this.commitmentRule;
	}

}
