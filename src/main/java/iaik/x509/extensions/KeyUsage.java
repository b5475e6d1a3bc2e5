package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1BitString;

/**
 * The KeyUsage extension, a named BIT STRING. Each usage constant is the value {@code 1 << n}
 * of bit n of the BIT STRING (digitalSignature is bit 0, decipherOnly bit 8).
 */
public class KeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

    public static final int digitalSignature = 1 << 0;

    public static final int nonRepudiation = 1 << 1;

    public static final int keyEncipherment = 1 << 2;

    public static final int dataEncipherment = 1 << 3;

    public static final int keyAgreement = 1 << 4;

    public static final int keyCertSign = 1 << 5;

    public static final int cRLSign = 1 << 6;

    public static final int encipherOnly = 1 << 7;

    public static final int decipherOnly = 1 << 8;

    private static final String[] NAMES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    /**
     * The set usages, as an OR of the constants above.
     */
    private int keyUsage;

    public KeyUsage() {
    }

    public KeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            byte[] bits = ASN1BitString.getInstance(DerCoder.encode(obj)).getBytes();
            keyUsage = 0;
            for (int i = 0; i < NAMES.length && i / 8 < bits.length; i++) {
                if ((bits[i / 8] & (0x80 >> (i % 8))) != 0) {
                    keyUsage |= 1 << i;
                }
            }
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid KeyUsage: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        // Bouncy Castle numbers bit n of the BIT STRING as 0x80 >> n in the low byte and
        // 0x8000 >> (n - 8) in the next one.
        int bcUsage = 0;
        for (int i = 0; i < NAMES.length; i++) {
            if ((keyUsage & (1 << i)) != 0) {
                bcUsage |= (i < 8) ? (0x80 >> i) : (0x8000 >> (i - 8));
            }
        }
        try {
            return DerCoder.decode(new org.bouncycastle.asn1.x509.KeyUsage(bcUsage).getEncoded("DER"));
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode KeyUsage: " + e.getMessage());
        }
    }

    /**
     * Tells whether all usages of the given mask are set.
     */
    public boolean isSet(int usage) {
        return (keyUsage & usage) == usage;
    }

    /**
     * Returns the set usages as an OR of the constants of this class.
     */
    public int get() {
        return keyUsage;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < NAMES.length; i++) {
            if ((keyUsage & (1 << i)) != 0) {
                if (buf.length() > 0) {
                    buf.append(" | ");
                }
                buf.append(NAMES[i]);
            }
        }
        return buf.toString();
    }
}
