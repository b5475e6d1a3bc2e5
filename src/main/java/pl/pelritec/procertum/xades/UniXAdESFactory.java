/*
 * Returns a new XAdESSignatureService as a UniXAdES on every call, with no caching.
 */
package pl.pelritec.procertum.xades;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniXAdESFactory {

	private static final Logger log = LoggerFactory.getLogger(UniXAdESFactory.class);

	public static UniXAdES getInstance() {
		return new XAdESSignatureService();
	}

}
