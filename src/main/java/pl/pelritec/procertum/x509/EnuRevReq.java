package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;

/**
 * Sposob sprawdzania statusu (uniewaznienia) certyfikatu. Nazwy z polityki podpisu (clrCheck,
 * ocspCheck, bothCheck, eitherCheck, noCheck) sa aliasami stalych.
 */
public enum EnuRevReq {
    /** Sprawdzenie na liscie CRL. */
    CRL,
    /** Sprawdzenie przez OCSP. */
    OCSP,
    /** Sprawdzenie na CRL i przez OCSP - oba musza sie powiesc. */
    CRL_OCSP,
    /** Sprawdzenie przez OCSP, a gdy nie da statusu - na CRL. */
    OCSP_CRL,
    /** Bez sprawdzania statusu. */
    UNDEFINED;

    public static final EnuRevReq clrCheck = CRL;
    public static final EnuRevReq ocspCheck = OCSP;
    public static final EnuRevReq bothCheck = CRL_OCSP;
    public static final EnuRevReq eitherCheck = OCSP_CRL;
    public static final EnuRevReq noCheck = UNDEFINED;

    /**
     * Maps the policy code (clrCheck=0, ocspCheck=1, bothCheck=2, eitherCheck=3, noCheck=4) to
     * the constant; -1 (not given in the policy) gives null.
     *
     * @throws UniETSIException for "other" (5) or any other value
     */
    public static EnuRevReq fromInt(int value) throws UniETSIException {
        switch (value) {
            case -1:
                return null;
            case 0:
                return clrCheck;
            case 1:
                return ocspCheck;
            case 2:
                return bothCheck;
            case 3:
                return eitherCheck;
            case 4:
                return noCheck;
            default:
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD,
                        "EnuRevReq=" + value);
        }
    }
}
