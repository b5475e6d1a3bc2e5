package pl.pelritec.procertum.crl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabryka zwracająca domyślną implementację
 * interfejsu UniCrl.
 */
public class UniCRLFactory {

	/**
	 * Instancja UniCRL, która ma zostać zwrócona
	 * przez statyczną metodę getInstance()
	 */
	private static UniCRL instance = null;
	
	private static final Logger logger = LoggerFactory.getLogger(UniCRLFactory.class);
	/**
	 * Zwraca współdzieloną instancję; przy pierwszym wywołaniu tworzy ją,
	 * wykonuje na niej metodę resetCRLs() i rejestruje obsługę protokołów iaik.
	 * 
	 * @return instancja UniCRL dostarczona przez domyślną fabrykę.
	 */
	public static synchronized UniCRL getInstance() {
		
		// The method is synchronized, so only one caller creates and initializes the shared
		// instance.
		if (null == instance) {
			// Jeśli nie utworzono jeszcze żadnej instancji UniCRL...
			instance = new DefaultUniCRL();
			try {
				// A failure here is only logged; the instance is still returned, possibly with an
				// empty store.
				instance.resetCRLs();
			} 
			catch (Exception e) {
				logger.error("Nie udało się dodać adresów podstawowych CRL" , e);
			}

			try {
				
				// Sets a JVM-wide system property, which affects URL protocol handling for the
				// whole process, not just this module.
				System.getProperties().put("java.protocol.handler.pkgs",
						"iaik.x509.net");
			} 
			catch (Exception e) {
				logger.error("Błąd ustawiania właściwości 'java.protocol.handler.pkgs'" , e);
			}
		}
		return instance;
	}

}
