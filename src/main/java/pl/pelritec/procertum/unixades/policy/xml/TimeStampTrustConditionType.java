/*
 * Holds the time-stamping authority conditions of a policy as five independent optional fields.
 * JAXB fills them from the document and writes them back in propOrder order. A null from any
 * getter means the element was absent, and nothing here substitutes a default. Callers therefore
 * decide what an absent caution period or delay means.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Conditions on time-stamping authorities: trust points, revocation checking, name constraints,
 * caution period and the allowed delay of the signature time-stamp. Every part is optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeStampTrustConditionType", namespace = "http://uri.etsi.org/2038/v1.1.1#", propOrder = {
    "ttsCertificateTrustTrees",
    "ttsRevReq",
    "ttsNameConstraints",
    "cautionPeriod",
    "signatureTimestampDelay"
})
public class TimeStampTrustConditionType {

    // The three Tts fields reuse the general CertificateTrustTreesType, CertificateRevReqType and
    // NameConstraintsType, applied here to the time-stamping authority's certificates.
    @XmlElement(name = "TtsCertificateTrustTrees", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected CertificateTrustTreesType ttsCertificateTrustTrees;
    @XmlElement(name = "TtsRevReq", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected CertificateRevReqType ttsRevReq;
    @XmlElement(name = "TtsNameConstraints", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected NameConstraintsType ttsNameConstraints;
    // CautionPeriod and SignatureTimestampDelay share DeltaTimeType but are separate elements.
    // Because the types match, the compiler will not catch passing one value to the other's
    // setter, and the two meanings would be silently swapped.
    @XmlElement(name = "CautionPeriod", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected DeltaTimeType cautionPeriod;
    @XmlElement(name = "SignatureTimestampDelay", namespace = "http://uri.etsi.org/2038/v1.1.1#")
    protected DeltaTimeType signatureTimestampDelay;

    public CertificateTrustTreesType getTtsCertificateTrustTrees() {
        return ttsCertificateTrustTrees;
    }

    public void setTtsCertificateTrustTrees(CertificateTrustTreesType value) {
        this.ttsCertificateTrustTrees = value;
    }

    public CertificateRevReqType getTtsRevReq() {
        return ttsRevReq;
    }

    public void setTtsRevReq(CertificateRevReqType value) {
        this.ttsRevReq = value;
    }

    public NameConstraintsType getTtsNameConstraints() {
        return ttsNameConstraints;
    }

    public void setTtsNameConstraints(NameConstraintsType value) {
        this.ttsNameConstraints = value;
    }

    public DeltaTimeType getCautionPeriod() {
        return cautionPeriod;
    }

    public void setCautionPeriod(DeltaTimeType value) {
        this.cautionPeriod = value;
    }

    public DeltaTimeType getSignatureTimestampDelay() {
        return signatureTimestampDelay;
    }

    public void setSignatureTimestampDelay(DeltaTimeType value) {
        this.signatureTimestampDelay = value;
    }

}
