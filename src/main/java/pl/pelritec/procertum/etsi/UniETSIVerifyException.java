/*
 * Narrows UniETSIException to verification failures; each constructor hands its arguments straight
 * to the matching parent constructor, so code that catches UniETSIException or PKIException also
 * receives these.
 */
package pl.pelritec.procertum.etsi;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniETSIVerifyException extends UniETSIException {
	public UniETSIVerifyException(PKIException cause){
		super(cause);
	}
	public UniETSIVerifyException(Exception cause, PKIErrorCode errorCode, String... patterns){
		super(cause, errorCode, patterns);
	}
	public UniETSIVerifyException(PKIErrorCode errorCode, String... patterns){
		super(errorCode, patterns);
	}
}
