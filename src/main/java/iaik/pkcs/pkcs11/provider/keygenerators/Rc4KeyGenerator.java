package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 RC4 key generator.
 */
public class Rc4KeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for RC4.
        return "RC4";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.RC4_KEY_GEN;
    }
}
