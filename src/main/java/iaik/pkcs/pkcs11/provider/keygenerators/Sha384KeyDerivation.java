/*
 * Selects SHA-384 key derivation; after deriving, the inherited code wraps the new handle and
 * notifies key stores.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 SHA-384 key derivation.
 */
public class Sha384KeyDerivation extends PKCS11KeyDerivation {
    public Sha384KeyDerivation() {
    }

    @Override
    protected String getAlgorithmName() {
        return "SHA384Derivation";
    }

    @Override
    protected Mechanism getMechanism() {
        // Also cached without parameters by getUsedMechanisms for support checks.
        return Mechanism.SHA384_KEY_DERIVATION;
    }
}
