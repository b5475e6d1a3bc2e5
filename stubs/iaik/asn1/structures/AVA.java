// Replacement of the absent toolkit class iaik.asn1.structures.AVA, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ConstructedType;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An AttributeTypeAndValue of a distinguished name:
 * <pre>
 * AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY DEFINED BY type }
 * </pre>
 */
public class AVA implements ASN1Type {

    /** RFC 2253 keywords (and a few widely understood ones), by OID. */
    private static final Map<String, String> KEYWORDS = new HashMap<String, String>();

    /** OIDs by upper-case keyword, for parsing. */
    private static final Map<String, String> OIDS = new HashMap<String, String>();

    static {
        keyword("2.5.4.3", "CN");
        keyword("2.5.4.6", "C");
        keyword("2.5.4.7", "L");
        keyword("2.5.4.8", "ST");
        keyword("2.5.4.10", "O");
        keyword("2.5.4.11", "OU");
        keyword("2.5.4.9", "STREET");
        keyword("0.9.2342.19200300.100.1.25", "DC");
        keyword("0.9.2342.19200300.100.1.1", "UID");
        keyword("2.5.4.12", "T");
        keyword("2.5.4.5", "SERIALNUMBER");
        keyword("1.2.840.113549.1.9.1", "EMAILADDRESS");
        keyword("2.5.4.4", "SURNAME");
        keyword("2.5.4.42", "GIVENNAME");
        keyword("2.5.4.43", "INITIALS");
        keyword("2.5.4.44", "GENERATION");
        keyword("2.5.4.46", "DNQUALIFIER");
        // accepted when parsing only
        OIDS.put("SN", "2.5.4.4");
        OIDS.put("E", "1.2.840.113549.1.9.1");
        OIDS.put("EMAIL", "1.2.840.113549.1.9.1");
        OIDS.put("S", "2.5.4.8");
        OIDS.put("TITLE", "2.5.4.12");
        OIDS.put("DNQ", "2.5.4.46");
        OIDS.put("G", "2.5.4.42");
    }

    private static void keyword(String oid, String keyword) {
        KEYWORDS.put(oid, keyword);
        OIDS.put(keyword, oid);
    }

    private ObjectID type;

    private ASN1Object value;

    /** Creates an empty AVA, to be filled by {@link #decode(ASN1Object)}. */
    public AVA() {
    }

    public AVA(ObjectID type, ASN1Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Creates an AVA with a string value, encoded as the type requires (PrintableString where
     * possible, IA5String for e-mail addresses and domain components, else UTF8String).
     */
    public AVA(ObjectID type, String value) {
        this(type, encodeString(type, value));
    }

    public AVA(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    static ASN1Object encodeString(ObjectID type, String value) {
        String id = type.getID();
        if (id.equals("1.2.840.113549.1.9.1") || id.equals("0.9.2342.19200300.100.1.25")) {
            return new IA5String(value);
        }
        if (isPrintable(value)) {
            return new PrintableString(value);
        }
        return new UTF8String(value);
    }

    static boolean isPrintable(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || " '()+,-./:=?".indexOf(c) >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Returns the attribute type for a keyword (e.g. "CN", "SERIALNUMBER"), or null if unknown. */
    public static ObjectID getTypeForKeyword(String keyword) {
        String oid = OIDS.get(keyword.trim().toUpperCase(Locale.US));
        return (oid == null) ? null : new ObjectID(oid);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || obj.countComponents() != 2) {
            throw new CodingException("Invalid AttributeTypeAndValue");
        }
        try {
            type = (ObjectID) obj.getComponentAt(0);
        } catch (ClassCastException ex) {
            throw new CodingException("AttributeTypeAndValue type is no OBJECT IDENTIFIER");
        }
        value = obj.getComponentAt(1);
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        seq.addComponent(value);
        return seq;
    }

    public ObjectID getType() {
        return type;
    }

    /** Returns the value as ASN.1 object. */
    public ASN1Object getAttributeValue() {
        return value;
    }

    /**
     * Returns the value: a String for string types, the components (ASN1Object[]) for a
     * constructed value (e.g. postalAddress), else the ASN.1 object itself.
     */
    public Object getValue() {
        if (value instanceof ASN1String) {
            return value.getValue();
        }
        if (value != null && value.isConstructed()) {
            ASN1Object[] parts = new ASN1Object[value.countComponents()];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = ((ConstructedType) value).getComponentAt(i);
            }
            return parts;
        }
        return value;
    }

    /** Returns the keyword used in RFC 2253 strings, or the dotted OID. */
    public String getKeyword() {
        String k = KEYWORDS.get(type.getID());
        return (k == null) ? type.getID() : k;
    }

    /** Returns the RFC 2253 string value: escaped text for string types, else "#" and hex DER. */
    public String getRFC2253Value() {
        if (value instanceof ASN1String) {
            return escape((String) value.getValue());
        }
        byte[] der = DerCoder.encode(value);
        StringBuilder sb = new StringBuilder("#");
        for (int i = 0; i < der.length; i++) {
            sb.append(Character.forDigit((der[i] >> 4) & 0xf, 16)).append(Character.forDigit(der[i] & 0xf, 16));
        }
        return sb.toString();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (",+\"\\<>;=".indexOf(c) >= 0
                || (i == 0 && (c == '#' || c == ' '))
                || (i == s.length() - 1 && c == ' ')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Value used for comparisons: trimmed, inner whitespace collapsed, lower case. */
    String canonicalValue() {
        if (value instanceof ASN1String) {
            String s = ((String) value.getValue()).trim().replaceAll("\\s+", " ");
            return s.toLowerCase(Locale.US);
        }
        return getRFC2253Value();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AVA)) {
            return false;
        }
        AVA other = (AVA) o;
        return type.equals(other.type) && canonicalValue().equals(other.canonicalValue());
    }

    public int hashCode() {
        return type.hashCode() ^ canonicalValue().hashCode();
    }

    /** Returns "keyword=value" in RFC 2253 form. */
    public String toString() {
        return getKeyword() + "=" + getRFC2253Value();
    }
}
