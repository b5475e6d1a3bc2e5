/*
 * Error in verifying an XAdES signature. As a subtype of UniXAdESException it is also caught by
 * handlers of that type. SignaturePolicyValidator reads its error code and parameters to rethrow
 * them as a plain UniXAdESException when signing.
 */
package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Blad weryfikacji podpisu XAdES.
 */
public class UniXAdESVerifyException extends UniXAdESException {

    private static final long serialVersionUID = 1L;

    public UniXAdESVerifyException(PKIException cause) {
        super(cause);
    }

    public UniXAdESVerifyException(Exception cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }

    public UniXAdESVerifyException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
