/*
 * Status exception that the given-data verification methods declare when a certificate's
 * revocation status cannot be determined; its three constructors mirror UniCRLStatusException and
 * add no state.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątek sygnalizujący wystąpienie problemów w procesie
 * weryfikacji statusu certyfikatu.
 *
 */
public class UniCRLStatusUNDETERMINEDException extends UniCRLStatusException {

	public UniCRLStatusUNDETERMINEDException(Exception ex,
			PKIErrorCode errorCode, String... params) {
		super(ex, errorCode, params);
	}

	public UniCRLStatusUNDETERMINEDException(PKIErrorCode errorCode,
			String... params) {
		super(errorCode, params);
	}

	public UniCRLStatusUNDETERMINEDException(PKIException ex) {
		super(ex);
	}

}
