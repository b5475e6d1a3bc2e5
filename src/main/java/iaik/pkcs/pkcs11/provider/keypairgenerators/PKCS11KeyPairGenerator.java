package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class of the PKCS#11 key-pair generators.
 * It provides the features common to all PKCS11KeyPairGenerator instances
 * by extending KeyPairGeneratorSpi; derived classes supply the algorithm
 * name, the mechanism and optional algorithm-specific templates.
 */
public abstract class PKCS11KeyPairGenerator extends KeyPairGeneratorSpi
  implements PKCS11EngineClass
{

  /**
   * Controls whether debug output is switched on (true) or not (false).
   */
  private static final boolean DEBUG = false;


  /**
   * This is taken from the generation spec in initialize and used for all session handling.
   */
  protected TokenManager tokenManager_;

  /**
   * This is non-null only between initializePkcs11Operation and finalizePkcs11Operation.
   */
  protected Session  session_;

  protected PKCS11KeyPairGenerationSpec keyPairGenerationSpec_;

  /**
   * This is set only at the end of a successful initialize, so a failing initialize leaves it
   * false.
   */
  protected boolean initialized_;

  /**
   * This is cleared after every generation, so the next generateKeyPair reopens a session.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * The PKCS#11 mechanisms used in this key pair generator.
   * Do not use this field directly, but use the
   * method <link cref="#getUsedMechanisms"/>.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The PKCS#11 mechanism infos used in this key pair generator.
   * Do not use this field directly, but use the
   * method <link cref="#getUsedMechanismFeatures"/>.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * Creates a new instance of this key-pair generator.
   */
  protected PKCS11KeyPairGenerator() {
    //NULL parameter spec initialized state.
    initialized_    = false;
  }// end of default constructor.

  /**
   *
   *  Creates a PKCS11PrivateKey instance encapsulating the given key.
   *
   *  @param manager the tokenManager to use for the conversion.
   *  @param privateKey a (native) private key generated on the token.
   *  @return the created key.
   */
  protected IAIKPKCS11PrivateKey createPkcs11PrivateKey(
    TokenManager  manager,
    PrivateKey      privateKey)
  {
    return IAIKPKCS11PrivateKey.create(manager, privateKey);
  }//end of createPkcs11PrivateKey() method

  /**
   * Creates a PKCS11PublicKey instance (wrapping a public key obtained from
   * the tokenManager).
   *
   * @param manager to which the key is supposed to belong.
   * @param publicKey generated from a the public key-creation template.
   * @return the PKCS11 /JCA compatible key <tt>IAIKPKCS11PublicKey</tt> instance.
   */
  protected IAIKPKCS11PublicKey
    createPkcs11PublicKey(
      TokenManager manager, PublicKey publicKey)
  {
    IAIKPKCS11PublicKey result =
      IAIKPKCS11PublicKey.create( manager, publicKey);
    return(result);
  }//end of createPkcs11PublicKey() method

  /**
   * Creates an object for passing to the private key-creation methods,
   * using values from the key-pair generation spec.
   * @param keyPairGenerationSpec contains the template from which the
   * private key-creation template is built.
   * @return an object of type iaik.pkcs.pkcs11.objects.Object that can
   * be passed to a Session.generateKeyPair invocation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(
                                 PKCS11KeyPairGenerationSpec  keyPairGenerationSpec)
  {
    iaik.pkcs.pkcs11.objects.Object privatekey = keyPairGenerationSpec.getPrivateKeyTemplate();
    return(privatekey);
  }// end of createPrivateKeyCreationTemplate method

  /**
   * Creates an object for passing to the public key-creation methods,
   * using values from the key-pair generation spec.
   * @param keyPairGenerationSpec contains the template from which the public
   *  key-creation template is built.
   * @return an object of type iaik.pkcs.pkcs11.objects.Object that can be
   * passed to a Session.generateKeyPair invocation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(
                                PKCS11KeyPairGenerationSpec  keyPairGenerationSpec)
  {
    iaik.pkcs.pkcs11.objects.Object publickey = keyPairGenerationSpec.getPublicKeyTemplate();
    return(publickey);
  }// end of createPublicKeyCreationTemplate method

  /**
   * Release native resources.
   * @throws Throwable if anything goes wrong.
   */
  protected void finalize() throws Throwable {
      // The session is returned to the token manager if the generator is dropped while a session
      // is open.
      if (session_ != null) {
          tokenManager_.disposeSession(session_);
      }
    super.finalize();
  } // end of method finalize

  /**
   * Finalizes PKCS#11 operation.
   */
    protected void finalizePkcs11Operation()
    {
        // The flag is cleared before disposal, so a repeat generateKeyPair obtains a new session
        // even if disposal throws.
        pkcs11OperationInitialized_ = false;
        tokenManager_.disposeSession(session_);
        session_ = null;
    } //end of finalizePkcs11Operation() method


  /**
   * Generates a key-pair on the token using the mechanism and the key
   * templates of this generator. If the generator is not yet initialized,
   * it is initialized with the default settings first.
   *
   * @return the generated key-pair wrapping the token keys.
   */
  public KeyPair  generateKeyPair()
  {
    if(!this.initialized_){//Initialize with the default specification.
        // Bit length -1 asks the global key handler for its default template for this algorithm.
        initialize(-1, null);
    }
    // Get the PKCS#11 mechanism to signal the key-pair algoritm to use.
    Mechanism mechanism = getMechanism();
    // Create the private key template used to generate the key-pair.
    iaik.pkcs.pkcs11.objects.Object privateKeyTemplate =
                 createPrivateKeyCreationTemplate(this.keyPairGenerationSpec_);
    // Create the public key template used to generate the key-pair.
    iaik.pkcs.pkcs11.objects.Object publicKeyTemplate =
                 createPublicKeyCreationTemplate(this.keyPairGenerationSpec_);
    // Generate the key-pair using the key-pair templates.
    PrivateKey    pkcs11PrivateKey = null;
    PublicKey    pkcs11PublicKey = null;
    iaik.pkcs.pkcs11.objects.KeyPair       tokenKeyPair = null;
    if (!pkcs11OperationInitialized_) {
      // After a previous generation the session was released, so it is opened again here.
      initializePkcs11Operation();
    }
    try {
      // Will make PKCS#11 token operation and return a handle to the keys.
      tokenKeyPair =
        this.session_.generateKeyPair( mechanism,
                                       publicKeyTemplate,
                                       privateKeyTemplate);
    }
    catch(TokenException tex){
            // Re-raise it as an IAIKPkcs11Exception. Also release
            // the token session since we will not need it any more.
            finalizePkcs11Operation();
            // The session is released before rethrowing, so a failed generation does not keep it
            // open.
            throw(new IAIKPkcs11Exception(tex.toString()));
    }
    pkcs11PrivateKey = tokenKeyPair.getPrivateKey();
    pkcs11PublicKey  = tokenKeyPair.getPublicKey();
    // Create an IAIKPKCS11PrivateKey wrapper instance for the private key
    // within the token.
    IAIKPKCS11PrivateKey iaikPkcs11PrivateKey;
    iaikPkcs11PrivateKey =  createPkcs11PrivateKey(tokenManager_,
                                                   pkcs11PrivateKey);
    // Session keys, those without the token attribute, are valid only within the session that
    // created them, so the wrapper keeps that session.
    if (!pkcs11PrivateKey.getToken().getBooleanValue()) {
      iaikPkcs11PrivateKey.setSession(this.session_);
    }
    // Create an IAIKPKCS11PublicKey wrapper instance for the public key.
    IAIKPKCS11PublicKey iaikPkcs11PublicKey;
    iaikPkcs11PublicKey =  createPkcs11PublicKey(tokenManager_,
                                                 pkcs11PublicKey);
    if (!pkcs11PublicKey.getToken().getBooleanValue()) {
      iaikPkcs11PublicKey.setSession(this.session_);
    }
    if (!pkcs11PrivateKey.getToken().getBooleanValue() || !pkcs11PublicKey.getToken().getBooleanValue()) {
      this.session_ = null;
    }
    // Session keys have taken over the session above; otherwise it is disposed here.
    finalizePkcs11Operation();
    // Key stores are notified so token-stored keys created just now can be seen by them.
    tokenManager_.notifyKeyStores();
    // Create and return a new key-pair wrapper instance with public and
    // private key wrappers within the token.
    return(new KeyPair(iaikPkcs11PublicKey, iaikPkcs11PrivateKey));
  } //end of generateKeyPair() method

    //Get the name of the algorithm to be used with.
  protected abstract String getAlgorithmName();

  /**
   * Gets a default PKCS#11 key-pair generation specification from the
   * given key-pair templates, using the token manager of the first
   * IAIKPkcs11 provider instance.
   *
   * @param keyPairTemplate
   *                       contains the key-pair templates.
   * @return the PKCS#11 <code>PKCS11KeyPairGenerationSpec</code> instance.
   */
  PKCS11KeyPairGenerationSpec getDefaultPkcs11Spec(iaik.pkcs.pkcs11.objects.KeyPair keyPairTemplate) {
    // Only the provider instance with index 1 supplies the default token manager.
    IAIKPkcs11 iaikPkcs11 = IAIKPkcs11.getProviderInstance(1);
    if (iaikPkcs11 == null) {
      // The default path fails without a registered IAIKPkcs11 provider instance.
      throw(new IAIKPkcs11Exception("No IAIKPkcs11 provider available."));
    }
    // Defaults ask for a read-write, logged-in user session, since keys are generated on the
    // token.
    PKCS11KeyPairGenerationSpec pkcs11KeyPairGenerationSpec =
      new PKCS11KeyPairGenerationSpec(iaikPkcs11.getTokenManager(),
                                             keyPairTemplate.getPublicKey(),
                                             keyPairTemplate.getPrivateKey(),
                                             PKCS11Spec.USE_READ_WRITE_SESSION,
                                             PKCS11Spec.USE_USER_SESSION);
    return(pkcs11KeyPairGenerationSpec);
  }// end of getDefaultPkcs11Spec method


  /**
   * Gets the PKCS#11 Mechanism to be used from a implementing key-pair
   * generator.
   *
   * @return the <code>Mechanism</code> to be used from a implementing
   * key-pair generator.
   */
  protected abstract Mechanism getMechanism();


  /**
   * Gets the PKCS#11 mechanism infos used in this PKCS#11 algorithm
   * implementation. Derived classes may override this method to return the
   * flags used in this algorithm.
   *
   * <p>Do NOT use the field <code>usedMechanismInfos_</code>
   * directly as it may not be initialized!</p>
   *
   * <p>Overriding methods of this method should call this method and add
   * the MechanismInfos found in the returned array.</p>
   *
   * @return the PKCS#11 mechanism infos used in this PKCS#11 algorithm
   * implementation
   */
  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    // Generate and memorize the info features only if the method was
    // not yet called.
    if (usedMechanismInfos_ == null) {
      // The only feature required of the token is key-pair generation for this mechanism.
      MechanismInfo info = new MechanismInfo();
      info.setGenerateKeyPair(true);
      // The outer index matches the entry in getUsedMechanisms; each inner array lists the
      // features needed for that mechanism.
      MechanismInfo[][] usedInfos = { {info} };
      usedMechanismInfos_ =  usedInfos;
    }
    return usedMechanismInfos_;
  } //end of getUsedMechanismFeatures() method

  /**
   * Gets the PKCS#11 mechanisms used by this key-pair generator, without
   * parameters.
   *
   * <p>Do NOT use the field <code>usedMechanisms_</code>
   * directly as it may not be initialized!</p>
   *
   * @return the PKCS#11 mechanisms used by this key-pair generator.
   */
  protected Mechanism[] getUsedMechanisms() {
    // Generate and memorize the mechanisms only if the method was not
    // yet called.
    if (usedMechanisms_ == null) {
        // Create the mechanism to be used.
        Mechanism mechanism = (Mechanism)this.getMechanism().clone();
        // The mechanism is cloned before its parameters are cleared, so the shared constant from
        // getMechanism is left unchanged.
        mechanism.setParameters(null);
        Mechanism[] usedMechanisms = { mechanism };
        usedMechanisms_ = usedMechanisms;
    }
    return usedMechanisms_;
  } // end of getUsedMechanisms() method

/**
 * Initializes this key-pair generator for a certain bit
 * size by providing the default specs for that key length.
 *
 * @param bitLength
 *                the size in bits of the key to be generated.
 * @param random
 *               the <code>SecureRandom</code> instance to use
 * for initializing the key-pair generator.
 */
  public void initialize(int bitLength, SecureRandom random)
      throws InvalidParameterException
  {
    // The random source is ignored; generation runs on the token.
    PKCS11KeyPairGenerationSpec defaultSpec =
                                        getDefaultPkcs11Spec(IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(getAlgorithmName(), bitLength));
    try {
      initialize(defaultSpec, null);
    } catch(InvalidAlgorithmParameterException e) {
      // The checked exception is rewrapped because this overload may only throw
      // InvalidParameterException.
      throw(new InvalidParameterException(e.toString()));
    }
  }// end of initialize method

  /**
   * Initializes this key-pair generator with the given parameters.
   *
   * @param params
   *                the parameters to use to generate  the key-pair .
   * @param random
   *               the <code>SecureRandom</code> instance to use
   * for initializing the key-pair generator.
   */
  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException
  {
    // Check that we have a PKCS11 spec, if not, use the default
    // templates for the given parameters.
    if (params != null && params instanceof PKCS11KeyPairGenerationSpec) {
        // Only a PKCS11KeyPairGenerationSpec has its inner algorithm spec validated; other types
        // go to the global key handler.
        keyPairGenerationSpec_=
              (PKCS11KeyPairGenerationSpec)params;
        //Validate the given algorithm specs.
        validateAlgorithmParameterSpec(this.keyPairGenerationSpec_.getAlgorithmParameterSpec());
    } else {//Otherwise just use the default
      // Other parameter types, including null, are passed to the global key handler to choose
      // default templates.
      keyPairGenerationSpec_ = getDefaultPkcs11Spec(IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(getAlgorithmName(), params));
    }
    // Memorize the token manager from the key-pair generation specification.
    this.tokenManager_=keyPairGenerationSpec_.getTokenManager();
    // A session is opened right away, so token or login errors show up in initialize rather than
    // in generateKeyPair.
    initializePkcs11Operation();
    // This is reached only when session setup succeeded.
    initialized_ = true;
  }// end of initialize method

  /**
   * Initializes the PKCS#11 operation by obtaining a session from the
   * token manager.
   */
  protected void initializePkcs11Operation() {
    initializeSession();
    pkcs11OperationInitialized_=true;
  }// end of initializePkcs11Operation method

  /**
   * Initializes the PKCS#11 session for this key-pair generator.
   */
    protected void initializeSession()
    {
        try {
            if (session_ == null) {
                // The spec's session flag is turned around here: a read-only request asks for
                // getSession(false).
                session_ = (keyPairGenerationSpec_.isUseROSession()) ?
                    tokenManager_.getSession(false) :
                    tokenManager_.getSession(true);
            }
            if (keyPairGenerationSpec_.isUseUserSession()) {
                // The session is authorized on every call, including when an existing session is
                // reused.
                tokenManager_.makeAuthorizedSession(session_, null);
            }
        }
        catch (TokenException tex) {
            throw new IAIKPkcs11Exception(tex.toString());
        }
    } //end of initializeSession() method

  // Retuns boolean, true if supported, false if not.
  public boolean isSupportedBy(TokenManager tokenManager) {
       // A TokenException during the query reports the mechanism as unsupported, not as an error.
       boolean retf = true;
       try {
           retf = tokenManager.isMechanismFeatureSupported( getUsedMechanisms(),
                                                 getUsedMechanismFeatures()   );
       } catch( TokenException tex ) {
           retf = false;
       } // end of try catch block.
       return( retf );
   } // end of isSupportedBy method

  /**
   * Validates the given algorithm-specific parameters.
   *
   * By default, no algorithm-specific parameters are accepted.
   * Derived classes may override this method to provide different behavior,
   * e.g., if the class accepts algorithm-specific parameter objects.
   *
   * @param algorithmParameterSpec the algorithm-specific parameters to be
   * validated.
   *
   * @exception InvalidAlgorithmParameterException if a specified parameter
   * may be invalid for the implemented key-pair generation algorithm.
   */
  protected void validateAlgorithmParameterSpec(
    AlgorithmParameterSpec algorithmParameterSpec)
        throws InvalidAlgorithmParameterException
  {
    // By default any non-null parameter is rejected; subclasses that accept a spec type override
    // this.
    if (algorithmParameterSpec != null) {
      throw new InvalidAlgorithmParameterException(
        "This key-pair generator does not accept parameters.");
    }
  }// end method validateAlgorithmParameterSpec

}// end of PKCS11KeyPairGenerator class.
