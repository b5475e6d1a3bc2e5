/*
 * Marks ETSI failures as a PKIException subtype; each constructor passes its arguments unchanged
 * to the matching PKIException constructor, wrapping a cause or an error code with message
 * patterns.
 */
package pl.pelritec.procertum.etsi;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniETSIException extends PKIException {
	public UniETSIException(PKIException cause){
		super(cause);
	}
	public UniETSIException(Exception cause, PKIErrorCode errorCode, String... patterns){
		super(cause, errorCode, patterns);
	}
	public UniETSIException(PKIErrorCode errorCode, String... patterns){
		super(errorCode, patterns);
	}
}
