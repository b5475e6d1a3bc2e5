package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly by JAXB, so the getters and setters below are not used during
 * unmarshalling and can hold no validation that JAXB would apply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "commitmentIdentifier",
    "fieldOfApplication",
    "semantics"
})
public class CommitmentType {

    // Marked required, yet nothing here enforces it; a null identifier only fails under schema
    // validation or when a consumer dereferences it.
    @XmlElement(name = "CommitmentIdentifier", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected ObjectIdentifierType commitmentIdentifier;
    // Optional element: null here means FieldOfApplication was absent from the XML, which differs
    // from an empty string.
    @XmlElement(name = "FieldOfApplication", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected String fieldOfApplication;
    @XmlElement(name = "Semantics", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected String semantics;

    /**
     * Pobiera wartość właściwości commitmentIdentifier.
     * 
     * @return
     *     possible object is
     *     {@link ObjectIdentifierType }
     *     
     */
    public ObjectIdentifierType getCommitmentIdentifier() {
        return commitmentIdentifier;
    }

    /**
     * Ustawia wartość właściwości commitmentIdentifier.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectIdentifierType }
     *     
     */
    public void setCommitmentIdentifier(ObjectIdentifierType value) {
        this.commitmentIdentifier = value;
    }

    /**
     * Pobiera wartość właściwości fieldOfApplication.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldOfApplication() {
        return fieldOfApplication;
    }

    /**
     * Ustawia wartość właściwości fieldOfApplication.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldOfApplication(String value) {
        this.fieldOfApplication = value;
    }

    /**
     * Pobiera wartość właściwości semantics.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSemantics() {
        return semantics;
    }

    /**
     * Ustawia wartość właściwości semantics.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSemantics(String value) {
        this.semantics = value;
    }

}
