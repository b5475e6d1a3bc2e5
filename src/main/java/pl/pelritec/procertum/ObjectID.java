/*
 * Extends the library's object-identifier class with extra identifiers for electronic-signature
 * attributes, a syntax check for dotted identifier strings and a table of display names. Static
 * fields initialize in textual order: the logger and message bundle first, then the constants,
 * then the friendlyNames map. The map's static block reads the bundle and the constants, so both
 * must stay declared above it. isOID uses the bundle for its log messages, and getFriendlyName
 * reads the map.
 */
package pl.pelritec.procertum;

import iaik.asn1.DerCoder;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uzupe³niony slownik identyfikatorów obiektów. Dodano brakuj¹ce identyfikatory
 * i pozwolono na ³atwiejsze zdefiniowanie sp³aszczonej nazwy
 */
public abstract class ObjectID extends iaik.asn1.ObjectID {
	private final static Logger log = LoggerFactory.getLogger(ObjectID.class);

	/**
	 * Loaded once at class initialization; if the bundle cannot be found, getBundle throws
	 * MissingResourceException and the class fails to initialize. Its keys are the Polish message
	 * texts themselves, as passed to getString below.
	 */
	private final static ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/Messages");

	/**
	 * Each constant pairs a dotted identifier with the name that getName returns, which
	 * getFriendlyName falls back to when the map has no entry.
	 */
	public final static iaik.asn1.ObjectID subjectKeyIdentifier = new iaik.asn1.ObjectID("2.5.29.14", "subjectKeyIdentifier");
	public final static iaik.asn1.ObjectID authorityKeyIdentifier = new iaik.asn1.ObjectID("2.5.29.35", "authorityKeyIdentifier");
	public final static iaik.asn1.ObjectID cRLDistributionPoints = new iaik.asn1.ObjectID("2.5.29.31", "cRLDistributionPoints");
	public final static iaik.asn1.ObjectID subjectAltName = new iaik.asn1.ObjectID("2.5.29.17", "subjectAltName");
	public final static iaik.asn1.ObjectID policyId = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.15", "policy-id");
	public final static iaik.asn1.ObjectID id_spq_ets_sqt_uri = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.5.1", "id-spq-ets-sqt-uri");
	public final static iaik.asn1.ObjectID id_spq_ets_sqt_unotice = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.5.2",
			"id-spq-ets-sqt-unotice");
	public final static iaik.asn1.ObjectID id_aa_ets_certificaterefs = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.21",
			"id-aa-ets-CertificateRefs");
	public final static iaik.asn1.ObjectID id_aa_ets_revocationRefs = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.22",
			"id_aa_ets_revocationRefs");
	public final static iaik.asn1.ObjectID id_aa_ets_certValues = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.23", "id_aa_ets_certValues");
	public final static iaik.asn1.ObjectID id_aa_ets_revocationValues = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.24",
			"id_aa_ets_revocationValues");
	public final static iaik.asn1.ObjectID id_aa_ets_escTimeStamp = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.25",
			"id_aa_ets_escTimeStamp");
	public final static iaik.asn1.ObjectID id_aa_ets_certCRLTimestamp = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.26",
			"id_aa_ets_certCRLTimestamp");
	public final static iaik.asn1.ObjectID id_aa_ets_archiveTimestamp = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.27",
			"id_aa_ets_archiveTimestamp");
	public final static iaik.asn1.ObjectID id_aa_ets_attrCertificateRefs = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.44",
			"id_aa_ets_attrCertificateRefs");
	public final static iaik.asn1.ObjectID id_aa_ets_attrRevocationRefs = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.45",
			"id_aa_ets_attrRevocationRefs");
	public final static iaik.asn1.ObjectID id_aa_ets_archiveTimestamp2 = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.48",
			"id_aa_ets_archiveTimestamp2");
	public final static iaik.asn1.ObjectID id_aa_ets_signerLocation = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.17",
			"id_aa_ets_signerLocation");
	public final static iaik.asn1.ObjectID id_aa_ets_signerAttr = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.18", "id_aa_ets_signerAttr");
	public final static iaik.asn1.ObjectID id_aa_ets_contentTimestamp = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.20",
			"id_aa_ets_contentTimestamp");
	public final static iaik.asn1.ObjectID id_aa_ets_commitmentType = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.16",
			"id_aa_ets_commitmentType");

	// OID for DVCS signing
	public final static iaik.asn1.ObjectID dvcsSigning = new iaik.asn1.ObjectID("1.3.6.1.5.5.7.3.10", "dvcsSigning");

	/**
	 * Same dotted value as id_aa_ets_contentTimestamp but a different name; the friendly-name map
	 * is filled with this constant.
	 */
	public final static iaik.asn1.ObjectID contentTimestamp = new iaik.asn1.ObjectID("1.2.840.113549.1.9.16.2.20", "contentTimestamp");

	public final static iaik.asn1.ObjectID signedFile = new iaik.asn1.ObjectID("1.2.616.1.113527.3.1.1.3.1", "signedFile");

	public final static iaik.asn1.ObjectID signersDeclaration = new iaik.asn1.ObjectID("1.2.616.1.113527.3.1.1.3.2", "signersDeclaration");

	/**
	 * The class is abstract, so these constructors serve only subclasses; each passes its
	 * arguments unchanged to the library constructor.
	 */
	public ObjectID() {
	}

	/**
	 * Konstruktor
	 * 
	 * @param oid
	 *            identyfikator obiektu
	 * @param name
	 *            nazwa obiektu
	 * @param description
	 *            opis obiektu
	 */
	public ObjectID(String oid, String name, String description) {
		super(oid, name, description);
	}

	/**
	 * Konstruktor
	 * 
	 * @param oid
	 *            identyfikator obiektu
	 * @param name
	 *            nazwa obiektu
	 */
	public ObjectID(String oid, String name) {
		super(oid, name);
	}

	/**
	 * Konstruktor
	 * 
	 * @param oid
	 *            identyfikator obiektu
	 */
	public ObjectID(String oid) {
		super(oid);
	}

	/**
	 * Metoda weryfikuj¹ca poprawnoœæ identyfikatora obiektu
	 * 
	 * @param oid
	 *            identyfikator obiektu
	 * @return wartoœæ logiczna <code>true</code> gdy identyfikator jest poprawny
	 */
	public static boolean isOID(String oid) {
		// Null or blank input is rejected first, so the charAt calls below never see null or an
		// empty string.
		if (null == oid || oid.trim().equals(""))
			return false;
		try {
			// The first and last characters must each parse as a single decimal digit; a letter,
			// dot or space makes parseInt throw, and the catch turns that into false. For example
			// 1.2.840 goes on to the encoding step, while 1.2. fails here on its final dot.
			int i = Integer.parseInt(String.valueOf(oid.charAt(0)));
			if (i < 0 || i > 9) {
				log.error(messages.getString("Niepoprawny OID: ") + oid);
				return false;
			}
			i = Integer.parseInt(String.valueOf(oid.charAt(oid.length() - 1)));
			if (i < 0 || i > 9) {
				log.error(messages.getString("Niepoprawny OID: ") + oid);
				return false;
			}
		} catch (NumberFormatException e) {
			log.error(messages.getString("Niepoprawny OID: ") + oid, e);
			return false;
		}
		// Building and DER-encoding the identifier checks the inner parts. A NumberFormatException
		// there gives false, while other exceptions are not caught here.
		try {
			DerCoder.encode(new iaik.asn1.ObjectID(oid));
			return true;
		} catch (NumberFormatException e) {
			log.error(messages.getString("Niepoprawny OID: ") + oid, e);
			return false;
		}
	}

	/**
	 * Keyed by identifier objects, so lookups depend on the key class's equals and hashCode;
	 * filled once by the static block below and only read afterwards.
	 */
	private static Map<iaik.asn1.ObjectID, String> friendlyNames = new HashMap<iaik.asn1.ObjectID, String>();
	static {
		// Display names come from the bundle with the Polish text as key, and a missing key throws
		// MissingResourceException and aborts class initialization. Unqualified names such as
		// placeOfBirth, ocsp and gender are inherited from the library class. ExtendedKeyUsage
		// here is the same-package subclass, which also supplies smartCardLogon. A later put for
		// an equal key replaces the earlier name.
		friendlyNames.put(subjectKeyIdentifier,
				messages.getString("Identyfikator klucza podmiotu"));
		friendlyNames.put(authorityKeyIdentifier,
				messages.getString("Identyfikator klucza urz\u0119du"));
		friendlyNames.put(SubjectDirectoryAttributes.oid,
				messages.getString("Dodatkowe atrybuty podmiotu"));
		friendlyNames.put(placeOfBirth, messages.getString("Miejsce"
				+ " urodzenia"));
		friendlyNames.put(dateOfBirth, messages.getString("Data urodzenia"));
		friendlyNames.put(emailAddress, messages.getString("Adres poczty"
				+ " elektronicznej"));
		friendlyNames.put(Role.oid, messages.getString("Pe\u0142niona rola"));
		friendlyNames.put(dvcsSigning,
				messages.getString("Podpisywanie odpowiedzi DVCS"));
        friendlyNames.put(ocsp,
                messages.getString("Podpisywanie odpowiedzi OCSP"));
		friendlyNames.put(subjectAltName,
				messages.getString("Alternatywne nazwy podmiotu"));
		friendlyNames.put(gender, messages.getString("P\u0142e\u0107"));
		friendlyNames.put(countryOfCitizenship,
				messages.getString("Obywatelstwo (kraj)"));
		friendlyNames.put(countryOfResidence,
				messages.getString("Miejsce zamieszkania (kraj)"));
		friendlyNames.put(title, messages.getString("Stanowisko"));
		friendlyNames.put(contentTimestamp,
				messages.getString("Znacznik czasu z danych"));
		friendlyNames.put(ExtendedKeyUsage.serverAuth,
				messages.getString("Uwierzytelnienie serwera"));
		friendlyNames.put(ExtendedKeyUsage.clientAuth,
				messages.getString("Uwierzytelnienie klienta"));
		friendlyNames.put(ExtendedKeyUsage.codeSigning,
				messages.getString("Podpisywanie kodu"));
		friendlyNames.put(ExtendedKeyUsage.emailProtection,
				messages.getString("Bezpieczna poczta e-mail"));
		friendlyNames.put(ExtendedKeyUsage.timeStamping,
				messages.getString("Znakowanie czasem"));
		friendlyNames.put(ExtendedKeyUsage.ocspSigning,
				messages.getString("Podpisywanie odpowiedzi OCSP"));
		friendlyNames.put(ExtendedKeyUsage.smartCardLogon,
				messages.getString("Logowanie karty inteligentnej"));
	}

	/**
	 * Przyjazna nazwa identyfikatora obiektu
	 * 
	 * @param oid
	 *            identyfikator
	 * @return przyjazna nazwa lub nazwa identyfikatora, gdy brak przyjaznej
	 */
	public static String getFriendlyName(iaik.asn1.ObjectID oid) {
		// Returns the mapped display name when one exists, otherwise the identifier's own name as
		// given to its constructor. A null argument is not found in the map and then fails at
		// getName with NullPointerException.
		if (friendlyNames.containsKey(oid))
			return friendlyNames.get(oid);
		return oid.getName();
	}
}
