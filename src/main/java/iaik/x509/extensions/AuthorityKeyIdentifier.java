/*
 * Holds the AuthorityKeyIdentifier extension as three optional fields and converts between the
 * library's own ASN.1 objects and Bouncy Castle's parser. Decoding in init and encoding in
 * toASN1Object both go through DER bytes, so Bouncy Castle checks the structure while callers keep
 * working with ASN1Object and GeneralNames.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;

/**
 * The AuthorityKeyIdentifier extension identifies the key used to sign a certificate or CRL:
 * <pre>
 * AuthorityKeyIdentifier ::= SEQUENCE {
 *   keyIdentifier             [0] KeyIdentifier           OPTIONAL,
 *   authorityCertIssuer       [1] GeneralNames            OPTIONAL,
 *   authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL }
 * </pre>
 */
public class AuthorityKeyIdentifier extends V3Extension {

    /**
     * Shared by every instance; getObjectID returns it and hashCode is taken from it, so all
     * instances of this class hash alike.
     */
    public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

    private byte[] keyIdentifier;

    private GeneralNames authorityCertIssuer;

    private BigInteger authorityCertSerialNumber;

    public AuthorityKeyIdentifier() {
    }

    /**
     * The array is stored as given, not copied, and the issuer and serial number stay null.
     */
    public AuthorityKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            // The object is DER encoded and handed to Bouncy Castle; any exception in this block,
            // including a parse failure, surfaces as an X509ExtensionException carrying only the
            // original message text.
            org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki =
                org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(DerCoder.encode(obj));
            keyIdentifier = aki.getKeyIdentifier();
            if (aki.getAuthorityCertIssuer() != null) {
                // The issuer is turned back into the library's GeneralNames by re-encoding it;
                // when the issuer is absent, this field is left untouched.
                authorityCertIssuer = new GeneralNames(DerCoder.decode(aki.getAuthorityCertIssuer().getEncoded("DER")));
            }
            authorityCertSerialNumber = aki.getAuthorityCertSerialNumber();
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid AuthorityKeyIdentifier: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            org.bouncycastle.asn1.x509.GeneralNames issuer = null;
            if (authorityCertIssuer != null) {
                issuer = org.bouncycastle.asn1.x509.GeneralNames.getInstance(DerCoder.encode(authorityCertIssuer.toASN1Object()));
            }
            // Builds the Bouncy Castle structure from the three fields, passing absent ones as
            // null, then decodes its DER bytes into an ASN1Object.
            return DerCoder.decode(new org.bouncycastle.asn1.x509.AuthorityKeyIdentifier(
                keyIdentifier, issuer, authorityCertSerialNumber).getEncoded("DER"));
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode AuthorityKeyIdentifier: " + e.getMessage());
        }
    }

    /**
     * Returns the key identifier, or null if absent.
     */
    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    /**
     * Returns the names of the issuer of the issuing CA's certificate, or null if absent.
     */
    public GeneralNames getAuthorityCertIssuer() {
        return authorityCertIssuer;
    }

    /**
     * Returns the serial number of the issuing CA's certificate, or null if absent.
     */
    public BigInteger getAuthorityCertSerialNumber() {
        return authorityCertSerialNumber;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (keyIdentifier != null) {
            // Only fields that are set are printed, in field order and separated by "; ". For
            // example, key identifier bytes 0a 0b with serial number 255 give "keyIdentifier:
            // 0a0b; authorityCertSerialNumber: ff".
            buf.append("keyIdentifier: ").append(Hex.toHexString(keyIdentifier));
        }
        if (authorityCertIssuer != null) {
            if (buf.length() > 0) {
                buf.append("; ");
            }
            buf.append("authorityCertIssuer: ").append(authorityCertIssuer);
        }
        if (authorityCertSerialNumber != null) {
            if (buf.length() > 0) {
                buf.append("; ");
            }
            buf.append("authorityCertSerialNumber: ").append(authorityCertSerialNumber.toString(16));
        }
        return buf.toString();
    }
}
