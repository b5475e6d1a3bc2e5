/*
 * Keeps the Netscape certificate type as the first byte of its BIT STRING. init re-encodes the
 * given object, reads the BIT STRING bytes through Bouncy Castle and keeps only the first one.
 * toASN1Object passes the int to Bouncy Castle's NetscapeCertType and decodes its DER back into an
 * ASN1Object. The constants are masks within that one byte.
 */
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1BitString;

/**
 * The Netscape certificate type extension, a BIT STRING of one byte. The type is returned as an
 * int holding that byte, so SSL client (bit 0 of the BIT STRING) is 0x80.
 */
public class NetscapeCertType extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");

    public static final int SSL_CLIENT = 0x80;

    public static final int SSL_SERVER = 0x40;

    public static final int S_MIME = 0x20;

    public static final int OBJECT_SIGNING = 0x10;

    public static final int SSL_CA = 0x04;

    public static final int S_MIME_CA = 0x02;

    public static final int OBJECT_SIGNING_CA = 0x01;

    private int certType;

    public NetscapeCertType() {
    }

    public NetscapeCertType(int certType) {
        this.certType = certType;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            byte[] bits = ASN1BitString.getInstance(DerCoder.encode(obj)).getBytes();
            // Bits after the first byte are dropped, and an empty BIT STRING gives 0. The mask
            // keeps the byte unsigned, so SSL client, 0x80, becomes 128 rather than -128.
            certType = (bits.length > 0) ? (bits[0] & 0xff) : 0;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid NetscapeCertType: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            return DerCoder.decode(new org.bouncycastle.asn1.misc.NetscapeCertType(certType).getEncoded("DER"));
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode NetscapeCertType: " + e.getMessage());
        }
    }

    /**
     * Returns the certificate type byte.
     */
    public int getCertType() {
        // Test a type with a mask, e.g. (getCertType() & SSL_SERVER) != 0.
        return certType;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        // For example, SSL client plus SSL server gives "NetscapeCertType: 0xc0".
        return "NetscapeCertType: 0x" + Integer.toHexString(certType);
    }
}
