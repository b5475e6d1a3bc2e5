/*
 * Signals an unmet condition of a signature policy, such as trust in a certificate. Its
 * constructors forward a PKIException cause, or a PKIErrorCode with string parameters and an
 * optional cause, unchanged to PKIException.
 */
package pl.pelritec.procertum.util.policy;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Niespelniony warunek polityki podpisu (np. zaufanie do certyfikatu).
 */
public class SignaturePolicyConditionsException extends PKIException {

    private static final long serialVersionUID = 1L;

    public SignaturePolicyConditionsException(PKIException cause) {
        super(cause);
    }

    public SignaturePolicyConditionsException(Exception cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }

    public SignaturePolicyConditionsException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
