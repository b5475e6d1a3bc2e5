package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * At least one QPropertyID is required by the schema, but this class accepts an empty list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QPropertiesListType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "qPropertyID"
})
public class QPropertiesListType {

    @XmlElement(name = "QPropertyID", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected List<String> qPropertyID;

    /**
     * Gets the value of the qPropertyID property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the qPropertyID property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getQPropertyID().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getQPropertyID() {
        // The getter never returns null; it creates the live list if needed, so emptiness should
        // be checked with isEmpty.
        if (qPropertyID == null) {
            qPropertyID = new ArrayList<String>();
        }
        return this.qPropertyID;
    }

}
