// Replacement of the absent toolkit class iaik.asn1.structures.GeneralName, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A GeneralName (RFC 5280):
 * <pre>
 * GeneralName ::= CHOICE {
 *   otherName [0] OtherName, rfc822Name [1] IA5String, dNSName [2] IA5String,
 *   x400Address [3] ORAddress, directoryName [4] Name, ediPartyName [5] EDIPartyName,
 *   uniformResourceIdentifier [6] IA5String, iPAddress [7] OCTET STRING,
 *   registeredID [8] OBJECT IDENTIFIER }
 * </pre>
 * The name is a String for rfc822Name, dNSName, uniformResourceIdentifier and iPAddress, a
 * {@link Name} for directoryName, an ObjectID for registeredID and the ASN.1 object otherwise.
 */
public class GeneralName implements ASN1Type {

    public static final int otherName = 0;
    public static final int rfc822Name = 1;
    public static final int dNSName = 2;
    public static final int x400Address = 3;
    public static final int directoryName = 4;
    public static final int ediPartyName = 5;
    public static final int uniformResourceIdentifier = 6;
    public static final int iPAddress = 7;
    public static final int registeredID = 8;

    private int type;

    private Object name;

    public GeneralName() {
    }

    /**
     * @param type one of the type constants
     * @param name String, Name, ObjectID or ASN1Object as the type requires
     */
    public GeneralName(int type, Object name) {
        if (type < 0 || type > 8) {
            throw new IllegalArgumentException("Invalid GeneralName type: " + type);
        }
        this.type = type;
        this.name = name;
    }

    public GeneralName(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (!(obj instanceof CON_SPEC)) {
            throw new CodingException("GeneralName is no context-specific tagged value");
        }
        CON_SPEC cs = (CON_SPEC) obj;
        int tag = cs.getAsnType().getTag();
        switch (tag) {
        case rfc822Name:
        case dNSName:
        case uniformResourceIdentifier:
            name = cs.forceImplicitlyTagged(ASN.IA5String).getValue();
            break;
        case iPAddress:
            name = ipToString((byte[]) cs.forceImplicitlyTagged(ASN.OCTET_STRING).getValue());
            break;
        case registeredID:
            name = cs.forceImplicitlyTagged(ASN.ObjectID);
            break;
        case directoryName:
            name = new Name((ASN1Object) cs.getValue());
            break;
        case otherName:
        case x400Address:
        case ediPartyName:
            name = cs.forceImplicitlyTagged(ASN.SEQUENCE);
            break;
        default:
            throw new CodingException("Invalid GeneralName tag: " + tag);
        }
        type = tag;
    }

    private static String ipToString(byte[] addr) throws CodingException {
        if (addr.length == 4 || addr.length == 16) {
            try {
                return InetAddress.getByAddress(addr).getHostAddress();
            } catch (UnknownHostException ex) {
                throw new CodingException("Invalid IP address");
            }
        }
        // address with mask (name constraints)
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addr.length; i++) {
            if (i > 0) {
                sb.append(addr.length == 8 && i == 4 ? "/" : ".");
            }
            sb.append(addr[i] & 0xff);
        }
        return sb.toString();
    }

    public ASN1Object toASN1Object() throws CodingException {
        switch (type) {
        case rfc822Name:
        case dNSName:
        case uniformResourceIdentifier:
            return new CON_SPEC(type, new IA5String(name.toString()), true);
        case iPAddress:
            try {
                byte[] addr = (name instanceof byte[]) ? (byte[]) name
                    : InetAddress.getByName(name.toString()).getAddress();
                return new CON_SPEC(type, new OCTET_STRING(addr), true);
            } catch (UnknownHostException ex) {
                throw new CodingException("Invalid IP address: " + name);
            }
        case registeredID:
            return new CON_SPEC(type, (ObjectID) name, true);
        case directoryName:
            return new CON_SPEC(type, ((Name) name).toASN1Object(), false);
        default:
            if (name instanceof ASN1Type) {
                return new CON_SPEC(type, ((ASN1Type) name).toASN1Object(), true);
            }
            return new CON_SPEC(type, (ASN1Object) name, true);
        }
    }

    public int getType() {
        return type;
    }

    public Object getName() {
        return name;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeneralName)) {
            return false;
        }
        GeneralName other = (GeneralName) o;
        if (type != other.type || name == null || other.name == null) {
            return type == other.type && name == other.name;
        }
        if (name instanceof String && other.name instanceof String) {
            return ((String) name).equalsIgnoreCase((String) other.name);
        }
        if (name instanceof Name || name instanceof ObjectID) {
            return name.equals(other.name);
        }
        try {
            return Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(other.toASN1Object()));
        } catch (CodingException ex) {
            return false;
        }
    }

    public int hashCode() {
        if (name instanceof String) {
            return type ^ ((String) name).toLowerCase().hashCode();
        }
        return (name instanceof Name || name instanceof ObjectID) ? type ^ name.hashCode() : type;
    }

    private static final String[] TYPE_NAMES = { "otherName", "rfc822Name", "dNSName", "x400Address",
        "directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

    public String toString() {
        return TYPE_NAMES[type] + ": " + name;
    }
}
