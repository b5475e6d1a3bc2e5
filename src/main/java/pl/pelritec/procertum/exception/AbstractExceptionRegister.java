/*
 * Holds registered exceptions in insertion order, in a list shared with subclasses. register
 * rejects null, and reset empties the list so the register can be reused.
 */
package pl.pelritec.procertum.exception;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractExceptionRegister<E extends Exception> implements ExceptionRegister<E> {

	protected List<E> exceptions = new ArrayList<E>();

	public void register(E e) {
		if (null == e) {
			throw new IllegalArgumentException("'e' mustn't be null");
		}
		exceptions.add(e);
	}


	public void reset() {
		exceptions.clear();
	}

}
