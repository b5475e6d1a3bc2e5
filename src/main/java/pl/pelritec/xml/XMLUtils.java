package pl.pelritec.xml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Klasa narzędziowa do obsługi XMLa.
 */
public final class XMLUtils {

	private final static Logger logger = LoggerFactory.getLogger(XMLUtils.class);

	private XMLUtils() {
		
	}
	
	/**
	 * Pobiera parser XML zgodny ze specyfikacją SAX. Najpierw tworzony jest
	 * parser domyślny, a jeśli dostępny jest parser Xerces wbudowany w JVM,
	 * zostaje on użyty zamiast domyślnego.
	 * @return parser XML
	 */
	public static XMLReader getXMLReader() {
		XMLReader xmlReader = null;
		try {
			// A failure here is only logged; the second attempt below may still supply a reader.
			xmlReader = XMLReaderFactory.createXMLReader();
		} catch (Exception e1) {
			logger.debug("", e1);
		}
		try {
			// Runs even when the default succeeded, so the JVM built-in parser wins whenever it
			// can be loaded.
			xmlReader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
		} catch (Exception e1) {
			logger.debug("", e1);
		}
		// Reached only when both attempts failed.
		if (xmlReader == null)
			throw new RuntimeException("Can't create XMLReader. No SAX driver found.");
		// wyłączamy rozwijanie zewnętrznych encji (XXE)
		try {
			// Turning these features off is best effort: a parser that rejects them is still
			// returned, with the failure only logged.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e1) {
			logger.debug("", e1);
		}
		return xmlReader;
	}

}
