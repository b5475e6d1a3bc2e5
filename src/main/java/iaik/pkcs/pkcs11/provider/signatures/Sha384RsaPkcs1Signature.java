package iaik.pkcs.pkcs11.provider.signatures;

/**
 * SHA384withRSA on the token: SHA-384 hash in software, DigestInfo signed with RSA_PKCS.
 */
public class Sha384RsaPkcs1Signature extends RsaPkcs1DigestSignature {

    protected String getAlgorithmName() {
        return "SHA384withRSA";
    }

    protected String getDigestName() {
        return "SHA-384";
    }

    protected String getDigestOid() {
        return "2.16.840.1.101.3.4.2.2";
    }
}
