/*
 * Selects SHA-1 key derivation; all generation logic lives in PKCS11KeyDerivation.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 SHA-1 key derivation.
 */
public class Sha1KeyDerivation extends PKCS11KeyDerivation {
    public Sha1KeyDerivation() {
    }

    @Override
    protected String getAlgorithmName() {
        return "SHA1Derivation";
    }

    @Override
    protected Mechanism getMechanism() {
        // If deriveKey fails, the session is disposed and the TokenException is rethrown as
        // IAIKPkcs11Exception.
        return Mechanism.SHA1_KEY_DERIVATION;
    }
}
