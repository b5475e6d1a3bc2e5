package iaik.pkcs.pkcs11.provider.signatures;

/**
 * SHA512withRSA on the token: SHA-512 hash in software, DigestInfo signed with RSA_PKCS.
 */
public class Sha512RsaPkcs1Signature extends RsaPkcs1DigestSignature {

    protected String getAlgorithmName() {
        return "SHA512withRSA";
    }

    protected String getDigestName() {
        return "SHA-512";
    }

    protected String getDigestOid() {
        return "2.16.840.1.101.3.4.2.3";
    }
}
