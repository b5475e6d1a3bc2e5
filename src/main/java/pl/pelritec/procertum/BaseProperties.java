package pl.pelritec.procertum;

import java.util.Properties;

import pl.pelritec.procertum.internal.CommonProperties;

/**
 * Klasa bazowa do konstrukcji klas odwzorowuj¹cych parametry operacji podpisu
 * elektronicznego
 */
public class BaseProperties extends Properties {

	public BaseProperties() {
	}

	public BaseProperties(Properties defaults) {
		super(defaults);
	}

	/**
	 * Zwraca wartość dla klucza. Gdy brak jej w tym obiekcie (ani w jego
	 * wartościach domyślnych), wartość pobierana jest z CommonProperties.
	 * 
	 * @param key
	 *            nazwa klucza
	 * @param defaultValue
	 *            wartość domyślna przekazywana do CommonProperties
	 */
	public String getProperty(String key, String defaultValue) {
		// Lookup goes first to this object and its defaults chain, then to CommonProperties.
		// defaultValue is applied only there, so a local entry always wins.
		String value = null;
		value = super.getProperty(key);
		if (null == value)
			value = CommonProperties.getInstance().getProperty(key, defaultValue);
		return value;
	}

	/**
	 * Zwraca wartość dla klucza. Gdy brak jej w tym obiekcie (ani w jego
	 * wartościach domyślnych), wartość pobierana jest z CommonProperties.
	 * 
	 * @param key
	 *            nazwa klucza
	 */
	public String getProperty(String key) {
		String value = null;
		value = super.getProperty(key);
		if (null == value)
			value = CommonProperties.getInstance().getProperty(key);
		return value;
	}

	/**
	 * Zwraca obiekt dla danego klucza. Gdy brak go w tym obiekcie, zwracana
	 * jest wartość z CommonProperties.
	 * 
	 * @param key
	 *            nazwa klucza
	 */
	public Object get(String key) {
		// Overloads rather than overrides Hashtable.get(Object); a call through an Object-typed
		// key bypasses the fallback. The fallback returns a String property from CommonProperties.
		Object value = null;
		value = super.get(key);
		if (null == value)
			value = CommonProperties.getInstance().getProperty(key);
		return value;
	}
}
