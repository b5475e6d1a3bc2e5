/*
 * Declares a lookup of message text by key, filled with string parameters.
 */
package pl.pelritec.procertum.util;

public interface MessageProvider {
	
	public String getMessage(String key, String[] params);

}
