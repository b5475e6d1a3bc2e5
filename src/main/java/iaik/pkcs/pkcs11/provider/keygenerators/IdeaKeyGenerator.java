package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class implements the PKCS#11 IDEA key generator.
 */
public class IdeaKeyGenerator extends PKCS11KeyGenerator {
    @Override
    protected String getAlgorithmName() {
        // The name selects the key template from the global key handler, so it must match the name
        // it expects for IDEA.
        return "IDEA";
    }

    @Override
    protected Mechanism getMechanism() {
        return Mechanism.IDEA_KEY_GEN;
    }
}
