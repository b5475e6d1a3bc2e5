/*
 * Selects MD5 key derivation; the generator must first be initialised with a
 * PKCS11KeyDerivationSpec.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 MD5 key derivation.
 */
public class Md5KeyDerivation extends PKCS11KeyDerivation {
    public Md5KeyDerivation() {
    }

    @Override
    protected String getAlgorithmName() {
        return "MD5Derivation";
    }

    @Override
    protected Mechanism getMechanism() {
        // isSupportedBy checks a parameterless copy of this mechanism for the derive flag.
        return Mechanism.MD5_KEY_DERIVATION;
    }
}
