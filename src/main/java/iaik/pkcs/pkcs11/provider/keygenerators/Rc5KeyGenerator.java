package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 RC5 key generator.
 */
public class Rc5KeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for RC5.
        return "RC5";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.RC5_KEY_GEN;
    }
}
