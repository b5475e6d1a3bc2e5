package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Implements a {@link PKCS11RandomSpi secure random engine class} that uses a
 * software random number generator (RNG) to generate random bits. The software
 * RNG is seeded using the PKCS#11 token's RNG implementation, i.e. the
 * PKCS#11's C_GenerateRandom() function. This secure random engine can also be
 * seeded by an external source using the setSeed method.
 */
public class PKCS11SeededRandomSpi extends PKCS11RandomSpi {

	/**
	 * Configuration for the debug output of this PKCS#11 provider engine class.
	 */
	private final static boolean DEBUG = false;

	/**
	 * Initial number of bytes to seed the software RNG {@value}.
	 */
	protected final static int INITIAL_SEED_BYTES = 128;

	/**
	 * Flag that stores whether this PKCS#11 seeded random engine has received
	 * the first seed bytes, i.e. ultimately this engine has been seeded from the
	 * PKCS#11 token containing the actual PKCS#11 RNG.
	 */
	protected boolean isSeeded_;

	/**
	 * Instantiates a new seeded random engine class for a PKCS#11 provider. The
	 * parent class' {@link PKCS11RandomSpi#initialize() initialize} method is
	 * invoked.
	 * 
	 * @throws IAIKPkcs11Exception
	 *             If there is no IAIKPkcs11 instance available or the
	 *             initialization fails.
	 */
	public PKCS11SeededRandomSpi() throws IAIKPkcs11Exception {
		super();
	}

	/**
	 * Instantiates a new seeded random engine class for a PKCS#11 provider.
	 * The parent class' {@link PKCS11RandomSpi#initialize() initialize} method
	 * is invoked.
	 * 
	 * @param tokenManager
	 *            The token manager to use for getting an instance of the
	 *            {@link Token}, etc.
	 * @throws IAIKPkcs11Exception
	 *             If the initialization fails.
	 */
	public PKCS11SeededRandomSpi(TokenManager tokenManager)
			throws IAIKPkcs11Exception {
		super(tokenManager);
	}

	/**
	 * The engine method to fill an array with random bytes. If this PKCS#11
	 * seeded random engine has not been seeded from the PKCS#11 token, this
	 * engine will be seeded using the {@link #initializeSeed() seed
	 * initialization method} and is delegated to the actual PKCS#11 token if
	 * necessary. Subsequently, this method delegates the array to the
	 * {@link #softwareDelegate_}'s nextBytes method.
	 * 
	 * @param randomBytes
	 *            Array to be filled with random bytes.
	 */
	protected void engineNextBytes(byte[] randomBytes)
			throws IAIKPkcs11Exception {

		if (randomBytes == null) {
			throw new NullPointerException(
					"Argument \"arrayToFill\" must not be null.");
		}

		// The first call seeds the software generator from the token before any bytes are
		// produced; later calls go straight to the delegate.
		if (!isSeeded_) {
			// C_GenerateRandom/etc. has not been called yet: Seed this software
			// SecureRandom now.
			initializeSeed();
		}

		// Output always comes from the software generator, even when the token has an RNG; the
		// token only supplies its seed.
		softwareDelegate_.nextBytes(randomBytes);
	}

	/**
	 * Add the given seed bytes to the seed of the {@link #softwareDelegate_}.
	 * In case this secure random engine has not yet been seeded, it will be
	 * seeded through the {@link #initializeSeed() seed initialization method}
	 * first.
	 * 
	 * @param seedBytes
	 *            The bytes to add to the existing secure random seed.
	 * @exception NullPointerException
	 *                If seedBytes is <code>null</code>;
	 */
	protected void engineSetSeed(byte[] seedBytes) throws IAIKPkcs11Exception {
		if (seedBytes == null) {
			throw new NullPointerException(
					"Argument \"seedBytes\" must not be null.");
		}

		// Caller seed is applied after the token seed, so it adds to token entropy rather than
		// being the only seed.
		if (!isSeeded_) {
			initializeSeed();
		}

		softwareDelegate_.setSeed(seedBytes);
	}

	/**
	 * Defines the number of bytes the PKCS#11 secure random engine tries to
	 * receive on its {@link #initializeSeed() seed initialization}. Override if
	 * necessary for subclasses of this class.
	 * 
	 * @return The number of bytes to randomize from the token.
	 */
	protected int getInitialSeedByteNumber() {
		return INITIAL_SEED_BYTES;
	}

	/**
	 * This method is internally invoked whenever this PKCS#11 engine class
	 * needs to be seeded. It calls the {@link #initializeSoftwareDelegate()}
	 * method if an appropriate software delegate is needed and retrieves a
	 * defined number of random bytes, defined by
	 * {@link #getInitialSeedByteNumber()}, from the PKCS#11 token, or from the
	 * software delegate if software delegation is used.
	 */
	protected void initializeSeed() {
		// Default 128 bytes; subclasses change the amount by overriding
		// getInitialSeedByteNumber().
		int numberOfInitialSeedBytes = getInitialSeedByteNumber();

		// Initialize the seed for the secure random engine.

		// Get the software secure random
		if (softwareDelegate_ == null) {
			// Needed when the token has an RNG, because initialize() then skips creating the
			// software delegate.
			try {
				initializeSoftwareDelegate();
			} catch (java.security.GeneralSecurityException ex) {
				throw new IAIKPkcs11Exception(
						"Could not initialize software delegate secure random: "
								+ ex);
			}
		}

		byte[] seedBytes;

		// Without a token RNG the delegate seeds itself from its own generateSeed output.
		if (useSoftwareDelegation_) {
			// Software delegation.
			seedBytes = softwareDelegate_
					.generateSeed(numberOfInitialSeedBytes);
		} else {
			// PKCS#11 RNG.

			// PKCS#11 initialization.
			if (!pkcs11OperationInitialized_) {
				initializePkcs11Operation();
			}

			try {
				// Use the PKCS#11 RNG.
				seedBytes = session_.generateRandom(numberOfInitialSeedBytes);
			} catch (TokenException ex) {
				if (ex instanceof PKCS11Exception) {
					if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
						try {
							tokenManager_.makeAuthorizedSession(session_, null);
							// retry after (re) login
							seedBytes = session_
									.generateRandom(numberOfInitialSeedBytes);
						} catch (TokenException e) {
							// No usable result can be generated.
							throw new IAIKPkcs11Exception(ex.toString());
						}
					} else {
						// No usable result can be generated.
						throw new IAIKPkcs11Exception(ex.toString());
					}
				} else {
					// No usable result can be generated.
					throw new IAIKPkcs11Exception(ex.toString());
				}
			} finally {
				// PKCS#11 de-initialization.
				finalizePkcs11Operation();
			}
		}

		softwareDelegate_.setSeed(seedBytes);
		// Set only after setSeed succeeds, so a failed token call leaves the engine unseeded and
		// the next call retries.
		isSeeded_ = true;
	}

}
