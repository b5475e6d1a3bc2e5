/*
 * Selects SHA-512 key derivation; generating before initialisation throws IllegalStateException.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 SHA-512 key derivation.
 */
public class Sha512KeyDerivation extends PKCS11KeyDerivation {
    public Sha512KeyDerivation() {
    }

    @Override
    protected String getAlgorithmName() {
        return "SHA512Derivation";
    }

    @Override
    protected Mechanism getMechanism() {
        // Used with the base key and template taken from the derivation spec.
        return Mechanism.SHA512_KEY_DERIVATION;
    }
}
