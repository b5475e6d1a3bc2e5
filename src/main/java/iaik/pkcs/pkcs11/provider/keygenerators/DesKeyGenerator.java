package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 DES key generator.
 */
public class DesKeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for DES.
        return "DES";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.DES_KEY_GEN;
    }
}
