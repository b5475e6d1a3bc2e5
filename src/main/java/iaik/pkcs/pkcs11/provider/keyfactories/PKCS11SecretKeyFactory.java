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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * This abstract class defines general methods and method flows that are
 * necessary to implement the operations of a
 * {@link SecretKeyFactorySpi SecretKeyFactorySpi} conformant to the PKCS#11
 * framework.
 * <p>
 * Specs of type {@link PKCS11KeySpec PKCS11KeySpec} and keys of type
 * {@link IAIKPKCS11Key IAIKPKCS11Key} are handled on the PKCS#11 token; all
 * other specs and keys are passed to a software delegate key factory.
 * <p>
 * A PKCS#11 operation is enclosed by
 * {@link #initializePkcs11Operation() initializePkcs11Operation} and
 * {@link #finalizePkcs11Operation() finalizePkcs11Operation}.
 */
public abstract class PKCS11SecretKeyFactory extends SecretKeyFactorySpi
    implements PKCS11EngineClass
{
  // ///////////////////////////////////////////////////////////////////////////
  // fields
  // ///////////////////////////////////////////////////////////////////////////
  protected TokenManager tokenManager_;

  /**
   * The PKCS#11 session object used for performing the PKCS#11 operation.
   */
  protected Session session_;

  /**
   * The <code>PKCS11KeySpec</code>.
   * <p>
   * This field is <code>null</code>, if it is not needed.
   */
  protected PKCS11KeySpec pkcs11KeySpec_;

  /**
   * This field signalizes, if the PKCS#11 operation has been initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * The software delegate key factory engine.
   */
  protected javax.crypto.SecretKeyFactory softwareDelegate_;

  /**
   * Debug flag.
   */
  private static final boolean DEBUG = false;



  // ///////////////////////////////////////////////////////////////////////////
  // functional methods
  // ///////////////////////////////////////////////////////////////////////////
  /**
   * This method creates a key object with the given template on the token
   * and notifies the key stores of the token manager.
   * 
   * @param keyCreationTemplate
   *          The creation template for the new key object.
   * @return The Java PKCS#11 key representation of the new key object.
   * @exception InvalidKeySpecException
   *              If the key object could not be created on the PKCS#11 token.
   */
  protected Key createKey(iaik.pkcs.pkcs11.objects.Object keyCreationTemplate)
      throws InvalidKeySpecException
  {
    // The session is opened before the object is created, and it is released on both the failure
    // path and the success path below.
    initializePkcs11Operation();

    iaik.pkcs.pkcs11.objects.Key pkcs11KeyObject = null;
    IAIKPKCS11Key key = null;
    try {
      // The created object is cast to a key; the template given here must therefore describe a key
      // object.
      pkcs11KeyObject = (iaik.pkcs.pkcs11.objects.Key) session_
          .createObject(keyCreationTemplate);
      // The key wrapper is created before the token flag is read, so a session key can be bound to
      // its session right away.
      key = IAIKPKCS11Key.create(tokenManager_, pkcs11KeyObject);
      // For a key that is not a token object, the key takes over the session, so this engine no
      // longer holds it.
      if (!pkcs11KeyObject.getToken().getBooleanValue()) {
        // Keys that are not token objects keep the session they were created in.
        key.setSession(session_);
        session_ = null;
        pkcs11OperationInitialized_ = false;
      }

    }
    catch (TokenException e) {
      // The session is released before the exception is raised, so a failed creation does not
      // leave the session held.
      finalizePkcs11Operation();

      // The token error text is appended to the message; the original exception is not attached as
      // the cause.
      InvalidKeySpecException ikeEx = new InvalidKeySpecException(
          "The secret key could not be generated using the given key spec: " +
          e.toString());
      throw ikeEx;
    }

    // The operation is ended before the key stores are notified, so the notification runs without
    // this engine holding a session.
    if (session_ != null) {
      finalizePkcs11Operation();
    }

    // Key stores are told about the new object so they can see it.
    tokenManager_.notifyKeyStores();

    return key;
  }

  /**
   * This method generates a secret key from the given spec. The spec must be an
   * instance of {@link PKCS11KeySpec PKCS11KeySpec}, if the key is keen to be
   * generated on the PKCS#11 token's device; any other spec is passed to the
   * software delegate.
   * 
   * @param keySpec
   *          The {@link KeySpec KeySpec} according to which the secret key must
   *          be generated.
   * @return The generated secret key.
   * @throws InvalidKeySpecException
   */
  protected SecretKey engineGenerateSecret(KeySpec keySpec)
      throws InvalidKeySpecException
  {
    // The spec handed to the global key handler may be replaced by it; the type test below sees
    // the handler's result, not the caller's spec.
    SecretKey key = null;

    // Let the global key handler process the spec first.
    keySpec = IAIKPkcs11.getGlobalKeyHandler()
        .handleSecretKeyFactoryGenerateSecret(getAlgorithmName(), keySpec);

    // Only PKCS11KeySpec instances reach the token; every other spec type goes to software.
    if (keySpec instanceof PKCS11KeySpec) {
      key = pkcs11GenerateSecret(keySpec);
    }
    else {
      // The delegate is created lazily on first use and reused afterwards.
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }

      key = softwareDelegate_.generateSecret(keySpec);
    }

    return key;
  }


  /**
   * This method returns a key specification for the given secret key according
   * to the given key spec class. The secret key can be an instance of
   * {@link IAIKPKCS11Key IAIKPKCS11Key} or any other kind of
   * {@link SecretKey SecretKey}.
   * 
   * @param secretKey
   *          The secret key for which the key spec must be derived.
   * @param keySpecClass
   *          The key spec class in which the key spec must be returned. Must be
   *          an instance of {@link PKCS11KeySpec PKCS11KeySpec} ,
   *          {@link javax.crypto.spec.SecretKeySpec SecretKeySpec} or any other
   *          spec recognized by the instance of this key factory engine.
   * @return The key spec.
   * @throws InvalidKeySpecException
   */
  protected KeySpec engineGetKeySpec(SecretKey secretKey,
      Class keySpecClass) throws InvalidKeySpecException
  {
    KeySpec keySpec = null;

    // Keys are routed by type only, so a key spec for a token key is always produced by the
    // PKCS#11 path, whatever class is requested.
    if (secretKey instanceof IAIKPKCS11Key) {
      keySpec = pkcs11GetKeySpec(secretKey, keySpecClass);
    }
    else {
      // If no token manager is known yet, initializeSoftwareDelegate falls back to the global
      // delegate provider.
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }

      keySpec = softwareDelegate_.getKeySpec(secretKey, keySpecClass);
    }

    return keySpec;
  }

  /**
   * This method translates a secret key given by any provider to a secret key
   * of the provider of this key factory engine.
   * <p>
   * If the given key is not an implementation of
   * {@link iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key IAIKPKCS11Key} then
   * the software delegate translates the key. Otherwise the key is passed to
   * {@link #pkcs11TranslateKey(SecretKey) pkcs11TranslateKey}.
   * 
   * @param secretKey
   *          The secret key to be translated to a <code>SecretKey</code> of
   *          this key factory engine.
   * @return The translated key.
   * @exception InvalidKeyException
   *              If the key could not be translated to a secret key of the
   *              correct key type.
   */
  protected SecretKey engineTranslateKey(SecretKey secretKey)
      throws InvalidKeyException
  {
    // As in engineGenerateSecret, the global key handler may replace the key before it is routed.
    SecretKey translatedKey = null;

    // Let the global key handler process the key first.
    secretKey = IAIKPkcs11.getGlobalKeyHandler()
        .handleSecretKeyFactoryTranslateKey(getAlgorithmName(), secretKey);

    if (secretKey instanceof IAIKPKCS11Key) {
      translatedKey = pkcs11TranslateKey(secretKey);
    }
    else {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      }

      translatedKey = softwareDelegate_.translateKey(secretKey);
    }

    return translatedKey;
  }


  /**
   * This method frees the generated session of this instance, if there is any.
   */
  protected void finalize() throws Throwable
  {
    // Only a session still held, for example after an exception escaped between initialization and
    // finalization, is released here.
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }
    super.finalize();
  }

  /**
   * This method finalizes the PKCS#11 operation. After calling this method, you
   * have to call the {@link #initializePkcs11Operation()
   * initializePkcs11Operation} method, if you want the engine to be
   * usable again.
   */
  protected void finalizePkcs11Operation()
  {
    // session_ is set to null so that the next initializeSession opens a new session instead of
    // reusing a disposed one.
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;

  }

  /**
   * This method returns the algorithm name for which this key factory is
   * performing operations, e.g. AES.
   * 
   * @return The algorithm name.
   */
  protected abstract String getAlgorithmName();

  /**
   * This method returns the algorithm name of the appropriate software delegate
   * key factory, which is typically of the same name as the PKCS#11 algorithm.
   * 
   * @return The appropriate delegate algorithm.
   */
  protected abstract String getSoftwareDelegateAlgorithm();

  /**
   * This method initializes the PKCS#11 operation by initializing all the
   * necessary resources needed for this operation.
   * <p>
   * Each {@link #finalizePkcs11Operation() finalization} of an operation must be
   * paired with a subsequent initialization before reusing the engine.
   */
  protected void initializePkcs11Operation()
  {
    // Requires pkcs11KeySpec_ to be set beforehand; otherwise initializeSession throws.
    initializeSession();

    pkcs11OperationInitialized_ = true;
  }

  /**
   * This method initializes the {@link #session_ session_} field. If the used
   * session of this engine is not appropriate for the current PKCS#11 operation
   * this method generates the desired session. It needs the
   * {@link #pkcs11KeySpec_ pkcs11KeySpec_} field to be initialized and sets
   * the {@link #tokenManager_ tokenManager_} field from it.
   * 
   * @throws IAIKPkcs11Exception
   *           If the key spec is not set or the session could not be
   *           prepared.
   */
  protected void initializeSession()
  {
    // The token manager is always taken from the current spec, so each operation may target a
    // different token.
    TokenManager previousTokenManager = tokenManager_;
    if (pkcs11KeySpec_ != null) {
      tokenManager_ = pkcs11KeySpec_.getTokenManager();
    }
    else {
      throw new IAIKPkcs11Exception(
          "Key factory is not initialized properly. " +
          "The key spec is not set appropriately.");
    }

    try {
      // An existing session that fits the spec is kept as it is; a non-null session that does not
      // fit is released and replaced by a new one.
      if (!isSessionAppropriate(session_, pkcs11KeySpec_)) {
        if (session_ != null) {
          previousTokenManager.disposeSession(session_);
          session_ = null;
        }
        if (session_ == null) {
          // A read-only spec requests a session with arguments (false, true); otherwise (true) is
          // passed, requesting a read/write session.
          session_ = pkcs11KeySpec_.isUseROSession() ? tokenManager_
              .getSession(false, true) : tokenManager_.getSession(true);
        }

        if (pkcs11KeySpec_.isUseUserSession()) {
          // With a null second argument, whatever login handling the token manager provides is
          // used.
          tokenManager_.makeAuthorizedSession(session_, null);
        }
      }
    }
    catch (TokenException e) {
      // The token error becomes an unchecked exception carrying only its text.
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * This method initializes the appropriate software delegate key factory
   * engine according to the current security provider.
   * 
   * @throws IAIKPkcs11Exception
   *           If no delegate key factory engine could be obtained.
   */
  protected void initializeSoftwareDelegate()
  {
    DelegateProvider delegateProvider = null;
    // The token manager's provider is preferred; it is null until the first PKCS#11 operation has
    // run.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    }
    else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithm = getSoftwareDelegateAlgorithm();
    softwareDelegate_ = delegateProvider.getSecretKeyFactory(algorithm);

    // Unlike the JCA lookup, getSecretKeyFactory may return null, so the result is checked here.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception(
          "Could not get delegate secret key factory engine for " + algorithm);
    }
  }

  /**
   * This method checks, if the given session is appropriate for using in a
   * PKCS#11 operation specified by the given key spec.
   * <p>
   * A session is appropriate, if and only if all of the following criteria are
   * met:
   * <ol>
   * <li>The session is non-<code>null</code>.</li>
   * <li>The key spec is non-<code>null</code>.</li>
   * <li>The session belongs to the token of the current
   * <code>TokenManager</code>.</li>
   * <li>The read/write mode of the session matches the key spec.</li>
   * <li>The user authorization mode of the PKCS#11 session matches the key
   * spec.</li>
   * </ol>
   * 
   * @param session
   *          The PKCS#11 session to check.
   * @param keySpec
   *          The key spec that must be checked, if it is able to use the given
   *          <code>session</code>
   * @return The appropriateness of the given session for the given key spec.
   * @throws TokenException
   */
  protected boolean isSessionAppropriate(Session session,
      PKCS11KeySpec keySpec) throws TokenException
  {
    boolean appropriate = false;

    // A null session or null spec always counts as not appropriate, which makes the caller open a
    // new session.
    if (session != null && keySpec != null) {
      SessionInfo sessionInfo = session.getSessionInfo();
      Token sessionToken = session.getToken();
      State sessionState = sessionInfo.getState();

      // Only the two user-function states count as logged in; any other state counts as not logged
      // in.
      boolean includesUserRights = sessionState
          .equals(State.RO_USER_FUNCTIONS) ||
          sessionState.equals(State.RW_USER_FUNCTIONS);

      // A read/write session matches only a spec without the read-only flag; the login state must
      // equal the user-session flag exactly.
      appropriate = sessionToken.equals(tokenManager_.getToken()) &&
          sessionInfo.isRwSession() != keySpec.isUseROSession() &&
          includesUserRights == keySpec.isUseUserSession();

    }

    return appropriate;
  }

  /**
   * This method returns, if the key factory engine represented by this instance
   * supports performing operations with the token represented by the given
   * <code>TokenManager</code>.
   * 
   * @param tokenManager
   *          The <code>TokenManager</code> to check for compatibility.
   * @return Does a operation, this key factory engine is able to perform, works
   *         with the token specified by the given <code>TokenManager</code>?
   */
  public boolean isSupportedBy(TokenManager tokenManager)
  {
    // Every token is accepted.
    return true;
  }

  /**
   * This method generates a secret key from the given spec on the PKCS#11
   * token. The given key spec must be an instance of
   * {@link PKCS11KeySpec PKCS11KeySpec}.
   * 
   * @param keySpec
   *          The {@link KeySpec KeySpec} according to which the secret key must
   *          be generated.
   * @return The generated secret key.
   * @throws InvalidKeySpecException
   *           If the key could not be generated according to the given key
   *           specification.
   */
  protected abstract SecretKey pkcs11GenerateSecret(KeySpec keySpec)
      throws InvalidKeySpecException;

  /**
   * This method returns a key specification for the given secret key according
   * to the given key spec class. The secret key must be an instance of
   * {@link IAIKPKCS11SecretKey IAIKPKCS11SecretKey}.
   * 
   * @param secretKey
   *          The secret key for which the key spec must be derived.
   * @param keySpecClass
   *          The key spec class in which the key spec must be returned. Must be
   *          an instance of {@link PKCS11KeySpec PKCS11KeySpec} or
   *          {@link javax.crypto.spec.SecretKeySpec SecretKeySpec}
   * @return The key spec.
   * @throws InvalidKeySpecException
   *           If the given secret key is something other than an instance of
   *           {@link IAIKPKCS11SecretKey IAIKPKCS11SecretKey} or the given key
   *           spec class is something other than {@link PKCS11KeySpec
   *           PKCS11KeySpec} or {@link javax.crypto.spec.SecretKeySpec
   *           SecretKeySpec}.
   */
  protected abstract KeySpec pkcs11GetKeySpec(SecretKey secretKey,
      Class keySpecClass) throws InvalidKeySpecException;

  /**
   * This method translates a PKCS#11 secret key to a secret key of the
   * provider of this key factory engine.
   * <p>
   * This implementation returns the given key unchanged.
   * 
   * @param secretKey
   *          The secret key to be translated to a {@link SecretKey SecretKey}
   *          of this key factory engine.
   * @return The translated <code>SecretKey</code>.
   * @exception InvalidKeyException
   *              If the key could not be translated to a secret key of the
   *              correct PKCS#11 key type.
   */
  protected SecretKey pkcs11TranslateKey(SecretKey secretKey)
      throws InvalidKeyException
  {
    // Token keys are already keys of this provider, so they are returned unchanged.
    return secretKey;
  }
}
