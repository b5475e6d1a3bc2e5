package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * All four parts are required and stored separately; the total span is their sum, for example 30
 * s, 1 min, 2 h, 0 d gives 7290 seconds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeltaTimeType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "deltaSeconds",
    "deltaMinutes",
    "deltaHours",
    "deltaDays"
})
public class DeltaTimeType {

    // BigInteger is used, so values are unbounded and may be negative; nothing here checks their
    // range.
    @XmlElement(name = "DeltaSeconds", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected BigInteger deltaSeconds;
    @XmlElement(name = "DeltaMinutes", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected BigInteger deltaMinutes;
    @XmlElement(name = "DeltaHours", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected BigInteger deltaHours;
    @XmlElement(name = "DeltaDays", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected BigInteger deltaDays;

    /**
     * Pobiera wartość właściwości deltaSeconds.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getDeltaSeconds() {
        return deltaSeconds;
    }

    /**
     * Ustawia wartość właściwości deltaSeconds.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setDeltaSeconds(BigInteger value) {
        this.deltaSeconds = value;
    }

    /**
     * Pobiera wartość właściwości deltaMinutes.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getDeltaMinutes() {
        return deltaMinutes;
    }

    /**
     * Ustawia wartość właściwości deltaMinutes.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setDeltaMinutes(BigInteger value) {
        this.deltaMinutes = value;
    }

    /**
     * Pobiera wartość właściwości deltaHours.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getDeltaHours() {
        return deltaHours;
    }

    /**
     * Ustawia wartość właściwości deltaHours.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setDeltaHours(BigInteger value) {
        this.deltaHours = value;
    }

    /**
     * Pobiera wartość właściwości deltaDays.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getDeltaDays() {
        return deltaDays;
    }

    /**
     * Ustawia wartość właściwości deltaDays.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setDeltaDays(BigInteger value) {
        this.deltaDays = value;
    }

}
