package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both lists are optional; null means the element was absent, and an absent list imposes no
 * constraint of that kind.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NameConstraintsType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "permittedSubtrees",
    "excludedSubtrees"
})
public class NameConstraintsType {

    // Permitted and excluded share one list type, so only the field read tells which kind of
    // constraint is meant.
    @XmlElement(name = "PermittedSubtrees", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected GeneralSubTreesListType permittedSubtrees;
    @XmlElement(name = "ExcludedSubtrees", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected GeneralSubTreesListType excludedSubtrees;

    /**
     * Pobiera wartość właściwości permittedSubtrees.
     * 
     * @return
     *     possible object is
     *     {@link GeneralSubTreesListType }
     *     
     */
    public GeneralSubTreesListType getPermittedSubtrees() {
        return permittedSubtrees;
    }

    /**
     * Ustawia wartość właściwości permittedSubtrees.
     * 
     * @param value
     *     allowed object is
     *     {@link GeneralSubTreesListType }
     *     
     */
    public void setPermittedSubtrees(GeneralSubTreesListType value) {
        this.permittedSubtrees = value;
    }

    /**
     * Pobiera wartość właściwości excludedSubtrees.
     * 
     * @return
     *     possible object is
     *     {@link GeneralSubTreesListType }
     *     
     */
    public GeneralSubTreesListType getExcludedSubtrees() {
        return excludedSubtrees;
    }

    /**
     * Ustawia wartość właściwości excludedSubtrees.
     * 
     * @param value
     *     allowed object is
     *     {@link GeneralSubTreesListType }
     *     
     */
    public void setExcludedSubtrees(GeneralSubTreesListType value) {
        this.excludedSubtrees = value;
    }

}
