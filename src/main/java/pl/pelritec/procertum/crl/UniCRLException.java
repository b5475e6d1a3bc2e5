/*
 * Checked exception of the CRL module, built from an error code with message parameters,
 * optionally with a cause, or by wrapping an existing PKIException.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniCRLException extends PKIException {

	public UniCRLException(PKIException ex) {
		super(ex);
	}

	
	public UniCRLException(Exception ex, PKIErrorCode errorCode,
			String... params) {
		super(ex, errorCode, params);
	}

	public UniCRLException(PKIErrorCode errorCode, String... params) {
		super(errorCode, params);
	}

}
