package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SigningCertTrustConditionType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="SigningCertTrustConditionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignerTrustTrees"/>
 *         &lt;element ref="{http://uri.etsi.org/2038/v1.1.1#}SignerRevReq"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SigningCertTrustConditionType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
        "signerTrustTrees", "signerRevReq" })
public class SigningCertTrustConditionType {

    @XmlElement(name = "SignerTrustTrees", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected CertificateTrustTreesType signerTrustTrees;
    @XmlElement(name = "SignerRevReq", namespace = "http://uri.etsi.org/2038/v1.1.1#", required = true)
    protected CertificateRevReqType signerRevReq;

    /**
     * Gets the value of the signerTrustTrees property.
     *
     */
    public CertificateTrustTreesType getSignerTrustTrees() {
        return signerTrustTrees;
    }

    /**
     * Sets the value of the signerTrustTrees property.
     *
     */
    public void setSignerTrustTrees(CertificateTrustTreesType value) {
        this.signerTrustTrees = value;
    }

    /**
     * Gets the value of the signerRevReq property.
     *
     */
    public CertificateRevReqType getSignerRevReq() {
        return signerRevReq;
    }

    /**
     * Sets the value of the signerRevReq property.
     *
     */
    public void setSignerRevReq(CertificateRevReqType value) {
        this.signerRevReq = value;
    }

}
