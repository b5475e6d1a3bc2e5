package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class for <code>Signature</code>-implementations based on PKCS#11.
 * Extending classes have to override the abstract methods:
 * <code>getAlgorithmName</code> and <code>getMechanism</code>.
 * If the applications wants to set parameters via <code>java.security::Signature.setParameter(AlgorithmParameterSpec)</code>
 * the method <code>pkcs11SetParameter</code> must be overriden to handle the parameters.
 */
public abstract class PKCS11Signature
extends SignatureSpi
implements PKCS11EngineClass
{

  /**
   * Enable/disable debug output.
   */
  private final static boolean DEBUG = false;

  /**
   * The operation mode in which the signature can perform sign operations.
   */
  protected final static int SIGN = 1;

  /**
   * The operation mode in which the signature can perform verify operations.
   */
  protected final static int VERIFY = 2;

  /**
   * The session this signature is using.
   * This session is currently opened.
   */
  protected Session session_;

  /**
   * The token manager controlling the token with which this signature operates.
   */
  protected TokenManager tokenManager_;

  /**
   * The public key that is used by this signature if it is initialized with
   * a public key.
   */
  protected IAIKPKCS11PublicKey publicKey_;

  /**
   * The private key that is used by this signature if it is initialized with
   * a private key.
   */
  protected IAIKPKCS11PrivateKey privateKey_;

  /**
   * The operation mode to be used as state.
   */
  protected int operationState_;

  /**
   * Whether this signature is initialized or not.
   */
  protected boolean initialized_;

  /**
   * Whether the PKCS#11 operation has been (re)initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * Whether the current assigned key is a software key.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * A software delegate for providing software based signature in the case
   * that a software key is assigned to this signature.
   */
  protected Signature softwareDelegate_;

  /**
   * The mechanisms used by this signature.
   * This array contains references to internal objects of this class.
   * Do not modify this object or its elements.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The mechanism infos used by this signature.
   * This array contains references to internal objects of this class.
   * Do not modify this object or its element.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Constructor to be called from extending classes. This constructor just
   * calls super().
   */
  protected PKCS11Signature ()
  {
    super();
  }

  /**
   * This method is used to get the value of parameters of this signature.
   * Reimplement this method in extending classes.
   *
   * @param  param
   *         Parameter name
   * @return the parameter value
   * @exception  InvalidParameterException
   *         If specified parameter is invalid.
   */
  protected Object engineGetParameter (String param)
  throws InvalidParameterException
  {
    // if key is a key of this provider then delegate to PKCS#11 method.
    Object parameterValue;
    // Every engine method dispatches on this flag, which only the most recent init call sets;
    // before any init it is false, so calls fall through to the PKCS#11 path.
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // The software delegate exists here only because an init call created it while delegation
        // was enabled.
        parameterValue = softwareDelegate_.getParameter(param);
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new IAIKPkcs11Exception
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // if (currentKeyIsSoftwareKey_)
    else {
      parameterValue = pkcs11GetParameter(param);
    }
    return parameterValue;
  }

  /**
   * This method is used to initialize this object for signature operations.
   * Reimplement this method in extending classes.
   *
   * @param  key
   *         the private key of the identity whose signature is going to be generated.
   * @exception  InvalidKeyException
   *         if the key is invalid.
   */
  protected void engineInitSign (PrivateKey key)
  throws InvalidKeyException
  {
    // The global key handler may replace the given key, so all later branching uses the returned
    // key and not the argument.
    PrivateKey handledKey = IAIKPkcs11
      .getGlobalKeyHandler().handleSignatureKey(this.getAlgorithmName(), key);
    // Any provider key goes to the PKCS#11 path, but pkcs11InitSign still rejects a provider key
    // that is not a private key.
    if (handledKey instanceof IAIKPKCS11Key) {
      // if key is a key of this provider then delegate to PKCS#11 method.
      this.pkcs11InitSign(handledKey);
      // The flag is cleared only after PKCS#11 initialization succeeds, so a failed init leaves
      // the previous routing in place.
      this.currentKeyIsSoftwareKey_ = false;
    } // if (handledKey instanceof IAIKPKCS11Key)
    else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // if key is a software key then delegate to software signature
        if (softwareDelegate_ == null) {
          // The delegate is created once and reused for later software keys; switching back to a
          // token key does not discard it.
          this.initializeSoftwareDelegate();
        } // if (softwareDelegate_ == null)
        softwareDelegate_.initSign(handledKey);
        this.currentKeyIsSoftwareKey_ = true;
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new InvalidKeyException
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // else
  }

  /**
   * This method is used to initialize this object for verifiyng operations.
   * Reimplement this method in extending classes.
   *
   * @param  key
   *         the public key of the identity whose signature is going to be verified
   * @exception  InvalidKeyException
   *         if the key is invalid.
   */
  protected void engineInitVerify (PublicKey key)
  throws InvalidKeyException
  {
    // As in engineInitSign, the handler's result decides the path, not the original key.
    PublicKey handledKey = IAIKPkcs11.getGlobalKeyHandler().
      handleVerificationKey(this.getAlgorithmName(), key);
    if (handledKey instanceof IAIKPKCS11Key) {
      // if key is a key of this provider then delegate to PKCS#11 method.
      this.pkcs11InitVerify(handledKey);
      this.currentKeyIsSoftwareKey_ = false;
    } // if (handledKey instanceof IAIKPKCS11Key)
    else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        // if key is a software key then delegate to software signature
        if (softwareDelegate_ == null) {
          this.initializeSoftwareDelegate();
        } // if (softwareDelegate_ == null)
        softwareDelegate_.initVerify(handledKey);
        this.currentKeyIsSoftwareKey_ = true;
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new InvalidKeyException
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // else
  }

  /**
   * This method is used to assign a parameter to this signature.
   * Reimplement this method in extending classes.
   *
   * @param  param
   *         the parameter name.
   * @param  value
   *         the parameter value.
   * @exception  InvalidParameterException
   *         if the parameter is invalid.
   */
  protected void engineSetParameter (String param, Object value)
  throws InvalidParameterException
  {
    // Parameters go to whichever engine the last init selected, so they should be set after init;
    // set before init, they reach the PKCS#11 handler.
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.setParameter(param, value);
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new IAIKPkcs11Exception
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // if (currentKeyIsSoftwareKey_)
    else {
      // if key is a key of this provider then delegate to PKCS#11 method.
      this.pkcs11SetParameter(param, value);
    } // else
  }

  /**
   * This method is used to assign a parameter to this signature.
   * Reimplement this method in extending classes.
   *
   * @param  params
   *         the parameters.
   * @exception  InvalidAlgorithmParameterException
   *         if the parameters are invalid.
   */
  protected void engineSetParameter (AlgorithmParameterSpec params)
  throws InvalidAlgorithmParameterException
  {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.setParameter(params);
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new IAIKPkcs11Exception
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // if (currentKeyIsSoftwareKey_)
    else {
      // if key is a key of this provider then delegate to PKCS#11 method.
      this.pkcs11SetParameter(params);
    } // else
  }

  /**
   * This method signs the current data.
   * Reimplement this method in extending classes.
   *
   * @return the data signature.
   * @exception  SignatureException
   *         if this signature is not initialized properly
   *         or this signature algorithm is unable to process the input data
   *         provided.
   */
  protected byte[] engineSign()
  throws SignatureException
  {
    byte[] signature;
    // The software path checks the delegation switch again, because it may have been turned off
    // after init.
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        signature = softwareDelegate_.sign();
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new IAIKPkcs11Exception
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // if (currentKeyIsSoftwareKey_)
    else {
      signature = pkcs11Sign();
    }

    return signature;
  }

  /**
   * This method updates the signature engine with specified byte.
   * Reimplement this method in extending classes.
   *
   * @param  b
   *         the byte to use for updating.
   * @exception  SignatureException
   *         if this signature engine is not initialized properly.
   */
  protected void engineUpdate (byte b)
  throws SignatureException
  {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.update(b);
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new IAIKPkcs11Exception
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // if (currentKeyIsSoftwareKey_)
    else {
      pkcs11Update(b);
    }
  }

  /**
   * This method uses a chunk of data to update the signature engine.
   * Reimplement this method in extending classes.
   *
   * @param  b
   *         the array containing the input data chunk used for updating.
   * @param  off
   *         the offset indicating where actual input data chunk starts.
   * @param  len
   *         the length indicating how many bytes are used.
   * @exception  SignatureException
   *         if this signature engine is not initialized properly.
   */
  protected void engineUpdate (byte[] b, int off, int len)
  throws SignatureException
  {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.update(b, off, len);
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new IAIKPkcs11Exception
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // if (currentKeyIsSoftwareKey_)
    else {
      pkcs11Update(b, off, len);
    }
  }

  /**
   * This method verifies if the signed data was computed from the current data.
   * Reimplement this method in extending classes.
   *
   * @param  signature
   *         the signature to verify.
   * @exception  SignatureException
   *         if this signature is not initialized properly
   *         or this signature algorithm is unable to process the input data
   *         provided.
   */
  protected boolean engineVerify (byte[] signature)
  throws SignatureException
  {
    boolean verified;
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        verified = softwareDelegate_.verify(signature);
      } // if (IAIKPkcs11.isEnableSoftwareDelegation())
      else {
        throw new IAIKPkcs11Exception
          ("The current key is not a key of this provider, " +
           "but software delegation is disabled.");
      }
    } // if (currentKeyIsSoftwareKey_)
    else {
      verified = pkcs11Verify(signature);
    }
    return verified;
  }

  /**
   * This method is called when this object gets garbage collected.
   *
   * @exception  Throwable
   *         if an error occurred during finalization.
   */
  protected void finalize()
  throws Throwable
  {
    // A null session means there is nothing to release, for example after an operation has
    // finished or before any PKCS#11 init.
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    super.finalize();
  }

  /**
   * Release the PKCS#11 session if the session hasn't been initialized for
   * an operation yet.
   * If an operation is already initialized close the session.
   */
  protected void finalizePkcs11Operation ()
  {
    // The session is closed once an operation has started on it and disposed of when it has not.
    // Both branches clear session_, so a later operation opens a new session.
    if (pkcs11OperationInitialized_) {
      pkcs11OperationInitialized_ = false;
      tokenManager_.closeSession(session_);
      session_ = null;
    }
    else {
      tokenManager_.disposeSession(session_);
      session_ = null;
    }
  }

  /**
   * The name of the algorithm.
   */
  protected abstract String getAlgorithmName ();

  /**
   * The PKCS#11 mechanism this class is based on.
   *
   * @return  mechanism
   *          The mechanism.
   */
  protected abstract Mechanism getMechanism ();

  /**
   * Returns the required mechanism features for using this signature.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures ()
  {
    // The result is built lazily and cached. It requires a single mechanism that supports both
    // sign and verify.
    if (usedMechanismInfos_ == null) {
      MechanismInfo signInfo = new MechanismInfo();
      signInfo.setSign(true);
      MechanismInfo verifyInfo = new MechanismInfo();
      verifyInfo.setVerify(true);
      usedMechanismInfos_ = new MechanismInfo[][] {
        {signInfo, verifyInfo}
      };
    }
    return usedMechanismInfos_;
  }

  /**
   * Returns the mechanisms this signature uses.
   */
  protected Mechanism[] getUsedMechanisms ()
  {
    if (usedMechanisms_ == null) {
      // The clone has its parameters cleared, so the support check looks only at the mechanism
      // type. Without the clone, the shared or cached mechanism from getMechanism would lose its
      // parameters.
      Mechanism mechanism = (Mechanism) this.getMechanism().clone();
      mechanism.setParameters(null);
      usedMechanisms_ = new Mechanism[] {
        mechanism
      };
    }
    return usedMechanisms_;
  }

  /**
   * Initialize the PKCS#11 operation if the current operation state requires
   * it.
   */
  protected void initializePkcs11Operation ()
  throws InvalidKeyException
  {
    // An authorized session must exist before signInit or verifyInit can be called on it.
    this.initializeSession();
    try {
      // Any state other than SIGN is treated as VERIFY, so operationState_ has to be set before
      // this is called.
      if (operationState_ == SIGN) {
        session_.signInit(this.getMechanism(), privateKey_.getKeyObject());
      }
      else {
        // no error checking as method is only called by engine methods that
        // are careful enough to not allow operation = none.
        session_.verifyInit(this.getMechanism(), publicKey_.getKeyObject());
      }
      // This is set only after the token accepts the init. The finalize logic uses it to decide
      // between closing and disposing of the session.
      pkcs11OperationInitialized_ = true;
    }
    catch (TokenException ex) {
      throw new InvalidKeyException(ex.toString());
    }
  }

  /**
   * Initializes the session. This method is expected to activate an existing
   * (cached) or create a new one.
   */
  protected void initializeSession ()
  {
    try {
      if (session_ == null) {
        // A non-null session_ is reused. Only a null one causes a new session to be requested from
        // the token manager.
        session_ = tokenManager_.getSession(false);
      }
      tokenManager_.makeAuthorizedSession(session_, null);
    }
    catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initialize the software delegate.
   *
   * @exception  IAIKPkcs11Exception
   *         if the software delegate cannot be initialized.
   */
  protected void initializeSoftwareDelegate ()
  {
    DelegateProvider delegateProvider;
    // Before any PKCS#11 init, tokenManager_ is null, so the global delegate provider is used
    // instead.
    if (tokenManager_ != null) {
      delegateProvider =
        tokenManager_.getProvider().getDelegateProvider();
    }
    else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algName = this.getAlgorithmName();
    softwareDelegate_ = delegateProvider.getSignature(algName);
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception
        ("Could not get delegate signature engine for " + algName);
    } // if (softwareDelegate_ == null)
  }

  /**
   * Returns <code>true</code> if this signature can be used with the specified
   * token manager.
   * The default implementation returns <code>true</code> if
   * the mechanism and needed features are supported by the token.
   *
   * @param  manager
   *         the token manager specifiying the token that is probably going
   *         to be used.
   * @return <code>true</code> if this signature can be used with the specified
   *         token manager, otherwise <code>false</code>.
   */
  public boolean isSupportedBy (TokenManager manager)
  {
    boolean supported;
    try {
      supported = manager.isMechanismFeatureSupported
        (this.getUsedMechanisms(), this.getUsedMechanismFeatures());
    }
    catch (TokenException ex) {
      supported = false;
    }
    return supported;
  }

  /**
   * This method is used to get the value of parameters of this signature.
   *
   * @param  param
   *         Parameter name
   * @return the parameter value
   * @exception  InvalidParameterException
   *         If specified parameter is invalid.
   */
  protected Object pkcs11GetParameter (String param)
  throws InvalidParameterException
  {
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * This method is used to initialize this object for signature operations
   * with a key of this provider.
   *
   * @param  key
   *         the private key of the identity whose signature is going to be generated.
   * @exception  InvalidKeyException
   *         if the key is invalid.
   */
  protected void pkcs11InitSign (PrivateKey key)
  throws InvalidKeyException
  {
    if (! (key instanceof IAIKPKCS11PrivateKey)) {
      throw new InvalidKeyException
        ("Private key must be of type " +
         IAIKPKCS11PrivateKey.class.getName() + "!");
    }
    // The key and token manager are stored before the operation is initialized, because
    // initializePkcs11Operation reads both.
    if (session_ != null) {
      this.finalizePkcs11Operation();
    }
    privateKey_ = (IAIKPKCS11PrivateKey) key;
    tokenManager_ = privateKey_.getTokenManager();
    operationState_ = SIGN;
    this.initializePkcs11Operation();
    // initialized_ stays false if the token rejects the init with an InvalidKeyException.
    initialized_ = true;
  }

  /**
   * This method is used to initialize this object for verifiyng operations
   * with a key of this provider.
   *
   * @param  key
   *         the public key of the identity whose signature is going to be verified
   * @exception  InvalidKeyException
   *         if the key is invalid.
   */
  protected void pkcs11InitVerify (PublicKey key)
  throws InvalidKeyException
  {
    if (! (key instanceof IAIKPKCS11PublicKey)) {
      throw new InvalidKeyException
        ("Public key must be of type " +
         IAIKPKCS11PublicKey.class.getName() + "!");
    }
    if (session_ != null) {
      this.finalizePkcs11Operation();
    }
    publicKey_ = (IAIKPKCS11PublicKey) key;
    tokenManager_ = publicKey_.getTokenManager();
    operationState_ = VERIFY;
    this.initializePkcs11Operation();
    initialized_ = true;
  }

  /**
   * This method is used to assign a parameter to this signature.
   * Reimplement this method in extending classes.
   *
   * @param  param
   *         the parameter name.
   * @param  value
   *         the parameter value.
   * @exception  InvalidParameterException
   *         if the parameter is invalid.
   */
  protected void pkcs11SetParameter (String param, Object value)
  throws InvalidParameterException
  {
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * This method is used to assign a parameter to this signature.
   * Reimplement this method in extending classes.
   *
   * @param  params
   *         the parameters.
   * @exception  InvalidAlgorithmParameterException
   *         if the parameters are invalid.
   */
  protected void pkcs11SetParameter (AlgorithmParameterSpec params)
  throws InvalidAlgorithmParameterException
  {
    throw new UnsupportedOperationException
      ("This method not supported by this class!");
  }

  /**
   * This method signs the current data.
   * Reimplement this method in extending classes.
   *
   * @return the data signature.
   * @exception  SignatureException
   *         if this signature is not initialized properly
   *         or this signature algorithm is unable to process the input data
   *         provided.
   */
  protected byte[] pkcs11Sign ()
  throws SignatureException
  {
    byte[] signature;
    if (operationState_ != SIGN) {
      throw new SignatureException("Signature object not in sign state");
    }
    if (! initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    // if the PKCS#11 signature has been used for an operation already,
    // reinitialize a new session and sign operation.
    if (! pkcs11OperationInitialized_) {
      try {
        this.initializePkcs11Operation();
      }
      catch (InvalidKeyException ex) {
        // On failure the session is released here, so no session is left behind.
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception
          ("Could not reinitialize PKCS#11 signature for " +
           "next operation: " + ex.toString());
      }
    }

    try {
      signature = null;
      try {
        // The flag is cleared only on success. On failure the finally block closes the session
        // rather than disposing of it.
        signature = session_.signFinal();
        pkcs11OperationInitialized_ = false;
      }
      catch (TokenException ex) {
        throw new SignatureException(ex.toString());
      }
    }
    finally {
      // The session is always released after signFinal, so each signature ends the PKCS#11
      // operation. The next update starts a new one.
      this.finalizePkcs11Operation();
    }
    return signature;
  }

  /**
   * This method updates the signature engine with specified byte.
   * Reimplement this method in extending classes.
   *
   * @param  b
   *         the byte to use for updating.
   * @exception  SignatureException
   *         if this signature engine is not initialized properly.
   */
  protected void pkcs11Update (byte b)
  throws SignatureException
  {
    if (! initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    // A single byte is wrapped in a one-element array and goes through the array path, which does
    // the state checks and re-initialization.
    byte[] data = { b };
    this.pkcs11Update(data, 0, 1);
  }

  /**
   * This method uses a chunk of data to update the signature engine.
   * Reimplement this method in extending classes.
   *
   * @param  b
   *         the array containing the input data chunk used for updating.
   * @param  off
   *         the offset indicating where actual input data chunk starts.
   * @param  len
   *         the length indicating how many bytes are used.
   * @exception  SignatureException
   *         if this signature engine is not initialized properly.
   */
  protected void pkcs11Update (byte[] b, int off, int len)
  throws SignatureException
  {
    if (! initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }
    // rough check for indices and buffer length
    if ((off + len) > b.length) {
      throw new IllegalArgumentException
        ("Arguments must satisfy ((offset + length) <= data.length).");
    }

    // if the PKCS#11 signature has been used for an operation already,
    // reinitialize a new session and sign operation.
    if (! pkcs11OperationInitialized_) {
      try {
        this.initializePkcs11Operation();
      }
      catch (InvalidKeyException ex) {
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception
          ("Could not reinitialize PKCS#11 signature for " +
           "next operation: " + ex.toString());
      }
    }

    // Exactly len bytes are copied, because the session update methods take a whole array with no
    // offset.
    byte[] data = new byte[len];
    System.arraycopy(b, off, data, 0, len);
    try {
      if (operationState_ == SIGN) {
        session_.signUpdate(data);
      }
      else if (operationState_ == VERIFY) {
        session_.verifyUpdate(data);
      }
      else {
        throw new SignatureException
          ("Signature object in undefined state");
      }
    }
    catch (TokenException ex) {
      // A token error ends the operation, so the session is released. The next update or final
      // call then re-initializes.
      this.finalizePkcs11Operation();
      throw new SignatureException(ex.toString());
    }
  }

  /**
   * This method verifies if the signed data was computed from the current data.
   * Reimplement this method in extending classes.
   *
   * @param  signature
   *         the signature to verify.
   * @exception  SignatureException
   *         if this signature is not initialized properly
   *         or this signature algorithm is unable to process the input data
   *         provided.
   */
  protected boolean pkcs11Verify (byte[] signature)
  throws SignatureException
  {
    boolean verified;
    if (operationState_ != VERIFY) {
      throw new SignatureException("Signature object not in verify state");
    }
    if (! initialized_) {
      throw new SignatureException("Signature object not initialzed");
    }

    // if the PKCS#11 signature has been used for an operation already,
    // reinitialize a new session and verify operation.
    if (! pkcs11OperationInitialized_) {
      try {
        this.initializePkcs11Operation();
      }
      catch (InvalidKeyException ex) {
        this.finalizePkcs11Operation();
        throw new IAIKPkcs11Exception
          ("Could not reinitialize PKCS#11 signature for " +
           "next operation: " + ex.toString());
      }
    }

    try {
      // verifyFinal returns nothing useful for success, so reaching the next line means the
      // signature is valid.
      session_.verifyFinal(signature);
      verified = true;
      pkcs11OperationInitialized_ = false;
    }
    catch (PKCS11Exception pkcs11E) {
      // an invalid signature terminates the operation on the token
      if (pkcs11E.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID
          || pkcs11E.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_LEN_RANGE) {
        verified = false;
        pkcs11OperationInitialized_ = false;
      }
      else {
        throw new SignatureException(pkcs11E.toString());
      }
    }
    catch (TokenException ex) {
      // Other token errors are thrown rather than reported as a failed verification.
      throw new SignatureException(ex.toString());
    }
    finally {
      this.finalizePkcs11Operation();
    }
    return verified;
  }

}
