package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds one or more references; an empty list does not meet the required element when validated.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentationReferencesType", propOrder = {
    "documentationReference"
})
public class DocumentationReferencesType {

    @XmlElement(name = "DocumentationReference", required = true)
    protected List<String> documentationReference;

    /**
     * Gets the value of the documentationReference property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentationReference property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentationReference().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDocumentationReference() {
        // Lazy creation means the getter never returns null, but calling it on an object read from
        // XML without the element leaves an empty live list behind.
        if (documentationReference == null) {
            documentationReference = new ArrayList<String>();
        }
        return this.documentationReference;
    }

}
