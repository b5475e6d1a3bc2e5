/*
 * Checked exception that carries a PKIErrorCode and string parameters. getMessage resolves the
 * text through MessageProvider using the code's name as the key. It falls back to the bare name
 * when no provider can be obtained, and to the standard Throwable message when there is no code or
 * the code is EXTERNAL_EXCEPTION.
 */
package pl.pelritec.procertum.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.MessageProvider;
import pl.pelritec.procertum.util.MessageProviderFactory;

public class PKIException extends Exception {

	private static final Logger logger = LoggerFactory.getLogger(PKIException.class);

	protected PKIErrorCode errorCode;

	protected String[] errorCodeParams;

	public PKIException(Throwable e) {
		super(e);
	}

	/**
	 * Keeps the wrapped exception as the cause and copies its code, so the wrapper renders the
	 * same message. The parameter array is the same reference, not a copy.
	 */
	public PKIException(PKIException e) {
		super(e);
		errorCode = e.getErrorCode();
		errorCodeParams = e.getErrorCodeParams();
	}

	public PKIException(Throwable e, PKIErrorCode errorCode, String... errorCodeParams) {
		super(e);
		this.errorCode = errorCode;
		this.errorCodeParams = errorCodeParams;
	}

	public PKIException(PKIErrorCode errorCode, String... errorCodeParams) {
		super();
		this.errorCode = errorCode;
		this.errorCodeParams = errorCodeParams;
	}

	public PKIErrorCode getErrorCode() {
		return errorCode;
	}

	public String[] getErrorCodeParams() {
		return errorCodeParams;
	}

	@Override
	public String getMessage() {
		if (null != errorCode && !errorCode.equals(PKIErrorCode.EXTERNAL_EXCEPTION)) {
			MessageProvider messageProvider = null;
			try {
				messageProvider = MessageProviderFactory.getInstance();
			} catch (Throwable e) {
				logger.error("Błąd podczas pobierania instancji MessageProvider", e);
			}
			if (messageProvider != null) {
				return messageProvider.getMessage(errorCode.name(), errorCodeParams);
			} else {
				return errorCode.name();
			}
		} else {
			// A cause-only constructor leaves the message as the cause's toString(). A code-only
			// exception with EXTERNAL_EXCEPTION gets null here.
			return super.getMessage();
		}
	}

}
