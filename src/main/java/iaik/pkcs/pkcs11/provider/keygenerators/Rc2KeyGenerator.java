package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 RC2 key generator.
 */
public class Rc2KeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for RC2.
        return "RC2";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.RC2_KEY_GEN;
    }
}
