package pl.pelritec.procertum.crl;

import iaik.x509.extensions.ReasonCode;

/**
 * Status of a certificate read from CRLs. The lower-case names are the spellings the CRL checker
 * uses for the same states: UNREVOKED is VALID, certificateHold is ON_HOLD.
 */
public enum CertStatus {

    /** The certificate is on no CRL consulted. */
    VALID,

    /** The certificate is revoked (any reason other than hold and removal). */
    REVOKED,

    /** The certificate is suspended (reason code certificateHold). */
    ON_HOLD,

    /** The CRL entry withdraws an earlier hold (reason code removeFromCRL). */
    REMOVE_FROM_CRL,

    /** The status could not be determined. */
    UNDETERMINED;

    public static final CertStatus UNREVOKED = VALID;

    public static final CertStatus certificateHold = ON_HOLD;

    public static final CertStatus removeFromCRL = REMOVE_FROM_CRL;

    /**
     * Maps the reason code of a CRL entry to a status. An entry without a reason code means the
     * certificate is revoked (reason unspecified).
     *
     * @param reasonCode the ReasonCode extension of the entry, or <code>null</code>
     * @return status of the certificate the entry names
     */
    public static CertStatus fromReasonCode(ReasonCode reasonCode) {
        if (reasonCode == null) {
            return REVOKED;
        }
        switch (reasonCode.get()) {
            case ReasonCode.certificateHold:
                return ON_HOLD;
            case ReasonCode.removeFromCRL:
                return REMOVE_FROM_CRL;
            default:
                return REVOKED;
        }
    }
}
