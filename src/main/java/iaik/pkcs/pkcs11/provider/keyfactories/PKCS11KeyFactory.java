package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * This class implements the <tt>java.security.KeyFactory</tt> engine for the
 * provider.
 * 
 */
public abstract class PKCS11KeyFactory extends KeyFactorySpi implements
		PKCS11EngineClass {

	private static final boolean DEBUG = false;

	public static final int PKCS8_VERSION = 0;

	protected TokenManager tokenManager_;

	protected Session session_;

	protected boolean pkcs11OperationInitialized_;

	protected PKCS11KeySpec pkcs11KeySpec_;

	protected KeyFactory softwareDelegate_;

	protected Key createKey(iaik.pkcs.pkcs11.objects.Object keyCreationTemplate) throws InvalidKeySpecException {
		// Opens or reuses a session based on pkcs11KeySpec_, so the subclass must set that field
		// before calling this.
		initializePkcs11Operation();

		iaik.pkcs.pkcs11.objects.Key pkcs11Key = null;
		try {
			pkcs11Key = (iaik.pkcs.pkcs11.objects.Key) session_
					.createObject(keyCreationTemplate);
		}
		catch (TokenException ex) {
			// The session is released on failure too, so no session stays open after a token
			// error.
			finalizePkcs11Operation();
			throw new InvalidKeySpecException(
					"Key could not be generated using the given key spec: "
							+ ex.toString());
		}
		IAIKPKCS11Key key = IAIKPKCS11Key.create(tokenManager_, pkcs11Key);
		// Session objects (CKA_TOKEN false) last only as long as their session, so the key keeps a
		// reference to it; token objects need none.
		if (!pkcs11Key.getToken().getBooleanValue()) {
			key.setSession(session_);
			session_ = null;
		}
		finalizePkcs11Operation();

		// notify all key stores of the provider that a mutable action occurred
		// which could have changed the content of some keystore
		tokenManager_.notifyKeyStores();

		return key;
	}

	/**
	 * Implements the KeyFactorySpi.engineGeneratePrivate method of the JCA
	 * architecture.
	 * 
	 * @param keySpec
	 *            The specifications of the key which is to be generated.
	 * @return The generated private key.
	 * @exception InvalidKeySpecException
	 *                If the specified key spec is unsupported.
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		// The global key handler may replace the spec; only a PKCS11KeySpec result goes to the
		// token, anything else goes to the software delegate.
		KeySpec translatedKeySpec = IAIKPkcs11.getGlobalKeyHandler()
				.handleKeyFactoryGeneratePrivate(getAlgorithmName(), keySpec);

		PrivateKey privateKey;
		if (translatedKeySpec instanceof PKCS11KeySpec)
			privateKey = pkcs11GeneratePrivate(translatedKeySpec);
		else {
			// The delegate is created lazily on first use and then reused.
			if (softwareDelegate_ == null)
				initializeSoftwareDelegate();
			privateKey = softwareDelegate_.generatePrivate(translatedKeySpec);
		}
		return privateKey;
	}

	/**
	 * Implements the KeyFactorySpi.engineGeneratePublic method of the JCA
	 * architecture.
	 * 
	 * @param keySpec
	 *            The specifications of the key which is to be generated.
	 * @return The generated public key.
	 * @exception InvalidKeySpecException
	 *                If the specified key spec is unsupported.
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		KeySpec translatedKeySpec = IAIKPkcs11.getGlobalKeyHandler()
				.handleKeyFactoryGeneratePublic(getAlgorithmName(), keySpec);

		PublicKey publicKey;
		if (translatedKeySpec instanceof PKCS11KeySpec)
			publicKey = pkcs11GeneratePublic(translatedKeySpec);
		else {
			if (softwareDelegate_ == null)
				initializeSoftwareDelegate();
			publicKey = softwareDelegate_.generatePublic(translatedKeySpec);
		}
		return publicKey;
	}

	/**
	 * Implements the KeyFactorySpi.engineGetKeySpec method of the JCA architecture.
	 * 
	 * @param key The key for which the key specification is requested.
	 * @param keySpecClass The class of the key specification which is requested.
	 * 
	 * @return The corresponding KeySpec object.
	 * @exception InvalidKeySpecException If the key can not be transformed to the requested key spec class.
	 */
	protected KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		KeySpec result;
		// Only provider keys are exported from the token; other keys go to the software delegate.
		if (key instanceof IAIKPKCS11Key)
			result = pkcs11GetKeySpec(key, keySpecClass);
		else {
			if (softwareDelegate_ == null)
				initializeSoftwareDelegate();
			result = softwareDelegate_.getKeySpec(key, keySpecClass);
		}
		return result;
	}

	/**
	 * Translates a key object, whose provider may be unknown or potentially
	 * unreliable, into a corresponding key object of this key factory.
	 * 
	 * @param key
	 *            the key whose provider is unreliable.
	 * 
	 * @return the translated key.
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		Key translatedKey = IAIKPkcs11.getGlobalKeyHandler()
				.handleKeyFactoryTranslateKey(getAlgorithmName(), key);
		if (translatedKey instanceof IAIKPKCS11Key)
			translatedKey = pkcs11TranslateKey(translatedKey);
		else {
			if (softwareDelegate_ == null)
				initializeSoftwareDelegate();
			translatedKey = softwareDelegate_.translateKey(translatedKey);
		}

		return translatedKey;
	}

	/**
	 * This method is called, when the key factory is not needed anymore. The
	 * opened session and so on will be cleared.
	 */
	protected void finalize() throws Throwable {
		// Releases a session left open if an operation did not reach finalizePkcs11Operation.
		if (session_ != null)
			tokenManager_.disposeSession(session_);
		super.finalize();
	}

	/**
	 * Indicates that a PKCS#11 operation has finished.
	 */
	protected void finalizePkcs11Operation() {
		pkcs11OperationInitialized_ = false;
		// session_ is cleared after disposal so finalize does not dispose it a second time.
		tokenManager_.disposeSession(session_);
		session_ = null;
	}

	/**
	 * Returns the algorithm name of the implementation.
	 * 
	 * @return The algorithm name of the implementation.
	 */
	protected abstract String getAlgorithmName();

	/**
	 * Returns the algorithm from which the software delegate should be
	 * derived.
	 * 
	 * @return The algorithm from which the software delegate should be
	 *         derived.
	 */
	protected abstract String getSoftwareDelegateAlgorithm();

	/**
	 * Indicates that a PKCS#11 operation begins.
	 */
	protected void initializePkcs11Operation() {
		initializeSession();
		pkcs11OperationInitialized_ = true;
	}

	/**
	 * Initializes the session field.
	 */
	protected void initializeSession() {
		if (pkcs11KeySpec_ != null) {
			TokenManager previousTokenManager = tokenManager_;
			tokenManager_ = pkcs11KeySpec_.getTokenManager();
			try {
				// The existing session is reused only if it is on the same token and has the
				// requested read-only and user-login state.
				if (!isSessionAppropriate(session_, pkcs11KeySpec_)) {
					if (session_ != null) {
						previousTokenManager.disposeSession(session_);
						session_ = null;
					}
					// A session of the wrong kind has been released above, so a new one is opened.
					if (session_ == null) {
						session_ = pkcs11KeySpec_.isUseROSession() ? tokenManager_
								.getSession(false, true)
								: tokenManager_.getSession(true);
					}
					// makeAuthorizedSession is called whenever a user session is wanted and the
					// session was not already appropriate.
					if (pkcs11KeySpec_.isUseUserSession())
						tokenManager_.makeAuthorizedSession(session_, null);
				}
			}
			catch (TokenException ex) {
				throw new IAIKPkcs11Exception(ex.toString());
			}
		}
		else {
			throw new IAIKPkcs11Exception(
					"Key factory is not initialized properly. "
							+ "The key spec is not set appropriately.");
		}
	}

	/**
	 * Initializes the software delegate and sets it in the softwareDelegate_
	 * field.
	 */
	protected void initializeSoftwareDelegate() {
		DelegateProvider delegateProvider;
		// Before any PKCS#11 operation tokenManager_ is null, so the global delegate provider is
		// used.
		if (this.tokenManager_ != null)
			delegateProvider = tokenManager_.getProvider()
					.getDelegateProvider();
		else
			delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();

		String algName = getSoftwareDelegateAlgorithm();
		softwareDelegate_ = delegateProvider.getKeyFactory(algName);
		if (softwareDelegate_ == null)
			throw new IAIKPkcs11Exception(
					"Could not get delegate key factory engine for " + algName);
	}

	/**
	 * Returns if the given session is appropriate for the given key spec.
	 * 
	 * @param session
	 *            The session to test
	 * @param keySpec
	 *            The key spec to test.
	 * @return <tt>true</tt>, if the given session is appropriate for the
	 *         given key spec.
	 */
	protected boolean isSessionAppropriate(Session session, PKCS11KeySpec keySpec)
			throws TokenException {
		if (session == null || keySpec == null)
			return false;

		SessionInfo info = session.getSessionInfo();
		Token token = session.getToken();
		State state = info.getState();

		boolean isUserSession = state.equals(State.RO_USER_FUNCTIONS)
				|| state.equals(State.RW_USER_FUNCTIONS);

		// RW sessions are appropriate only if the spec does not ask for read-only, and the other
		// way round; the user-login state must match the spec exactly.
		return (token.equals(tokenManager_.getToken()))
				&& (info.isRwSession() != keySpec.isUseROSession())
				&& (isUserSession == keySpec.isUseUserSession());
	}

	/**
	 * Returns always <tt>true</tt>.
	 * 
	 * @return <tt>true</tt>.
	 * 
	 * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#isSupportedBy(iaik.pkcs.pkcs11.provider.TokenManager)
	 */
	public boolean isSupportedBy(TokenManager tokenManager) {
		return true;
	}

	protected abstract PrivateKey pkcs11GeneratePrivate(KeySpec translatedKeySpec)
			throws InvalidKeySpecException;

	protected abstract PublicKey pkcs11GeneratePublic(KeySpec translatedKeySpec)
			throws InvalidKeySpecException;

	protected abstract KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass)
			throws InvalidKeySpecException;

	/**
	 * This method is called by <tt>engineTranslateKey</tt> to allow the PKCS11
	 * key factories to implement an own key translation. The base class
	 * implementation simply returns the given key.
	 * 
	 * @param key
	 *            The key to translate.
	 * @return The translated key.
	 */
	protected Key pkcs11TranslateKey(Key key) throws InvalidKeyException {
		return key;
	}
}
