package iaik.pkcs.pkcs11.provider.keyfactories;

import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.Provider;

/**
 * A KeyFactory built directly around one of the provider's key factory engines, without a
 * provider lookup; the token keys use it to encode themselves.
 */
public class KeyFactoryAdapter extends KeyFactory {

    public KeyFactoryAdapter(KeyFactorySpi keyFactorySpi, Provider provider, String algorithm) {
        super(keyFactorySpi, provider, algorithm);
    }
}
