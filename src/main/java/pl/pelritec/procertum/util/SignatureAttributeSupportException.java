/*
 * Signals a signature attribute or property that is not supported. Its constructors pass a
 * PKIException cause, or a PKIErrorCode with string parameters, unchanged to PKIException.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Nieobslugiwany atrybut (wlasciwosc) podpisu.
 */
public class SignatureAttributeSupportException extends PKIException {

    private static final long serialVersionUID = 1L;

    public SignatureAttributeSupportException(PKIException cause) {
        super(cause);
    }

    public SignatureAttributeSupportException(Exception cause, PKIErrorCode errorCode, String... params) {
        super(cause, errorCode, params);
    }

    /**
     * XAdESDataObjectPropertiesSupport uses this form, passing the unsupported property class as
     * the only parameter.
     */
    public SignatureAttributeSupportException(PKIErrorCode errorCode, String... params) {
        super(errorCode, params);
    }
}
