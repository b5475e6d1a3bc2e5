package pl.pelritec.procertum;

import java.net.URI;

/**
 * Odwo³anie do danych zabezpieczonych podpisem elektronicznym
 */
public class SignedDataReference {
	/**
	 * Only digest is guaranteed set by every constructor. uri, id and type may be null.
	 */
	private URI uri;
	private byte[] digest;
	private String id;
	private String type;

	/**
	 * Konstruktor
	 * 
	 * @param uri
	 *            URI do objêtych podpisem danych
	 * @param digest
	 *            skrót danych wskazywanych przez uri
	 * @param id
	 *            identyfikator odwołania
	 */
	public SignedDataReference(URI uri, byte[] digest, String id) {
		this(uri, digest, id, null);
	}

	/**
	 * Konstruktor
	 * 
	 * @param uri
	 *            URI do objêtych podpisem danych
	 * @param digest
	 *            skrót danych wskazywanych przez uri
	 * @param id
	 *            identyfikator odwołania
	 * @param type
	 *            typ danych
	 */
	public SignedDataReference(URI uri, byte[] digest, String id, String type) {
		this.uri = uri;
		this.digest = digest;
		this.id = id;
		this.type = type;
	}

	/**
	 * Konstruktor. Używany w przypadku danych wewnętrznych
	 * 
	 * @param digest
	 *            skrót danych podpisanych
	 */
	public SignedDataReference(byte[] digest) {
		this.digest = digest;
	}

	/**
	 * Zwraca URI podpisanych danych
	 * 
	 * @return URI lub null, gdy nie zostało podane
	 */
	public URI getURI() {
		return uri;
	}

	/**
	 * Zwraca cyfrowy skrót danych
	 * 
	 * @return skrót danych podpisanych
	 */
	public byte[] getDigest() {
		return digest;
	}

	/**
	 * Zwraca identyfikator odwołania
	 * 
	 * @return identyfikator lub null gdy nie dotyczy
	 */
	public String getId() {
		return id;
	}
}
