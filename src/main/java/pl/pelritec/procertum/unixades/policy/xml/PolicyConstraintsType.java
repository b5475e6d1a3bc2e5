package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both values are optional; null means the constraint was absent, which is not the same as a value
 * of zero.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyConstraintsType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "requireExplicitPolicy",
    "inhibitExplicitPolicy"
})
public class PolicyConstraintsType {

    // BigInteger places no bound, so a negative value from the XML is accepted as it is.
    @XmlElement(name = "RequireExplicitPolicy", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected BigInteger requireExplicitPolicy;
    @XmlElement(name = "InhibitExplicitPolicy", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected BigInteger inhibitExplicitPolicy;

    /**
     * Pobiera wartość właściwości requireExplicitPolicy.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getRequireExplicitPolicy() {
        return requireExplicitPolicy;
    }

    /**
     * Ustawia wartość właściwości requireExplicitPolicy.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setRequireExplicitPolicy(BigInteger value) {
        this.requireExplicitPolicy = value;
    }

    /**
     * Pobiera wartość właściwości inhibitExplicitPolicy.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getInhibitExplicitPolicy() {
        return inhibitExplicitPolicy;
    }

    /**
     * Ustawia wartość właściwości inhibitExplicitPolicy.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setInhibitExplicitPolicy(BigInteger value) {
        this.inhibitExplicitPolicy = value;
    }

}
