package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Base is required, Minimum defaults to 0 and Maximum is optional; a null maximum means the
 * subtree has no upper bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GeneralSubTreeType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "base",
    "minimum",
    "maximum"
})
public class GeneralSubTreeType {

    @XmlElement(name = "Base", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected String base;
    // The default of 0 applies only when the element is present but empty; if the element is
    // missing, minimum stays null in Java.
    @XmlElement(name = "Minimum", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true, defaultValue = "0")
    protected BigInteger minimum;
    // BigInteger places no range on the value, and nothing here checks that maximum is at least
    // minimum.
    @XmlElement(name = "Maximum", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected BigInteger maximum;

    /**
     * Pobiera wartość właściwości base.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBase() {
        return base;
    }

    /**
     * Ustawia wartość właściwości base.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBase(String value) {
        this.base = value;
    }

    /**
     * Pobiera wartość właściwości minimum.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMinimum() {
        return minimum;
    }

    /**
     * Ustawia wartość właściwości minimum.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMinimum(BigInteger value) {
        this.minimum = value;
    }

    /**
     * Pobiera wartość właściwości maximum.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMaximum() {
        return maximum;
    }

    /**
     * Ustawia wartość właściwości maximum.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMaximum(BigInteger value) {
        this.maximum = value;
    }

}
