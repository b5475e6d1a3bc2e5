package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.TokenException;

import java.security.KeyStore;

/**
 * The key store of one token: certificates on the token are certificate entries, private keys
 * (with the certificate of the same CKA_ID, if any) and secret keys are key entries. The stream
 * given to load is not read; the password given to load is the user PIN, with which the user is
 * logged in (again) so that private objects become visible. Without a password only public
 * objects are listed.
 */
public class TokenKeyStore extends KeyStore {

    public static final String KEY_STORE_TYPE = "PKCS11KeyStore";

    protected TokenKeyStoreSpi spi_;

    public TokenKeyStore(TokenManager tokenManager) {
        this(new TokenKeyStoreSpi(tokenManager), tokenManager);
    }

    private TokenKeyStore(TokenKeyStoreSpi spi, TokenManager tokenManager) {
        super(spi, tokenManager.getProvider(), KEY_STORE_TYPE);
        spi_ = spi;
    }

    public TokenManager getTokenManager() {
        return spi_.getTokenManager();
    }

    /** Logs the user out of the token; the key store then lists only public objects. */
    public void logout() throws TokenException {
        spi_.logout();
    }
}
