package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Klasa bazowa dla wyjątków, które mogą zostać wyrzucone
 * przez metody weryfikujące status certyfikatu w wyniku
 * błędów w procesie weryfikacji.
 *
 */
public abstract class UniCRLStatusException extends UniCRLException {

	/**
	 * Abstract base for errors that arise while determining a certificate's status; it adds
	 * nothing to UniCRLException.
	 */
	public UniCRLStatusException(Exception ex, PKIErrorCode errorCode,
			String... params) {
		super(ex, errorCode, params);
	}

	public UniCRLStatusException(PKIErrorCode errorCode, String... params) {
		super(errorCode, params);
	}

	public UniCRLStatusException(PKIException ex) {
		super(ex);
	}

}
