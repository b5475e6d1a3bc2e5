package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 DES2 key generator.
 */
public class Des2KeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for DES2.
        return "DES2";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.DES2_KEY_GEN;
    }
}
