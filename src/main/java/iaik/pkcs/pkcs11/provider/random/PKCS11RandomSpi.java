package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * The implementation of a secure random engine for PKCS#11 providers based on
 * the PKCS#11 method C_GenerateRandom.
 */
public class PKCS11RandomSpi extends SecureRandomSpi implements
		PKCS11EngineClass {

	/**
	 * Configuration for the debug output of this PKCS#11 provider engine class.
	 */
	private final static boolean DEBUG = false;

	/**
	 * The name of the default software algorithm to be used for the default
	 * software delegate algorithm {@value}.
	 */
	protected final static String SOFTWARE_SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

	/**
	 * The TokenManager to be used by this PKCS#11 secure random engine.
	 */
	protected TokenManager tokenManager_;

	/**
	 * The PKCS#11 session currently used by this secure random engine.
	 */
	protected Session session_;

	/**
	 * Flag indicating whether the current PKCS#11 secure random operation has
	 * been initialized.
	 */
	protected boolean pkcs11OperationInitialized_;

	/**
	 * Flag indicating whether software delegation will be used. If the PKCS#11
	 * token does not have an RNG, the software provided secure random will be
	 * used instead.
	 */
	protected boolean useSoftwareDelegation_;

	/**
	 * The secure random engine that will be used if the PKCS#11 token does not
	 * have the capability of random number generation.
	 */
	protected SecureRandom softwareDelegate_;

	/**
	 * Create a new PKCS#11 secure random engine based on an instance of the
	 * IAIKPkcs11 PKCS#11 provider.
	 * 
	 * @throws IAIKPkcs11Exception
	 *             If there is no IAIKPkcs11 instance available.
	 */
	public PKCS11RandomSpi() throws IAIKPkcs11Exception {
		super();

		// Provider instances are numbered from 1, so a count above zero guarantees instance 1
		// exists.
		if (IAIKPkcs11.getProviderInstanceCount() > 0) {
			IAIKPkcs11 tempPkcs11 = IAIKPkcs11.getProviderInstance(1);
			tokenManager_ = tempPkcs11.getTokenManager();

			// Must run after tokenManager_ is set, because initialize() reads the token through
			// it.
			initialize();
		} else {
			// The provider has to be initialized.
			throw new IAIKPkcs11Exception("No instance of IAIKPkcs11 available.");
		}
	}

	public PKCS11RandomSpi(TokenManager tokenManager)
			throws IAIKPkcs11Exception {
		super();

		if (tokenManager == null) {
			throw new NullPointerException(
					"Argument \"tokenManager\" must not be null.");
		}
		tokenManager_ = tokenManager;

		// Decides once, at construction, whether the token RNG or the software delegate serves all
		// later calls.
		initialize();
	}

	/**
	 * The engine method to generate an array of random bytes.
	 */
	protected byte[] engineGenerateSeed(int numBytes) {
		// Zero is allowed and reaches the token or delegate with a zero-length request.
		if (numBytes < 0) {
			throw new IllegalArgumentException(
					"Argument \"numBytes\" must be greater than or equal to zero.");
		}

		byte[] result;

		if (useSoftwareDelegation_) {
			// Software delegation.
			result = softwareDelegate_.generateSeed(numBytes);
		} else {
			// PKCS#11 RNG.

			// PKCS#11 initialization.
			if (!pkcs11OperationInitialized_) {
				// Opens a session per call; the finally block below disposes it, so each call
				// starts uninitialized again.
				initializePkcs11Operation();
			}

			try {
				// Use the PKCS#11 RNG.
				result = session_.generateRandom(numBytes);
			} catch (TokenException ex) {
				// Only CKR_USER_NOT_LOGGED_IN gets one login and one retry; any other failure, or
				// a failed retry, is rethrown with the original exception's text.
				if (ex instanceof PKCS11Exception) {
					if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
						try {
							tokenManager_.makeAuthorizedSession(session_, null);
							// retry after (re) login
							result = session_.generateRandom(numBytes);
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

		return result;
	}

	/**
	 * The engine method to fill an array with random bytes.
	 */
	protected void engineNextBytes(byte[] arrayToFill)
			throws IAIKPkcs11Exception {
		if (arrayToFill == null) {
			throw new NullPointerException(
					"Argument \"arrayToFill\" must not be null.");
		}

		if (useSoftwareDelegation_) {
			// Software delegation.
			softwareDelegate_.nextBytes(arrayToFill);
		} else {
			// PKCS#11 RNG.

			// PKCS#11 initialization.
			if (!pkcs11OperationInitialized_) {
				initializePkcs11Operation();
			}

			int length = arrayToFill.length;
			// An empty array takes no token call, but the session opened above is not disposed on
			// this path.
			if (length > 0) {

				byte[] result;

				try {
					// Use the PKCS#11 RNG.
					result = session_.generateRandom(arrayToFill.length);
				} catch (TokenException ex) {
					if (ex instanceof PKCS11Exception) {
						if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
							try {
								tokenManager_.makeAuthorizedSession(session_,
										null);
								// retry after (re) login
								result = session_
										.generateRandom(arrayToFill.length);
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

				// Write the results into arrayToFill.
				System.arraycopy(result, 0, arrayToFill, 0, length);
			}
		}
	}

	/**
	 * Add the given seed bytes to the seed of this secure random instance.
	 * 
	 * @param seedBytes
	 *            The bytes to add to the existing secure random seed.
	 * @exception NullPointerException
	 *                If seedBytes is null;
	 * @throws IAIKPkcs11Exception
	 *             If the seed cannot be passed to the PKCS#11 token.
	 */
	protected void engineSetSeed(byte[] seedBytes) throws IAIKPkcs11Exception {
		if (seedBytes == null) {
			throw new NullPointerException(
					"Argument \"seedBytes\" must not be null.");
		}

		if (useSoftwareDelegation_) {
			// Software delegation.
			softwareDelegate_.setSeed(seedBytes);
		} else {
			// PKCS#11 RNG.

			// PKCS#11 initialization.
			if (!pkcs11OperationInitialized_) {
				// Seeding goes to the token through C_SeedRandom; the software delegate is not
				// touched on this path.
				initializePkcs11Operation();
			}

			try {
				// Progress with the PKCS#11 RNG.
				session_.seedRandom(seedBytes);
			} catch (TokenException ex) {
				if (ex instanceof PKCS11Exception) {
					if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
						try {
							tokenManager_.makeAuthorizedSession(session_, null);
							// retry after (re) login
							session_.seedRandom(seedBytes);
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
	}

	/**
	 * Finalization of the secure random engine. The session will be closed if
	 * necessary. Subclasses of this PKCS11RandomSpi, overriding this method,
	 * must always invoke super.finalize() at their own procedure.
	 * 
	 * @throws Throwable
	 *             Any exception or error if something goes wrong.
	 */
	protected void finalize() throws Throwable {
		// Cleanup: Close session.
		if (session_ != null) {
			// Returns a session still held if the engine is collected mid-operation; subclasses
			// must call super.finalize().
			tokenManager_.disposeSession(session_);
		}
		super.finalize();
	}

	/**
	 * De-Initialize the PKCS#11 operation.
	 */
	protected void finalizePkcs11Operation() {
		// Clear the flag indicating whether an operation is initialized.
		pkcs11OperationInitialized_ = false;

		// Also called after the retry path, so the session is disposed and cleared whether or not
		// the operation succeeded.
		tokenManager_.disposeSession(session_);
		session_ = null;
	}

	/**
	 * The name of the default software algorithm to be used for software-based
	 * secure random generation if the PKCS#11 token does not have the RNG
	 * capability.
	 * 
	 * @return The name of the algorithm to be used as delegated secure random
	 *         algorithm, here "SHA1PRNG".
	 */
	protected String getSoftwareDelegateAlgorithm() {
		return SOFTWARE_SECURE_RANDOM_ALGORITHM;
	}

	/**
	 * Initialize this SecureRandomSpi, identifying whether a {@link
	 * #softwareDelegate_} is necessary or not. Invokes
	 * {@link #initializeSoftwareDelegate()} when necessary.
	 */
	protected void initialize() {
		try {
			boolean useSoftware = false;
			// A missing token is treated like a token without an RNG and selects software
			// delegation.
			Token tempToken = tokenManager_.getToken();
			boolean hasRNG = (tempToken != null) ? tempToken.getTokenInfo()
					.isRNG() : false;

			if (!hasRNG) {

				useSoftware = true;
			}

			if (useSoftware) {
				useSoftwareDelegation_ = true;

				// Initialize and get the delegate provider.
				initializeSoftwareDelegate();
			} else {
				useSoftwareDelegation_ = false;
			}
		} catch (TokenException ex) {
			// Token and delegate failures are rethrown unchecked as IAIKPkcs11Exception, so
			// constructors fail with that type.
			throw new IAIKPkcs11Exception("Could not get token info: " + ex);
		} catch (java.security.GeneralSecurityException ex) {
			throw new IAIKPkcs11Exception(
					"Could not instantiate delegate secure random: " + ex);
		}
	}

	/**
	 * Initialize the PKCS#11 operation again: Get a session.
	 */
	protected void initializePkcs11Operation() {
		try {
			// RNG availability detection.
			if (!tokenManager_.getToken().getTokenInfo().isRNG()) {
				throw new IAIKPkcs11Exception(
						"The PKCS#11 token does not have a random number generator.");
			}
		} catch (TokenException ex) {
			// No usable result can be generated.
			throw new IAIKPkcs11Exception(ex.toString());
		}

		initializeSession();

		pkcs11OperationInitialized_ = true;
	}

	/**
	 * Initialize the session, i.e. get a {@link Session session} from
	 * {@link #tokenManager_}.
	 * 
	 * @throws IAIKPkcs11Exception
	 *             If the {@link Session session} cannot be retrieved from
	 *             {@link #tokenManager_}.
	 */
	protected void initializeSession() {
		try {
			// Reuses an existing session; only a null session_ causes a new one to be requested,
			// with the argument false.
			if (session_ == null) {
				session_ = tokenManager_.getSession(false);
			}
		} catch (TokenException ex) {
			// No usable result can be generated.
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Initialize the delegated (software) secure random engine from a delegate
	 * provider.
	 * 
	 * @throws GeneralSecurityException
	 *             if an appropriate secure random engine cannot be retrieved.
	 */
	protected void initializeSoftwareDelegate()
			throws java.security.GeneralSecurityException {
		// Falls back to the global delegate provider only when no token manager is set.
		final DelegateProvider provider = (tokenManager_ != null) ? tokenManager_
				.getProvider().getDelegateProvider()
				: IAIKPkcs11.getGlobalDelegateProvider();
		final String algorithm = getSoftwareDelegateAlgorithm();
		softwareDelegate_ = provider.getSecureRandom(algorithm);

		// A null engine from the delegate provider becomes an exception here, so softwareDelegate_
		// is never used while null.
		if (softwareDelegate_ == null) {
			throw new IAIKPkcs11Exception(
					"Could not get delegate secure random engine for "
							+ algorithm);
		}
	}

	public boolean isSupportedBy(TokenManager tokenManager) {
		boolean hasRNG = false;

		try {
			// Checks the token of the given token manager.
			final Token token = tokenManager.getToken();
			hasRNG = (token != null) ? token.getTokenInfo().isRNG() : false;
		} catch (TokenException exc) {
			// Do nothing: Assume false as a return value.
		}

		// Any token error counts as unsupported rather than propagating.
		return hasRNG;
	}

}
