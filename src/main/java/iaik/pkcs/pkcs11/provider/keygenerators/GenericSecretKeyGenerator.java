package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 Generic Secret key generator.
 */
public class GenericSecretKeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for generic secret keys.
        return "GenericSecret";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.GENERIC_SECRET_KEY_GEN;
    }
}
