/*
 * Exception carrying a certificate-status error code and message parameters, optionally wrapping
 * an underlying exception, all passed unchanged to PKIException.
 */
package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniX509StatusException extends PKIException {

    public UniX509StatusException(Exception ex,PKIErrorCode errorCode, String... params) {
        super(ex,errorCode,params);
    }

    public UniX509StatusException(PKIErrorCode errorCode, String... params) {
        super(errorCode,params);
    }
}
