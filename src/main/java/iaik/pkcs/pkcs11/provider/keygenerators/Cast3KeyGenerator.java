package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 CAST3 key generator.
 */
public class Cast3KeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for CAST3.
        return "CAST3";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.CAST3_KEY_GEN;
    }
}
