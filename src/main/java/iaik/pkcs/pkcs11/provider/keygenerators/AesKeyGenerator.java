package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 AES key generator.
 */
public class AesKeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // that handler expects for AES.
        return "AES";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.AES_KEY_GEN;
    }
}
