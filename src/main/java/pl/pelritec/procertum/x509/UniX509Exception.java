/*
 * Exception for X.509 verification, built either by wrapping a PKIException or from an error code
 * plus message parameters.
 */
package pl.pelritec.procertum.x509;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniX509Exception extends PKIException {

    public UniX509Exception(final PKIException ex) {
        super(ex);
    }

    public UniX509Exception(final PKIErrorCode code,
                    String...       params) {
        super(code,params);
    }
}
