/*
 * Runs a JCE key agreement on a PKCS#11 token, or hands it to a software engine for keys this
 * provider does not hold. engineInit and engineDoPhase first pass the key through the global key
 * handler. A PKCS#11 key goes to pkcs11Init, which fixes the token manager and spec and opens a
 * session; any other key initializes a lazily created delegate and sets currentKeyIsSoftwareKey_,
 * and that flag routes every later call. On the token path one last phase stores the peer key, and
 * each generateSecret call derives a key on the token from the subclass mechanism and a template.
 * Subclasses supply the algorithm name, the key checks, the mechanism and the maximum secret
 * length.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BlowfishSecretKey;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.TwofishSecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Base class for the key agreements of the IAIK PKCS#11 provider.
 *
 * @see javax.crypto.KeyAgreement
 **/
public abstract class PKCS11KeyAgreement extends KeyAgreementSpi implements PKCS11EngineClass {

	private final static boolean DEBUG = false;

	protected TokenManager tokenManager_;
	/**
	 * Session held for the current token operation; it is returned to tokenManager_ by
	 * finalizePkcs11Operation, or handed over to a derived session key.
	 */
	protected Session session_;

	protected PKCS11KeyAgreementSpec keyAgreementSpec_;
	/**
	 * Set by each accepted phase key, so that a subclass's getMechanism builds its parameters
	 * again from the new peer key.
	 */
	protected boolean keyAgreementSpecChanged_;

	/**
	 * True once a token init has passed; the token-path doPhase and generateSecret calls refuse to
	 * run before that.
	 */
	protected boolean initialized_;
	protected boolean pkcs11OperationInitialized_;

	protected IAIKPKCS11Key initKey_;
	/**
	 * Token object of the init key, used as the base key of every derivation.
	 */
	protected iaik.pkcs.pkcs11.objects.Key initKeyObject_;
	protected IAIKPKCS11Key phaseKey_;

	/**
	 * Chosen by the last successful engineInit; a failing init leaves the previous value, and
	 * every engine method branches on it.
	 */
	protected boolean currentKeyIsSoftwareKey_;
	protected KeyAgreement softwareDelegate_;


	/**
	 * Lazily filled caches for isSupportedBy; the two arrays stay parallel, one feature row per
	 * mechanism.
	 */
	protected Mechanism[] usedMechanisms_;
	protected MechanismInfo[][] usedMechanismInfos_;

	public PKCS11KeyAgreement ()
	{
	}


	// ==============================================
	// javax.crypto.KeyAgreementSpi methods
	// ==============================================

	protected java.security.Key engineDoPhase (java.security.Key key, boolean lastPhase)
		throws InvalidKeyException, IllegalStateException
	{
		// The global key handler may replace the caller's key, e.g. with a token key, before the
		// routing decision.
		java.security.Key currentKey = key;

		currentKey = IAIKPkcs11.getGlobalKeyHandler ().handleKeyAgreementPhaseKey (
				getAlgorithmName (),
				currentKey);

		java.security.Key delegateResult = null;
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation ()) {
				// The delegate result is passed back as it is; the token path always returns null.
				delegateResult = softwareDelegate_.doPhase (currentKey, lastPhase);
			} else {
				throw new InvalidKeyException ("The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			/* Key is not a software key. Proceed with PKCS#11 operation
			 */
			delegateResult = pkcs11DoPhase (currentKey, lastPhase);
		}

		return delegateResult;
	}

	protected byte [] engineGenerateSecret ()
		throws IllegalStateException
	{
		byte [] result = null;
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation ()) {
				result = softwareDelegate_.generateSecret ();
			} else {
				throw new IAIKPkcs11Exception ("The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			// Takes the token path: a non-sensitive derived key whose value is read and returned.
			result = pkcs11GenerateSecret ();
		}
		return result;
	}

	protected SecretKey engineGenerateSecret (String algorithm)
		throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
	{
		SecretKey result = null;
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation ()) {
				result = softwareDelegate_.generateSecret (algorithm);
			} else {
				throw new InvalidKeyException ("The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			result = pkcs11GenerateSecret (algorithm);
		}
		return result;
	}

	protected int engineGenerateSecret (byte [] sharedSecret, int offset)
		throws IllegalStateException, ShortBufferException
	{
		// Stays -1 when the token path yields no readable value.
		int secretLength = -1;
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation ()) {
				secretLength = softwareDelegate_.generateSecret (sharedSecret, offset);
			} else {
				throw new IAIKPkcs11Exception ("The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			secretLength = pkcs11GenerateSecret (sharedSecret, offset);
		}

		return secretLength;
	}

	protected void engineInit (java.security.Key key, SecureRandom secureRandom)
		throws InvalidKeyException
	{
		java.security.Key currentKey = key;
		
		// The key is mapped before the type test, so a handler that returns an IAIKPKCS11Key sends
		// even a foreign key to the token path.
		currentKey = IAIKPkcs11.getGlobalKeyHandler ().handleKeyAgreementKey (
				getAlgorithmName (),
				currentKey,
				null);

		// The flag is set only after the chosen init returns, so a thrown exception keeps the
		// previous routing.
		if (currentKey instanceof IAIKPKCS11Key) {
			pkcs11Init (currentKey, secureRandom);
			currentKeyIsSoftwareKey_ = false;
		} else {
			if (IAIKPkcs11.isEnableSoftwareDelegation ()) {
				// The delegate is created once and reused by later inits of this instance.
				if (softwareDelegate_ == null) {
					initializeSoftwareDelegate ();
				}
				softwareDelegate_.init (currentKey, secureRandom);
				currentKeyIsSoftwareKey_ = true;
			} else {
				throw new InvalidKeyException ("The current key is not a key of this provider, but software delegation is disabled.");
			}
		}
	}

	protected void engineInit (java.security.Key key, AlgorithmParameterSpec spec, SecureRandom secureRandom)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		java.security.Key currentKey = key;
		
		// Same routing as the two-argument init, except that the spec goes to the handler and to
		// whichever engine is chosen.
		currentKey = IAIKPkcs11.getGlobalKeyHandler ().handleKeyAgreementKey (
				getAlgorithmName (),
				currentKey,
				spec);

		if (currentKey instanceof IAIKPKCS11Key) {
			pkcs11Init (currentKey, spec, secureRandom);
			currentKeyIsSoftwareKey_ = false;
		} else {
			if (IAIKPkcs11.isEnableSoftwareDelegation ()) {
				if (softwareDelegate_ == null) {
					initializeSoftwareDelegate ();
				}
				softwareDelegate_.init (currentKey, spec, secureRandom);
				currentKeyIsSoftwareKey_ = true;
			} else {
				throw new InvalidKeyException ("The current key is not a key of this provider, but software delegation is disabled.");
			}
		}
	}

	/**
	 * Returns the key's VALUE bytes, or null when the attribute is missing, absent or marked
	 * sensitive.
	 */
	protected byte [] extractValue (iaik.pkcs.pkcs11.objects.SecretKey secretKeyObject)
	{
		if (secretKeyObject == null) {
			throw new NullPointerException ("Argument \"secretKeyObject\" must not be null.");
		}

		ByteArrayAttribute valueAttribute = (ByteArrayAttribute) secretKeyObject.getAttributeTable ().get (
				Attribute.VALUE);

		byte [] value = null;
		if ((valueAttribute != null) && valueAttribute.isPresent () && ! valueAttribute.isSensitive ()) {
			value = valueAttribute.getByteArrayValue ();
		}

		return value;
	}

	/**
	 * Method finalize.
	 * 
	 * @throws Throwable
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize ()
		throws Throwable
	{
		// Returns a session that is still held when the engine is collected.
		if (session_ != null) {
			finalizePkcs11Operation ();
		}
		super.finalize ();
	}

	protected void finalizePkcs11Operation ()
	{
		// Clears the flag and the field so that the next derivation opens a new session;
		// tokenManager_ must already be set.
		pkcs11OperationInitialized_ = false;

		tokenManager_.disposeSession (session_);

		session_ = null;
	}

	protected abstract String getAlgorithmName ();

	/**
	 * Chooses the template class and VALUE_LEN in bytes for a derived key from a case-insensitive
	 * algorithm name. Null, empty or unknown names give a generic secret as long as the peer key's
	 * prime allows, via getMaxSecretLength on phaseKey_, which must be set. AES, RC4, RC2, RC5,
	 * BLOWFISH, TWOFISH and CAST128/CAST5 get 16, CAST3 and CAST get 8, and DES, DESede and IDEA
	 * set no length. For example "aes" yields an AESSecretKey with VALUE_LEN 16.
	 */
	iaik.pkcs.pkcs11.objects.SecretKey getDefaultSecretTemplate (String algorithm)	{
		iaik.pkcs.pkcs11.objects.SecretKey mechanismDefaultTemplate;

		if ((algorithm == null) || algorithm.equals ("")) {
			GenericSecretKey genericKey = new GenericSecretKey ();
			genericKey.getValueLen ().setLongValue (Long.valueOf (getMaxSecretLength (phaseKey_.getKeyObject ())));
			mechanismDefaultTemplate = genericKey;
		} else if (algorithm.equalsIgnoreCase ("AES")) {
			AESSecretKey aesKey = new AESSecretKey ();
			aesKey.getValueLen ().setLongValue (Long.valueOf (16));
			mechanismDefaultTemplate = aesKey;
		} else if (algorithm.equalsIgnoreCase ("DESede")) {
			mechanismDefaultTemplate = new DES3SecretKey ();
		} else if (algorithm.equalsIgnoreCase ("RC4")) {
			RC4SecretKey rc4Key = new RC4SecretKey ();
			rc4Key.getValueLen ().setLongValue (Long.valueOf (16));
			mechanismDefaultTemplate = rc4Key;
		} else if (algorithm.equalsIgnoreCase ("DES")) {
			mechanismDefaultTemplate = new DESSecretKey ();
		} else if (algorithm.equalsIgnoreCase ("IDEA")) {
			mechanismDefaultTemplate = new IDEASecretKey ();
		} else if (algorithm.equalsIgnoreCase ("RC2")) {
			RC2SecretKey rc2Key = new RC2SecretKey ();
			rc2Key.getValueLen ().setLongValue (Long.valueOf (16));
			mechanismDefaultTemplate = rc2Key;
		} else if (algorithm.equalsIgnoreCase ("RC5")) {
			RC5SecretKey rc5Key = new RC5SecretKey ();
			rc5Key.getValueLen ().setLongValue (Long.valueOf (16));
			mechanismDefaultTemplate = rc5Key;
		} else if (algorithm.equalsIgnoreCase ("BLOWFISH")) {
			BlowfishSecretKey blowfishKey = new BlowfishSecretKey ();
			blowfishKey.getValueLen ().setLongValue (Long.valueOf (16));
			mechanismDefaultTemplate = blowfishKey;
		} else if (algorithm.equalsIgnoreCase ("TWOFISH")) {
			TwofishSecretKey twofishKey = new TwofishSecretKey ();
			twofishKey.getValueLen ().setLongValue (Long.valueOf (16));
			mechanismDefaultTemplate = twofishKey;
		} else if (algorithm.equalsIgnoreCase ("CAST128") || algorithm.equalsIgnoreCase ("CAST5")) {
			CAST128SecretKey cast128Key = new CAST128SecretKey ();
			cast128Key.getValueLen ().setLongValue (Long.valueOf (16));
			mechanismDefaultTemplate = cast128Key;
		} else if (algorithm.equalsIgnoreCase ("CAST3")) {
			CAST3SecretKey cast3Key = new CAST3SecretKey ();
			cast3Key.getValueLen ().setLongValue (Long.valueOf (8));
			mechanismDefaultTemplate = cast3Key;
		} else if (algorithm.equalsIgnoreCase ("CAST")) {
			CASTSecretKey castKey = new CASTSecretKey ();
			castKey.getValueLen ().setLongValue (Long.valueOf (8));
			mechanismDefaultTemplate = castKey;
		} else {
			GenericSecretKey genericKey = new GenericSecretKey ();
			genericKey.getValueLen ().setLongValue (Long.valueOf (getMaxSecretLength (phaseKey_.getKeyObject ())));
			mechanismDefaultTemplate = genericKey;
		}
		return mechanismDefaultTemplate;
	}

	protected abstract int getMaxSecretLength (Key key);

	protected abstract void checkInitKeyObject (Key key) throws InvalidKeyException;

	protected abstract void checkPhaseKeyObject (Key key) throws InvalidKeyException;

	protected abstract Mechanism getMechanism ();

	/**
	 * One feature row with only the derive flag set, matching the single mechanism of
	 * getUsedMechanisms.
	 */
	protected MechanismInfo[][] getUsedMechanismFeatures ()
	{
		if (usedMechanismInfos_ == null) {
			MechanismInfo info = new MechanismInfo ();
			info.setDerive (true);
			usedMechanismInfos_ = new MechanismInfo[][] { {
				info
			}

			};
		}

		return usedMechanismInfos_;
	}

	/**
	 * Caches a copy of the subclass mechanism with its parameters removed, so that only the
	 * mechanism type counts in support checks and the shared mechanism is left unchanged.
	 */
	protected Mechanism[] getUsedMechanisms ()
	{
		if (usedMechanisms_ == null) {
			Mechanism mechanism = (Mechanism) getMechanism ().clone ();
			mechanism.setParameters (null);
			usedMechanisms_ = new Mechanism[] { mechanism };
		}
		return usedMechanisms_;
	}

	protected void initializePkcs11Operation ()
	{
		initializeSession ();

		pkcs11OperationInitialized_ = true;
	}

	/**
	 * Keeps an existing session and opens a new one only when none is held. Login is requested on
	 * every call while the spec asks for a user session. A TokenException is rethrown unchecked.
	 */
	protected void initializeSession ()
	{
		try {
			if (session_ == null) {
				// A read-only spec passes false to getSession, any other spec passes true.
				if (keyAgreementSpec_.isUseROSession ()) {
					session_ = tokenManager_.getSession (false);
				} else {
					session_ = tokenManager_.getSession (true);
				}
			}
			if (keyAgreementSpec_.isUseUserSession ()) {
				tokenManager_.makeAuthorizedSession (session_, null);
			}
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception (ex.toString ());
		}
	}

	/**
	 * Takes the delegate provider from the token manager's provider when one is set, and the
	 * global delegate provider otherwise, and fails when that provider has no engine for the
	 * algorithm name.
	 */
	protected void initializeSoftwareDelegate ()
	{
		DelegateProvider delegateProvider;
		if (tokenManager_ != null) {
			delegateProvider = tokenManager_.getProvider ().getDelegateProvider ();
		} else {
			delegateProvider = IAIKPkcs11.getGlobalDelegateProvider ();
		}

		String algorithm = getAlgorithmName ();

		softwareDelegate_ = delegateProvider.getKeyAgreement (algorithm);

		if (softwareDelegate_ == null) {
			throw new IAIKPkcs11Exception ("Could not get delegate key agreement engine for " + algorithm);
		}
	}

	/**
	 * Any TokenException during the check counts as unsupported.
	 */
	public boolean isSupportedBy (TokenManager tokenManager)
	{
		try {
			return tokenManager.isMechanismFeatureSupported (getUsedMechanisms (), getUsedMechanismFeatures ());
		} catch (TokenException ex) {
			return false;
		}
	}

	protected java.security.Key pkcs11DoPhase (java.security.Key key, boolean lastPhase)
		throws InvalidKeyException, IllegalStateException
	{
		// Only a single phase is accepted: it needs a prior token init, a PKCS#11 key and
		// lastPhase set to true. The key object must pass the subclass check before it takes
		// effect, but phaseKey_ is already assigned by then.
		if (! initialized_) {
			throw new IllegalStateException ("Key agreement not initialized!");
		}

		if (key == null) {
			throw new NullPointerException ("Argument \"key\" must not be null.");
		}

		if (! (key instanceof IAIKPKCS11Key)) {
			throw new InvalidKeyException ("Argument \"key\" must be of type IAIKPKCS11Key.");
		}

		if (! lastPhase) {
			throw new IllegalStateException ("Multiple phases are unsupported");
		}

		phaseKey_ = (IAIKPKCS11Key) key;

		checkPhaseKeyObject (phaseKey_.getKeyObject ());

		keyAgreementSpecChanged_ = true;

		return null;
	}

	/**
	 * Derives a token key from initKeyObject_ with the current mechanism, using the spec's
	 * template if there is one and otherwise a default template. The default is marked sensitive
	 * as requested, as a session object and as private. A missing session is opened first. On a
	 * TokenException the session is disposed before the error is rethrown, so a later call starts
	 * with a new one.
	 */
	Key pkcs11GenerateKeyObject (String algorithm, boolean sensitive)
	{
		Mechanism mechanism = getMechanism ();

		iaik.pkcs.pkcs11.objects.Key keyTemplate = null;

		if (keyAgreementSpec_ != null) {
			keyTemplate = keyAgreementSpec_.getKeyTemplate ();
		}

		if (keyTemplate == null) {
			// use default template
			iaik.pkcs.pkcs11.objects.SecretKey mechanismDefaultTemplate = getDefaultSecretTemplate (algorithm);

			mechanismDefaultTemplate.getSensitive ().setBooleanValue (Boolean.valueOf (sensitive));
			mechanismDefaultTemplate.getToken ().setBooleanValue (Boolean.FALSE);
			mechanismDefaultTemplate.getPrivate ().setBooleanValue (Boolean.TRUE);
			keyTemplate = mechanismDefaultTemplate;
		}

		if (session_ == null) {
			initializePkcs11Operation ();
		}

		try {
			return session_.deriveKey (mechanism, initKeyObject_, keyTemplate);
		} catch (TokenException ex) {
			finalizePkcs11Operation ();
			throw new IAIKPkcs11Exception (ex.toString ());
		}
	}

	protected byte [] pkcs11GenerateSecret ()
		throws IllegalStateException
	{
		if (! initialized_) {
			throw new IllegalStateException ("Key agreement not initialized!");
		}

		// The derivation is non-sensitive so that the token can expose VALUE; a spec template that
		// marks the key sensitive leaves value null.
		Key key = pkcs11GenerateKeyObject (null, false);

		ByteArrayAttribute valueAttribute = (ByteArrayAttribute) key.getAttributeTable ().get (
				Attribute.VALUE);

		byte [] value = null;
		if ((valueAttribute != null) && valueAttribute.isPresent () && ! valueAttribute.isSensitive ()) {
			value = valueAttribute.getByteArrayValue ();
		}

		// The derived session object is only needed for its value.
		if (! Boolean.TRUE.equals (key.getToken ().getBooleanValue ())) {
			try {
				session_.destroyObject (key);
			} catch (TokenException ex) {
				// The value has already been read; a failed removal does not void it.
			}
		}

		return value;
	}

	protected SecretKey pkcs11GenerateSecret (String algorithm)
		throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
	{
		if (! initialized_) {
			throw new IllegalStateException ("Key agreement not initialized!");
		}

		// The derivation is sensitive because the key stays on the token and is returned as an
		// object rather than as bytes.
		Storage secretKeyObject = pkcs11GenerateKeyObject (algorithm, true);

		if (! (secretKeyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey)) {
			finalizePkcs11Operation ();
			throw new IAIKPkcs11Exception ("Expected a secret key, key derivation returned key: " + secretKeyObject);
		}

		IAIKPKCS11SecretKey secretKey = IAIKPKCS11SecretKey.create (tokenManager_, (iaik.pkcs.pkcs11.objects.SecretKey) secretKeyObject);

		// A session object exists only as long as its session, so the session moves to the key and
		// this engine forgets it; the next derivation then opens a new one.
		if (! secretKeyObject.getToken ().getBooleanValue ()) {
			secretKey.setSession (session_);
			session_ = null;
			pkcs11OperationInitialized_ = false;
		}

		// Lets the key stores see the newly created key object.
		tokenManager_.notifyKeyStores ();

		return secretKey;
	}

	protected int pkcs11GenerateSecret (byte [] sharedSecret, int offset)
		throws IllegalStateException, ShortBufferException
	{
		// Goes back through engineGenerateSecret, which on the token path lands in
		// pkcs11GenerateSecret().
		byte [] secret = engineGenerateSecret ();

		int secretLength = -1;
		if (secret != null) {
			secretLength = secret.length;

			if (sharedSecret == null) {
				throw new NullPointerException ("Argument \"sharedSecret\" must not be null.");
			}

			// Example: a 256-byte secret with a 300-byte buffer and offset 50 leaves 250 bytes, so
			// the call throws ShortBufferException and copies nothing.
			if (secretLength > sharedSecret.length - offset) {
				throw new ShortBufferException ("Buffer too small. Bytes available: " + (sharedSecret.length - offset)
						+ ", bytes needed: " + secretLength);
			}

			System.arraycopy (secret, 0, sharedSecret, offset, secretLength);
		}
		return secretLength;
	}

	/**
	 * Initializes with provider instance 1's token manager and a default spec that has no template
	 * and the PKCS11Spec session defaults. The init key's object must pass the subclass check. A
	 * session held from a different token manager is disposed before the switch, and then a
	 * session is opened or reused and authorized as the spec requires.
	 */
	protected void pkcs11Init (java.security.Key key, SecureRandom random)
		throws InvalidKeyException
	{
		if (key == null) {
			throw new NullPointerException ("Argument \"key\" must not be null.");
		}

		if (! (key instanceof IAIKPKCS11Key)) {
			throw new NullPointerException ("Argument \"key\" must be of type IAIKPKCS11Key.");
		}

		IAIKPkcs11 provider = IAIKPkcs11.getProviderInstance (1);

		if (provider == null) {
			throw new IAIKPkcs11Exception ("No IAIKPkcs11 provider available.");
		}

		initKey_ = (IAIKPKCS11Key) key;
		iaik.pkcs.pkcs11.objects.Key keyObject = initKey_.getKeyObject ();
		checkInitKeyObject (keyObject);
		initKeyObject_ = keyObject;

		if ((session_ != null) && (tokenManager_ != provider.getTokenManager ())) {
			finalizePkcs11Operation ();
		}
		tokenManager_ = provider.getTokenManager ();

		keyAgreementSpec_ = new PKCS11KeyAgreementSpec (
					tokenManager_,
					null,
					PKCS11Spec.USE_READ_ONLY_SESSION,
					PKCS11Spec.USE_USER_SESSION);

		initializePkcs11Operation ();

		initialized_ = true;
	}

	/**
	 * Same as the default init, except that the token manager and the session choices come from
	 * the given PKCS11KeyAgreementSpec, whose template later overrides the default one.
	 */
	protected void pkcs11Init (java.security.Key key, AlgorithmParameterSpec spec, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (key == null) {
			throw new NullPointerException ("Argument \"key\" must not be null.");
		}

		if (! (key instanceof IAIKPKCS11Key)) {
			throw new NullPointerException ("Argument \"key\" must be of type IAIKPKCS11Key.");
		}

		if ((spec == null) || ! (spec instanceof PKCS11KeyAgreementSpec)) {
			throw new InvalidAlgorithmParameterException ("params must be null or instance of PKCS11KeyAgreementSpec");
		}

		initKey_ = (IAIKPKCS11Key) key;
		iaik.pkcs.pkcs11.objects.Key keyObject = initKey_.getKeyObject ();
		checkInitKeyObject (keyObject);
		initKeyObject_ = keyObject;

		keyAgreementSpec_ = (PKCS11KeyAgreementSpec) spec;
		if ((session_ != null) && (tokenManager_ != keyAgreementSpec_.getTokenManager ())) {
			finalizePkcs11Operation ();
		}
		tokenManager_ = keyAgreementSpec_.getTokenManager ();

		initializePkcs11Operation ();

		initialized_ = true;
	}

}
