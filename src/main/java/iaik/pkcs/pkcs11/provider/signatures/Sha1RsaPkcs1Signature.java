package iaik.pkcs.pkcs11.provider.signatures;

/**
 * SHA1withRSA on the token: SHA-1 hash in software, DigestInfo signed with RSA_PKCS.
 */
public class Sha1RsaPkcs1Signature extends RsaPkcs1DigestSignature {

    protected String getAlgorithmName() {
        return "SHA1withRSA";
    }

    protected String getDigestName() {
        return "SHA-1";
    }

    protected String getDigestOid() {
        return "1.3.14.3.2.26";
    }
}
