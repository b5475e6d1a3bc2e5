// Helper of the replacement package iaik.x509.ocsp: converts between this tree's ASN.1 objects and Bouncy Castle's.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Conversions between iaik.asn1 objects and Bouncy Castle ASN.1 objects through their DER encoding.
 */
final class Asn1Bridge {

    private Asn1Bridge() {
    }

    private static java.security.Provider bc;

    /** Returns the registered Bouncy Castle provider, or an own instance of it. */
    static synchronized java.security.Provider provider() {
        if (bc == null) {
            bc = java.security.Security.getProvider("BC");
            if (bc == null) {
                bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
            }
        }
        return bc;
    }

    static byte[] der(ASN1Encodable obj) {
        try {
            return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new IllegalStateException("DER encoding failed: " + ex.getMessage(), ex);
        }
    }

    static ASN1Primitive toBC(byte[] encoding) throws CodingException {
        try {
            return ASN1Primitive.fromByteArray(encoding);
        } catch (IOException ex) {
            throw new CodingException("Invalid ASN.1 data: " + ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            throw new CodingException("Invalid ASN.1 data: " + ex.getMessage(), ex);
        }
    }

    static ASN1Primitive toBC(ASN1Object obj) throws CodingException {
        return toBC(DerCoder.encode(obj));
    }

    static ASN1Object toIaik(ASN1Encodable obj) {
        try {
            return DerCoder.decode(der(obj));
        } catch (CodingException ex) {
            throw new IllegalStateException("Cannot decode DER: " + ex.getMessage(), ex);
        }
    }

    static Date date(ASN1GeneralizedTime time) {
        if (time == null) {
            return null;
        }
        try {
            return time.getDate();
        } catch (java.text.ParseException ex) {
            throw new IllegalArgumentException("Invalid GeneralizedTime: " + ex.getMessage(), ex);
        }
    }
}
