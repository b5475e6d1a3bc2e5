/*
 * Selects MD2 key derivation on the token; the inherited derivation code does all the work.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 MD2 key derivation.
 */
public class Md2KeyDerivation extends PKCS11KeyDerivation {
    public Md2KeyDerivation() {
    }

    @Override
    protected String getAlgorithmName() {
        return "MD2Derivation";
    }

    @Override
    protected Mechanism getMechanism() {
        // Passed to deriveKey together with the spec's base key and key template.
        return Mechanism.MD2_KEY_DERIVATION;
    }
}
