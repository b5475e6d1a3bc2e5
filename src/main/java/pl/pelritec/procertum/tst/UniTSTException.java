package pl.pelritec.procertum.tst;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Exception for errors of the TST module; each constructor passes its arguments unchanged to
 * PKIException.
 */
@SuppressWarnings("serial")
public class UniTSTException extends PKIException {

    public UniTSTException(Throwable ex) {
        super(ex);
    }

    public UniTSTException(PKIException ex) {
        super(ex);
    }

    public UniTSTException(Throwable ex, PKIErrorCode errorCode, String... params) {
        super(ex, errorCode, params);
    }

    public UniTSTException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
