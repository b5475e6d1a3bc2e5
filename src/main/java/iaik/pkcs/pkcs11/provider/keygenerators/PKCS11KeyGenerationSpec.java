package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class is just a wrapper for the given secret key template.
 * Based on the supplied template the connected token returns the needed key.
 */
public class PKCS11KeyGenerationSpec extends PKCS11Spec implements AlgorithmParameterSpec {
    /**
     * The key template which is used as a base for the key generation.
     */
    protected SecretKey keyTemplate_;

    /**
     * Construct a {@link iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerationSpec}
     *
     * @param tokenManager The token manager.
     * @param keyTemplate  The template for the key generator.
     * @param useROSession Determines whether a read-only session should be used (during the operation).
     * @param useUserSession Determines whether a normal user session should be established.
     */
    public PKCS11KeyGenerationSpec(TokenManager tokenManager, SecretKey keyTemplate,
                                   boolean useROSession, boolean useUserSession) {
        // The session flags are kept by PKCS11Spec and are read when the generator opens its
        // session. The first flag selects a read-only session and the second a normal user login.
        super(tokenManager, useROSession, useUserSession);
        // The template's attributes decide what the token creates, for example whether the key is
        // a token object or a session object.
        this.keyTemplate_ = keyTemplate;
    }

    /**
     * Get the template needed for the secret key generation.
     *
     * @return The key template for the key generator.
     */
    public SecretKey getKeyTemplate() {
        return keyTemplate_;
    }
}
