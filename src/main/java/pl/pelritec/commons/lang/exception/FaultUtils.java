/*
 * Turns an exception into a message for the user and can show it in an error dialog. Each public
 * entry point delegates to the four-argument describeFault. That method walks to the root cause,
 * picks a text by the root's type, prepends an optional preamble and, when asked, passes the text
 * and the root cause to JErrorDialog. getFaultString only returns the text, while the showFault
 * overloads differ only in parent component and preamble and discard the text. Texts come from a
 * shared resource bundle, keyed per kind of fault.
 */
package pl.pelritec.commons.lang.exception;

import iaik.cms.CMSSignatureException;
import iaik.cms.InvalidContentHashException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Component;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.security.UnrecoverableKeyException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.procertum.etsi.UniETSIVerifyException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;

public class FaultUtils {

	private static final Logger			logger	= LoggerFactory.getLogger(FaultUtils.class);

	private static final ResourceBundle	bundle	= ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");


	/**
	 * Metoda zwraca opis błędu dla uzytkownika
	 */
	public static String getFaultString(Throwable throwable) {
		// Passes false, so no dialog appears; the result is the same text a showFault call would
		// display.
		return describeFault(null, null, throwable, false);
	}


	public static void showFault(String preambula, Throwable throwable) {
		describeFault(null, preambula, throwable, true);
	}


	public static void showFault(Component parentComponent, String preambula, Throwable throwable) {
		describeFault(parentComponent, preambula, throwable, true);
	}


	public static void showFault(Throwable throwable) {
		describeFault(null, null, throwable, true);
	}


	public static void showFault(Component parentComponent, Throwable throwable) {
		describeFault(parentComponent, null, throwable, true);
	}


	/**
	 * Used for the nested description of a wrapped exception; it always passes a null parent
	 * component.
	 */
	private static String describeFault(String preambula, Throwable throwable, boolean showErrorDialog) {
		return describeFault(null, preambula, throwable, showErrorDialog);
	}


	private static String describeFault(Component parentComponent, String preambula, Throwable throwable,
			boolean showErrorDialog) {
		// getRootCause yields null when the throwable has no cause, and then the throwable itself
		// is classified.
		Throwable rootCause = ExceptionUtils.getRootCause(throwable);
		StringBuilder faultDescription = new StringBuilder();
		if (rootCause == null) {
			rootCause = throwable;
		} else {
			// The outer message is prefixed on its own line only when it adds something: the root
			// message must be non-blank and must not already appear inside the outer message.
			// Example: outer "Signing failed" with a root FileNotFoundException "a.txt" gives
			// "Signing failed", a line separator, then the file-not-found text followed by ":
			// a.txt".
			if (StringUtils.isNotBlank(rootCause.getMessage())) {
				if (throwable.getMessage() != null
						&& !StringUtils.contains(throwable.getMessage(), rootCause.getMessage())) {
					faultDescription.insert(0, throwable.getMessage() + SystemUtils.LINE_SEPARATOR);
				}
			}
		}
		try {
			// Rethrowing the root makes the catch clauses act as a type switch, and the first
			// matching clause wins. A subtype clause must stay above its supertype, and the final
			// Throwable clause takes every other type and uses its plain message.
			throw rootCause;
		} catch (FileNotFoundException e) {
			faultDescription.append(bundle.getString("FaultUtils.fileNotFound") + ": " + e.getMessage());

		} catch (UnknownHostException e) {
			faultDescription.append(bundle.getString("FaultUtils.unknownHostName") + ": " + e.getMessage());

		} catch (UnrecoverableKeyException e) {
			faultDescription.append(bundle.getString("FaultUtils.unrecoverableKey"));

		}
		catch (InvalidContentHashException e) {
			faultDescription.append(bundle.getString("FaultUtils.incorrectDataHashValue"));

		}
		catch (CMSSignatureException e) {
			faultDescription.append(bundle.getString("FaultUtils.incorrectSign"));
			faultDescription.append(" (");
			faultDescription.append(e.getSignerID());
			faultDescription.append(")");

			// A wrapped exception is described recursively, without dialog or preamble, and
			// appended after ". ", so the signer ID and the nested reason form one text.
			Exception wrappedException = e.getWrappedException();
			if (wrappedException != null) {
				faultDescription.append(". " + describeFault(null, wrappedException, false));
			}
		} catch (IAIKPkcs11AuthenticationException e) {
			faultDescription.append(bundle.getString("FaultUtils.incorrectPIN"));
		} catch (IAIKPkcs11Exception e) {
			appendIaikPkcs11Error(e, faultDescription);
		} catch (PKCS11Exception e) {
			appendPkcs11Error(e, faultDescription);
		} catch (UniXAdESVerifyException e) {
			faultDescription.append(bundle.getString("FaultUtils.errorInXadesSign"));
			faultDescription.append(SystemUtils.LINE_SEPARATOR).append(rootCause.getMessage());
		} catch (UniETSIVerifyException e) {
			faultDescription.append(bundle.getString("FaultUtils.errorInEtsiSign"));
			faultDescription.append(SystemUtils.LINE_SEPARATOR).append(rootCause.getMessage());
		} catch (PKIException e) {
			faultDescription.append(rootCause.getMessage());
		} catch (OutOfMemoryError e) {
			faultDescription.append(bundle.getString("FaultUtils.lowMemory"));
		} catch (Throwable e) {
			faultDescription.append(rootCause.getMessage());
		}

		// The preamble is inserted last, so it lands before any outer-message prefix, each on its
		// own line.
		if (StringUtils.isNotBlank(preambula)) {
			faultDescription.insert(0, preambula + SystemUtils.LINE_SEPARATOR);
		}

		// The dialog receives the root cause, not the original throwable, and the text is returned
		// whether or not a dialog was shown.
		if (showErrorDialog) {
			JErrorDialog.show(parentComponent, bundle.getString("FaultUtils.error"), faultDescription.toString(),
					rootCause);
		}

		return faultDescription.toString();
	}


	/**
	 * Maps PKCS#11 return codes to messages. CKR_PIN_INCORRECT and CKR_PIN_LEN_RANGE both count as a
	 * wrong PIN; unknown codes fall back to the exception message.
	 */
	private static void appendPkcs11Error(PKCS11Exception e, StringBuilder faultDescription) {
		// Codes are compared in this order and the first match wins. Token-not-present and
		// write-protected use fixed literal texts rather than bundle keys.
		if (e.getErrorCode() == PKCS11Constants.CKR_PIN_LOCKED) {
			faultDescription.append(bundle.getString("FaultUtils.PINBlocked"));
		} else if (e.getErrorCode() == PKCS11Constants.CKR_ARGUMENTS_BAD) {
			faultDescription.append(bundle.getString("FaultUtils.incorrectArgument"));
		} else if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT || e.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
			faultDescription.append(bundle.getString("FaultUtils.incorrectPIN"));
		} else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
			faultDescription.append("Brak karty w czytniku");
		} else if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_WRITE_PROTECTED) {
			faultDescription.append("Brak karty SAM w czytniku");
		} else {
			faultDescription.append(e.getMessage());
		}
	}


	/**
	 * Matches substrings of the exception message against PKCS#11 constant names, in the same
	 * order and with the same outcomes as appendPkcs11Error. A message naming several codes gets
	 * the text of the first one checked; for example, CKR_PIN_LOCKED wins over CKR_PIN_INCORRECT.
	 */
	private static void appendIaikPkcs11Error(IAIKPkcs11Exception e, StringBuilder faultDescription) {
		if (e.getMessage().contains("CKR_PIN_LOCKED")) {
			faultDescription.append(bundle.getString("FaultUtils.PINBlocked"));
		} else if (e.getMessage().contains("CKR_ARGUMENTS_BAD")) {
			faultDescription.append(bundle.getString("FaultUtils.incorrectArgument"));
		} else if (e.getMessage().contains("CKR_PIN_INCORRECT") || e.getMessage().contains("CKR_PIN_LEN_RANGE")) {
			faultDescription.append(bundle.getString("FaultUtils.incorrectPIN"));
		} else if (e.getMessage().contains("CKR_TOKEN_NOT_PRESENT")) {
			faultDescription.append("Brak karty w czytniku");
		} else if (e.getMessage().contains("CKR_TOKEN_WRITE_PROTECTED")) {
			faultDescription.append("Brak karty SAM w czytniku");
		} else {
			faultDescription.append(e.getMessage());
		}
	}
}
