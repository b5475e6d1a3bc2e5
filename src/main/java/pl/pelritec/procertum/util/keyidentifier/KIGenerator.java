package pl.pelritec.procertum.util.keyidentifier;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Identyfikatory klucza publicznego certyfikatu (RFC 5280, 4.2.1.2).
 */
public class KIGenerator {

    private KIGenerator() {
    }

    /**
     * SHA-1 of the whole DER SubjectPublicKeyInfo (tag, length and value).
     */
    public static byte[] generatePkTlvSha1(X509Certificate cert) throws NoSuchAlgorithmException, IOException {
        return MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
    }

    /**
     * SHA-1 of the value of the subjectPublicKey BIT STRING without tag, length and unused-bits
     * count (method 1 of RFC 5280).
     */
    public static byte[] generatePkValueSha1(X509Certificate cert) throws NoSuchAlgorithmException, IOException {
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
        return MessageDigest.getInstance("SHA-1").digest(spki.getPublicKeyData().getBytes());
    }
}
