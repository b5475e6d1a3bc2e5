package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * No namespace is given on this type or its element, so binding depends on the package-level
 * default namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompleteCertificateRefsType", propOrder = {
    "certRefs"
})
public class CompleteCertificateRefsType {

    @XmlElement(name = "CertRefs", required = true)
    protected CertIDListType certRefs;
    // As an XmlID, the Id must be unique within one document, and CollapsedStringAdapter trims and
    // collapses whitespace before it is stored.
    @XmlAttribute(name = "Id")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    protected String id;

    /**
     * Pobiera wartość właściwości certRefs.
     * 
     * @return
     *     possible object is
     *     {@link CertIDListType }
     *     
     */
    public CertIDListType getCertRefs() {
        return certRefs;
    }

    /**
     * Ustawia wartość właściwości certRefs.
     * 
     * @param value
     *     allowed object is
     *     {@link CertIDListType }
     *     
     */
    public void setCertRefs(CertIDListType value) {
        this.certRefs = value;
    }

    /**
     * Pobiera wartość właściwości id.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Ustawia wartość właściwości id.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
