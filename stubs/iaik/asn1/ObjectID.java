// Replacement of the absent toolkit class iaik.asn1.ObjectID, written from its callers in this tree.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * ASN.1 OBJECT IDENTIFIER with a name and a short name. Identifiers created with a name are
 * registered, so decoded identifiers get the name of a registered one.
 */
public class ObjectID extends ASN1Object {

    /**
     * The registry holds only the identifiers constructed in this stub, so any other decoded
     * identifier stays unnamed and getName gives its dotted id, whereas the toolkit's ObjectID
     * predefines many more named identifiers.
     */
    private static final Map<String, ObjectID> registry = new HashMap<String, ObjectID>();

    // content types
    public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "Data", "data");
    public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "SignedData", "signedData");
    public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "EnvelopedData", "envelopedData");
    public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "DigestedData", "digestedData");
    public static final ObjectID cms_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "EncryptedData", "encryptedData");
    public static final ObjectID cms_authData = new ObjectID("1.2.840.113549.1.9.16.1.2", "AuthenticatedData", "authData");
    public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "Receipt", "receipt");
    public static final ObjectID tstInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "TSTInfo", "tstInfo");

    // PKCS#9 / CMS / ESS attributes
    public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress", "EMAIL");
    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
    public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
    public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "countersignature");
    public static final ObjectID smimeCapabilities = new ObjectID("1.2.840.113549.1.9.15", "smimeCapabilities");
    public static final ObjectID receiptRequest = new ObjectID("1.2.840.113549.1.9.16.2.1", "receiptRequest");
    public static final ObjectID mlExpandHistory = new ObjectID("1.2.840.113549.1.9.16.2.3", "mlExpandHistory");
    public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "contentHint");
    public static final ObjectID msgSigDigest = new ObjectID("1.2.840.113549.1.9.16.2.5", "msgSigDigest");
    public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "contentIdentifier");
    public static final ObjectID contentReference = new ObjectID("1.2.840.113549.1.9.16.2.10", "contentReference");
    public static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "encrypKeyPref");
    public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate");
    public static final ObjectID timeStampToken = new ObjectID("1.2.840.113549.1.9.16.2.14", "timeStampToken");
    public static final ObjectID signingCertificateV2 = new ObjectID("1.2.840.113549.1.9.16.2.47", "signingCertificateV2");

    // PKIX
    public static final ObjectID id_pkix_cps = new ObjectID("1.3.6.1.5.5.7.2.1", "id-qt-cps");
    public static final ObjectID id_pkix_unotice = new ObjectID("1.3.6.1.5.5.7.2.2", "id-qt-unotice");
    public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");
    public static final ObjectID caIssuers = new ObjectID("1.3.6.1.5.5.7.48.2", "caIssuers");
    public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");

    // name attributes (X.520 and others)
    public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
    public static final ObjectID surName = new ObjectID("2.5.4.4", "surName", "SN");
    public static final ObjectID serialNumber = new ObjectID("2.5.4.5", "serialNumber", "SERIALNUMBER");
    public static final ObjectID country = new ObjectID("2.5.4.6", "country", "C");
    public static final ObjectID locality = new ObjectID("2.5.4.7", "locality", "L");
    public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8", "stateOrProvince", "ST");
    public static final ObjectID streetAddress = new ObjectID("2.5.4.9", "streetAddress", "STREET");
    public static final ObjectID organization = new ObjectID("2.5.4.10", "organization", "O");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "organizationalUnit", "OU");
    public static final ObjectID title = new ObjectID("2.5.4.12", "title", "T");
    public static final ObjectID description = new ObjectID("2.5.4.13", "description");
    public static final ObjectID postalAddress = new ObjectID("2.5.4.16", "postalAddress");
    public static final ObjectID postalCode = new ObjectID("2.5.4.17", "postalCode", "POSTALCODE");
    public static final ObjectID telephoneNumber = new ObjectID("2.5.4.20", "telephoneNumber");
    public static final ObjectID name = new ObjectID("2.5.4.41", "name");
    public static final ObjectID givenName = new ObjectID("2.5.4.42", "givenName", "GIVENNAME");
    public static final ObjectID initials = new ObjectID("2.5.4.43", "initials", "INITIALS");
    public static final ObjectID generationQualifier = new ObjectID("2.5.4.44", "generationQualifier");
    public static final ObjectID dnQualifier = new ObjectID("2.5.4.46", "dnQualifier");
    public static final ObjectID pseudonym = new ObjectID("2.5.4.65", "pseudonym");
    public static final ObjectID organizationIdentifier = new ObjectID("2.5.4.97", "organizationIdentifier");
    public static final ObjectID domainComponent = new ObjectID("0.9.2342.19200300.100.1.25", "domainComponent", "DC");
    public static final ObjectID userID = new ObjectID("0.9.2342.19200300.100.1.1", "userID", "UID");

    // subject directory attributes (RFC 3739)
    public static final ObjectID dateOfBirth = new ObjectID("1.3.6.1.5.5.7.9.1", "dateOfBirth");
    public static final ObjectID placeOfBirth = new ObjectID("1.3.6.1.5.5.7.9.2", "placeOfBirth");
    public static final ObjectID gender = new ObjectID("1.3.6.1.5.5.7.9.3", "gender");
    public static final ObjectID countryOfCitizenship = new ObjectID("1.3.6.1.5.5.7.9.4", "countryOfCitizenship");
    public static final ObjectID countryOfResidence = new ObjectID("1.3.6.1.5.5.7.9.5", "countryOfResidence");

    private String id;
    private String name_;
    private String shortName;

    /** For subclasses only; the identifier must be set by one of the other constructors. */
    public ObjectID() {
        asnType = ASN.ObjectID;
    }

    /**
     * @param oid the dotted identifier, e.g. "1.2.840.113549.1.7.1"
     * @throws NumberFormatException if the identifier is malformed
     */
    public ObjectID(String oid) {
        this();
        this.id = check(oid);
        ObjectID known;
        synchronized (registry) {
            known = registry.get(id);
        }
        if (known != null) {
            name_ = known.name_;
            shortName = known.shortName;
        }
    }

    /** Creates and registers an identifier with a name. */
    public ObjectID(String oid, String name) {
        this(oid, name, null);
    }

    /** Creates and registers an identifier with a name and a short name. */
    public ObjectID(String oid, String name, String shortName) {
        this();
        this.id = check(oid);
        this.name_ = name;
        this.shortName = shortName;
        register(this);
    }

    /** Registers the identifier's names, so identifiers decoded later get them. */
    public static void register(ObjectID oid) {
        synchronized (registry) {
            registry.put(oid.id, oid);
        }
    }

    /** Returns the registered identifier for this dotted id, or null. */
    public static ObjectID getObjectID(String oid) {
        synchronized (registry) {
            return registry.get(oid);
        }
    }

    private static String check(String oid) {
        String[] arcs = oid.split("\\.", -1);
        if (arcs.length < 2) {
            throw new NumberFormatException("Invalid object identifier: " + oid);
        }
        for (int i = 0; i < arcs.length; i++) {
            if (arcs[i].length() == 0) {
                throw new NumberFormatException("Invalid object identifier: " + oid);
            }
            for (int j = 0; j < arcs[i].length(); j++) {
                if (!Character.isDigit(arcs[i].charAt(j))) {
                    throw new NumberFormatException("Invalid object identifier: " + oid);
                }
            }
        }
        int first = Integer.parseInt(arcs[0]);
        if (first > 2 || (first < 2 && new BigInteger(arcs[1]).compareTo(BigInteger.valueOf(39)) > 0)) {
            throw new NumberFormatException("Invalid object identifier: " + oid);
        }
        return oid;
    }

    public String getID() {
        return id;
    }

    /** Returns the name, or the dotted id if the identifier has no name. */
    public String getName() {
        return name_ != null ? name_ : id;
    }

    /** Returns the short name, else the name, else the dotted id. */
    public String getShortName() {
        return shortName != null ? shortName : getName();
    }

    public Object getValue() {
        return id;
    }

    public void setValue(Object value) {
        this.id = check((String) value);
    }

    protected void encodeContent(OutputStream os) throws IOException {
        String[] arcs = id.split("\\.");
        BigInteger first = BigInteger.valueOf(Integer.parseInt(arcs[0]) * 40L).add(new BigInteger(arcs[1]));
        writeArc(os, first);
        for (int i = 2; i < arcs.length; i++) {
            writeArc(os, new BigInteger(arcs[i]));
        }
    }

    private static void writeArc(OutputStream os, BigInteger arc) throws IOException {
        int bits = Math.max(arc.bitLength(), 1);
        int groups = (bits + 6) / 7;
        for (int g = groups - 1; g >= 0; g--) {
            int b = arc.shiftRight(7 * g).intValue() & 0x7f;
            os.write(g > 0 ? (b | 0x80) : b);
        }
    }

    protected void decodeContent(byte[] content) throws CodingException {
        if (content.length == 0 || (content[content.length - 1] & 0x80) != 0) {
            throw new CodingException("Invalid OBJECT IDENTIFIER encoding");
        }
        StringBuffer sb = new StringBuffer();
        BigInteger arc = BigInteger.ZERO;
        boolean firstArc = true;
        for (int i = 0; i < content.length; i++) {
            int b = content[i] & 0xff;
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            if ((b & 0x80) == 0) {
                if (firstArc) {
                    int f = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                    sb.append(f).append('.').append(arc.subtract(BigInteger.valueOf(f * 40L)));
                    firstArc = false;
                } else {
                    sb.append('.').append(arc);
                }
                arc = BigInteger.ZERO;
            }
        }
        id = sb.toString();
        ObjectID known = getObjectID(id);
        if (known != null) {
            name_ = known.name_;
            shortName = known.shortName;
        }
    }


    public boolean equals(Object obj) {
        return obj instanceof ObjectID && id != null && id.equals(((ObjectID) obj).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return id;
    }
}
