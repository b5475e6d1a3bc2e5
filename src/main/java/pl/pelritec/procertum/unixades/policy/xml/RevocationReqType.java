package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * EnuRevReq is required; ExRevReq is optional, and its XML element name is given explicitly
 * as ExRevReq.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RevocationReqType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "enuRevReq",
    "exRevReq"
})
public class RevocationReqType {

    @XmlElement(name = "EnuRevReq", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected EnuRevReqType enuRevReq;
    // Renaming this field does not change the XML element name, because the annotation gives an
    // explicit name.
    @XmlElement(name = "ExRevReq", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected SignPolExtensionsListType exRevReq;

    /**
     * Pobiera wartość właściwości enuRevReq.
     * 
     * @return
     *     possible object is
     *     {@link EnuRevReqType }
     *     
     */
    public EnuRevReqType getEnuRevReq() {
        return enuRevReq;
    }

    /**
     * Ustawia wartość właściwości enuRevReq.
     * 
     * @param value
     *     allowed object is
     *     {@link EnuRevReqType }
     *     
     */
    public void setEnuRevReq(EnuRevReqType value) {
        this.enuRevReq = value;
    }

    /**
     * Pobiera wartość właściwości exRevReq.
     * 
     * @return
     *     possible object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public SignPolExtensionsListType getExRevReq() {
        return exRevReq;
    }

    /**
     * Ustawia wartość właściwości exRevReq.
     * 
     * @param value
     *     allowed object is
     *     {@link SignPolExtensionsListType }
     *     
     */
    public void setExRevReq(SignPolExtensionsListType value) {
        this.exRevReq = value;
    }

}
