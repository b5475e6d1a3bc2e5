/*
 * Joins the fault strings of every exception collected by the inherited register into one
 * newline-separated message, and returns null while nothing has been registered.
 */
package pl.pelritec.procertum.exception;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.commons.lang.exception.FaultUtils;

public class CumulativeExceptionRegister<E extends Exception> extends AbstractExceptionRegister<E> {

	/**
	 * Zwraca komunikat jako zagregowane komunikaty bledow wszystkich
	 * zarejestrowanych wyjatkow. Komunikat kazdego wyjatku jest oddzielony
	 * znakiem nowej lini.
	 */
	public String getMessage() {
		String message = null;
		// An empty register yields null rather than an empty string, so callers must null-check
		// the result.
		if (exceptions.isEmpty()) {
			return message;
		}

		List<String> errorMessages = new ArrayList<String>(exceptions.size());
		for (Exception ex : exceptions) {
			errorMessages.add(FaultUtils.getFaultString(ex));
		}
		// With two registered exceptions whose fault strings are "A" and "B" the result is "A\nB",
		// with no trailing newline.
		message = StringUtils.join(errorMessages, "\n");
		return message;
	}
}
