package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * This class is just a wrapper for the given secret key which is to be used as a base for the key generation.
 */
public class PKCS11KeyDerivationSpec extends PKCS11KeyGenerationSpec {
    /**
     * The base key for the key generation.
     */
    protected SecretKey baseKey_;

    public PKCS11KeyDerivationSpec(TokenManager tokenManager, SecretKey baseKey, SecretKey keyTemplate,
                                   boolean useROSession, boolean useUserSession) {
        super(tokenManager, keyTemplate, useROSession, useUserSession);
        // The base key is kept as given. A null base key is not checked here and only fails when
        // the token is asked to derive.
        this.baseKey_ = baseKey;
    }

    public SecretKey getBaseKey() {
        return baseKey_;
    }
}
