/*
 * Implements a JCA message digest on a PKCS#11 token, with a software digest from a delegate
 * provider as the fallback when the token lacks the mechanism. Nothing happens at construction:
 * the first engine call runs initialize(), which fetches the token manager from the provider,
 * checks mechanism support and then either starts a token digest operation or obtains the
 * delegate. After that, useSoftwareDelegate_ decides which path each call takes. On the token
 * path, initialized_ and pkcs11OperationInitialized_ track state, and the session is held only
 * while an operation runs. Each digest or reset returns that session to the token manager, and the
 * next update opens a new one.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.MessageDigest;

/**
 * This is the superclass of all PKCS#11 hash classes. It uses a functionality check by
 * simply set the digest MechanismInfo flag. By such only supported hashes will be considered
 * when choosing PKCS#11 hashes.
 */
public abstract class PKCS11Hash extends MessageDigest implements PKCS11EngineClass {

  private static final boolean DEBUG = false;  

  protected TokenManager tokenManager_;
  protected Session session_;
  protected int hashValueLength_;
  protected Mechanism mechanism_;
  protected Mechanism[] usedMechanisms_;
  protected MechanismInfo[][] usedMechanismInfos_;

  protected boolean initialized_;

  protected boolean pkcs11OperationInitialized_;

  protected boolean useSoftwareDelegate_;

  protected MessageDigest softwareDelegate_;
  
  /**
   * Subclasses supply the algorithm name, the fixed output length in bytes and the token
   * mechanism. Negative lengths and a null mechanism are rejected before anything is stored.
   */
  protected PKCS11Hash (String algorithmName, int hashValueLength, Mechanism mechanism) {
    super(algorithmName); 
    if (hashValueLength < 0)
      throw new NullPointerException("Argument \"hashValueLength\" must be >= 0.");
    if (mechanism == null)
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    hashValueLength_ = hashValueLength;
    mechanism_ = mechanism;
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigest#engineDigest()
   */
  protected byte[] engineDigest() {
    if (!initialized_)
      initialize();
    byte[] result = null;
    if (useSoftwareDelegate_) {
      result = softwareDelegate_.digest();
    } else {
      try {
        if (!pkcs11OperationInitialized_)
          initializePkcs11Operation();
        // digestFinal both returns the hash and ends the token operation, so the next update must
        // start a new one.
        result = session_.digestFinal();
        pkcs11OperationInitialized_ = false; //digestFinal completes the running operation
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      } finally {
        // Runs on success and on failure to hand the session back. The flag was already cleared on
        // success, so no second digestFinal is issued.
        finalizePkcs11Operation();
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigest#engineGetDigestLength()
   */
  protected int engineGetDigestLength() {
    int result;
    // Before initialization useSoftwareDelegate_ is still false, so the configured length is
    // reported; for example, the SHA-256 subclass answers 32.
    if (useSoftwareDelegate_) {
      result = softwareDelegate_.getDigestLength();
    } else {
      result = hashValueLength_;
    }
    return result;
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigest#engineReset()
   */
  protected void engineReset() {
    if (useSoftwareDelegate_) {
    	if (!initialized_)
    		initialize();
      softwareDelegate_.reset();
    } else {
      // An uninitialized engine just runs initialize(), which already starts a fresh operation.
      // Otherwise the running operation is ended and its session disposed, and a new operation is
      // started on a newly obtained session.
      if (!initialized_)
        initialize();
      else{
        finalizePkcs11Operation();
        try {
          initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: "+ex.toString());
        }
      }
    }
  }
 
  /* (non-Javadoc)
   * @see java.security.MessageDigest#engineUpdate(byte)
   */
  protected void engineUpdate(byte input) {
    if (!initialized_)
      initialize();
    if (useSoftwareDelegate_) {
      softwareDelegate_.update(input);
    } else {
      if (!pkcs11OperationInitialized_)
        try {
          initializePkcs11Operation();
        } catch (TokenException ex) { 
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: "+ex.toString());
        }
      // The token API takes arrays, so the single byte is wrapped in a one-element array.
      byte[] data = new byte[1];
      data[0] = input;
      try {
        session_.digestUpdate(data);
      } catch (TokenException ex) {
        // Discards the broken operation and its session, so the next call starts over instead of
        // updating a failed operation.
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    }
  }

  /* (non-Javadoc)
   * @see java.security.MessageDigest#engineUpdate(byte[], int, int)
   */
  protected void engineUpdate(byte[] data, int offset, int length) {
    if (data == null)
      throw new NullPointerException("Argument \"data\" must not be null.");
    if (offset + length > data.length)
      throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    if (!initialized_)
      initialize();
    if (useSoftwareDelegate_) {
      softwareDelegate_.update(data, offset, length);
    } else {
      if (!pkcs11OperationInitialized_) {
        try {
          initializePkcs11Operation();
        } catch (TokenException e) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: "+e.toString());
        }
      }
      byte[] input = null;
      // A whole array is passed to the token as is. A slice is copied first; for example, offset 2
      // and length 3 on a 10-byte array yields a new 3-byte array holding bytes 2 to 4.
      if (offset == 0 && length == data.length) {
        input = data;
      } else {
        input = new byte[length];
        System.arraycopy(data, offset, input, 0, length);
      }
      try {
        session_.digestUpdate(input);
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: "+ex); 
      }
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable {
    // A session exists only while an operation is running on the token path, so a delegate-only
    // engine skips the cleanup.
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    super.finalize();
  }

  /**
   * Ends any running operation by calling digestFinal and discarding its result; errors are
   * ignored. The session is then returned to the token manager, and session_ is cleared so the
   * next operation acquires a new one.
   */
  protected void finalizePkcs11Operation() {
    if (pkcs11OperationInitialized_)
      try {
        session_.digestFinal();
      } catch (TokenException ex) {
        //ignore this, because we just tryed to finish an unfinished operation
      }
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;
  }
  
  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#getTokenManager()
   */
  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  /**
   * This mehtod should be overridden, if support for non digest related usage info is needed.
   * 
   * @return a multi-dimensional array of MechanismInfo objects. 
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    // Built once and cached: one entry that asks only for the digest capability, matching the
    // single mechanism from getUsedMechanisms.
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setDigest(true);
      usedMechanismInfos_ = new MechanismInfo[][] {{mechanismInfo}};
    }
    return usedMechanismInfos_;
  }

  /**
   * This method should be overrideen, if an unconfigured mechanism is not suitable for usage.
   * By default, this method returns a copy of the mechanism without parameters as the to used mechanism.
   * 
   * @return an array of mechanisms to be used by this hash. 
   */
  protected Mechanism[] getUsedMechanisms() {
    // Cached copy with parameters cleared, used only for the support check; digestInit uses
    // mechanism_ itself, including any parameters.
    if (usedMechanisms_ == null) {
      Mechanism mechanism = (Mechanism)mechanism_.clone();
      mechanism.setParameters(null);
      usedMechanisms_ = new Mechanism[] {mechanism};
    }
    return usedMechanisms_;
  }
  
  /**
   * The token manager always comes from the owning IAIKPkcs11 provider, replacing any value
   * already held.
   */
  protected void initialize() {
    IAIKPkcs11 providerInstance = (IAIKPkcs11)getProvider();
    tokenManager_ = providerInstance.getTokenManager();
    try {
      if (isSupportedBy(tokenManager_)) {
        initializePkcs11Operation();
        useSoftwareDelegate_ = false;
      } else {
        // With delegation turned off, an unsupported mechanism makes the engine unusable.
        if (!IAIKPkcs11.isEnableSoftwareDelegation())
          throw new IAIKPkcs11Exception("Software delegation is disabled and the current token does not support: "+mechanism_.toString());
        initializeSoftwareDelegate();
        useSoftwareDelegate_ = true;
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: "+ex.toString());
    } 
    // Set only after success, so a failed initialization is attempted again on the next engine
    // call.
    initialized_ = true;
  }
  
  /**
   * The session must exist and be authorized before digestInit; the flag is set only once the
   * token has accepted the mechanism.
   */
  protected void initializePkcs11Operation() throws TokenException {
    initializeSession();
    session_.digestInit(mechanism_);
    pkcs11OperationInitialized_ = true;
  }
  
  protected void initializeSession() throws TokenException {
    // An existing session is reused, and authorization is requested again either way.
    if (session_ == null)
      session_ = tokenManager_.getSession(false);
    tokenManager_.makeAuthorizedSession(session_, null);
  }
  
  protected void initializeSoftwareDelegate() {
    DelegateProvider provider = null;
    // Uses the token manager's provider for the delegate when one is present, otherwise the global
    // delegate provider; the lookup uses the algorithm name, such as "SHA-256".
    if (tokenManager_ != null) {
      provider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      provider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algo = getAlgorithm();
    softwareDelegate_ = provider.getMessageDigest(algo);
    if (softwareDelegate_ == null)
      throw new IAIKPkcs11Exception("Could not get delegate message digest engine for "+algo);
  }
 
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean result;
    try {
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // A token error during the capability query counts as unsupported, which leads initialize()
      // to the software path.
      result = false;
    }
    return result;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#setTokenManager(iaik.pkcs.pkcs11.provider.TokenManager)
   */
  public void setTokenManager(TokenManager tokenManager) {
    if (tokenManager == null)
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    tokenManager_ = tokenManager;
    // A manager set on an already initialized engine is only stored, and the path already chosen
    // is kept.
    if (!initialized_)
      initialize();
  }
  
}
