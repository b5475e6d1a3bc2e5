package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 CAST key generator.
 */
public class CastKeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for CAST.
        return "CAST";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.CAST_KEY_GEN;
    }
}
