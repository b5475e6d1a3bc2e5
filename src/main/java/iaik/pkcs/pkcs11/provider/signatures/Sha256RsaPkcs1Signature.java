package iaik.pkcs.pkcs11.provider.signatures;

/**
 * SHA256withRSA on the token: SHA-256 hash in software, DigestInfo signed with RSA_PKCS.
 */
public class Sha256RsaPkcs1Signature extends RsaPkcs1DigestSignature {

    protected String getAlgorithmName() {
        return "SHA256withRSA";
    }

    protected String getDigestName() {
        return "SHA-256";
    }

    protected String getDigestOid() {
        return "2.16.840.1.101.3.4.2.1";
    }
}
