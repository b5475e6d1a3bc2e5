package pl.pelritec.procertum.ocsp;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Exception for errors of the OCSP module; each constructor passes its arguments unchanged to
 * PKIException.
 */
@SuppressWarnings("serial")
public class UniOCSPException extends PKIException {

    public UniOCSPException(Throwable ex) {
        super(ex);
    }

    public UniOCSPException(PKIException ex) {
        super(ex);
    }

    public UniOCSPException(Throwable ex, PKIErrorCode errorCode, String... params) {
        super(ex, errorCode, params);
    }

    public UniOCSPException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
