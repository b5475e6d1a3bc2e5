package pl.pelritec.procertum.etsi;

import iaik.cms.SDSEncodeListener;

import pl.pelritec.procertum.SignProperties;

abstract class AbstractSignatureListener extends SDSEncodeListener {


	/**
	 * 
	 * W przypadku wyjątku podczas przetwarzania  
	 * @uml.property  name="exception"
	 */
	protected Exception exception = null;
	
	/**
	 * 
	 * Wartości parametrów używane podczas procesu podpieszania
	 * @uml.property  name="signProperties"
	 */
	protected SignProperties signProperties = null;
	
	/**
	 * Pobiera wyjątek, który wystąpił podczas przetwarzania plików.
	 * Umożliwia wylistowanie rozwinięcia błedów (strosów wywołań) tego wyjątku
	 *  
	 * @return Wyjatek, który wystąpił podczas przetworzenia
	 * @uml.property  name="exception"
	 */
	public Exception getException() {
		// Holds the real cause of a failure raised inside the listener callbacks, where only
		// CMSException can be thrown.
		return exception;
	}
	
	/**
	 * Ustawia dodatkowe parametry
	 * 
	 * @param signProperties
	 * @uml.property  name="signProperties"
	 */
	public void setSignProperties(SignProperties signProperties) {
		this.signProperties = signProperties;
	}
	
	
}
