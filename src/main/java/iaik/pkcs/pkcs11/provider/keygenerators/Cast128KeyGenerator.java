package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 CAST128 key generator.
 */
public class Cast128KeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for CAST128.
        return "CAST128";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.CAST128_KEY_GEN;
    }
}
