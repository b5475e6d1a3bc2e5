/*
 * Exception type for certificate store manager failures that adds no state of its own. Each
 * constructor passes its arguments straight to the matching PKIException constructor, wrapping
 * either another PKIException or an error code with parameters.
 */
package pl.pelritec.procertum.certificatestoremanager;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

@SuppressWarnings("serial")
public class UniCertificateStoreManagerException extends PKIException {
    public UniCertificateStoreManagerException(PKIException e) {
        super(e);
    }

    public UniCertificateStoreManagerException(Exception e, PKIErrorCode errorCode, String... params) {
        super(e, errorCode, params);
    }

    public UniCertificateStoreManagerException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }

}
