/*
 * Signals an error in processing certificate policies. Each of its three constructors passes its
 * arguments unchanged to the matching PKIException constructor, so the error code and its
 * parameters work as for any PKIException.
 */
package pl.pelritec.procertum.util.certpolicies.exceptions;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Blad przetwarzania polityk certyfikacji.
 */
public class CertPoliciesException extends PKIException {

    private static final long serialVersionUID = 1L;

    public CertPoliciesException(PKIException cause) {
        super(cause);
    }

    public CertPoliciesException(Exception cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }

    public CertPoliciesException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
