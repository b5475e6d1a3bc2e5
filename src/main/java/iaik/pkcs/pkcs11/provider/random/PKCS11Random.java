/*
 * Wraps a PKCS11RandomSpi in a SecureRandom, so callers draw bytes from the token's generator, or
 * from a software fallback when the token lacks one.
 */
package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public class PKCS11Random extends SecureRandom {

	public PKCS11Random() throws IAIKPkcs11Exception {
		// The engine and the reported provider both come from provider instance 1.
		super(new PKCS11RandomSpi(), IAIKPkcs11.getProviderInstance(1));
	}

	public PKCS11Random(IAIKPkcs11 provider) throws IAIKPkcs11Exception {
		super(new PKCS11RandomSpi(provider.getTokenManager()), provider);
	}

	public PKCS11Random(SecureRandomSpi spi, IAIKPkcs11 provider)
			throws IAIKPkcs11Exception {
		super(new PKCS11RandomSpi(provider.getTokenManager()), provider);
	}

}
