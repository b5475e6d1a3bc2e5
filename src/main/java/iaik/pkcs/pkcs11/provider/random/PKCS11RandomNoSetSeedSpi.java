package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A secure random engine for PKCS#11 provider that never uses the PKCS#11
 * C_SeedRandom function.
 */
public class PKCS11RandomNoSetSeedSpi extends PKCS11RandomSpi {

	public PKCS11RandomNoSetSeedSpi() throws IAIKPkcs11Exception {
		super();
	}

	public PKCS11RandomNoSetSeedSpi(TokenManager tokenManager)
			throws IAIKPkcs11Exception {
		super(tokenManager);
	}

	/**
	 * Does simply delegate the seeding to the software delegate secure random
	 * engine. The PKCS#11 session is not opened, and C_SeedRandom is not
	 * invoked.
	 */
	protected void engineSetSeed(byte[] seedBytes) throws IAIKPkcs11Exception {
		if (seedBytes == null) {
			throw new NullPointerException(
					"Argument \"seedBytes\" must not be null.");
		}

		// Without software delegation the seed is silently dropped, so the token RNG never
		// receives caller seed material.
		if (useSoftwareDelegation_) {
			// Software delegation.
			softwareDelegate_.setSeed(seedBytes);
		}
	}

}
