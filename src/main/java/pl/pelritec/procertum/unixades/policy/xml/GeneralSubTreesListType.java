package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The list is required, so a valid document holds at least one GeneralSubTree, but the empty list
 * returned here is not checked.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GeneralSubTreesListType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "generalSubTree"
})
public class GeneralSubTreesListType {

    @XmlElement(name = "GeneralSubTree", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected List<GeneralSubTreeType> generalSubTree;

    /**
     * Gets the value of the generalSubTree property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the generalSubTree property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGeneralSubTree().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link GeneralSubTreeType }
     * 
     * 
     */
    public List<GeneralSubTreeType> getGeneralSubTree() {
        // Creating the list on first access lets callers add to it straight away; the returned
        // list is the stored one, not a copy.
        if (generalSubTree == null) {
            generalSubTree = new ArrayList<GeneralSubTreeType>();
        }
        return this.generalSubTree;
    }

}
