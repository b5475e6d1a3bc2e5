/*
 * Selects SHA-256 key derivation; the key-size init methods throw UnsupportedOperationException,
 * so initialise with a spec.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 SHA-256 key derivation.
 */
public class Sha256KeyDerivation extends PKCS11KeyDerivation {
    public Sha256KeyDerivation() {
    }

    @Override
    protected String getAlgorithmName() {
        return "SHA256Derivation";
    }

    @Override
    protected Mechanism getMechanism() {
        // A derived key that is not a token object keeps the session that created it.
        return Mechanism.SHA256_KEY_DERIVATION;
    }
}
