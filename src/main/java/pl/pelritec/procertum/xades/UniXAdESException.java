/*
 * Error of the XAdES module. SignaturePolicyValidator throws it for a signer certificate that is
 * expired or not yet valid, and rethrows policy verification errors as this type at signing time.
 */
package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Blad modulu XAdES.
 */
public class UniXAdESException extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniXAdESException(PKIException cause) {
        super(cause);
    }

    public UniXAdESException(Exception cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }

    public UniXAdESException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
