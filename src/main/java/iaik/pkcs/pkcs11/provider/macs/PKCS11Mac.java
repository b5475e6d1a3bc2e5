/*
 * Implements a JCE MacSpi that computes MACs on a PKCS#11 token, or through a software Mac from a
 * delegate provider when the key does not belong to this provider. engineInit chooses the path by
 * key type and records the choice in currentKeyIsSoftwareKey_, and every later engine call checks
 * that flag. On the token path, pkcs11Init stores the key and starts signInit on a session.
 * Updates hold a single chunk in buffer_ until a second chunk arrives, then switch to signUpdate.
 * pkcs11DoFinal ends with sign or signFinal and always releases the session, so the next update or
 * doFinal runs signInit again. Subclasses supply the mechanism, the algorithm name and the MAC
 * length.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

public abstract class PKCS11Mac extends MacSpi implements PKCS11EngineClass
{
  private final static boolean DEBUG = false;

  /**
   * Session that carries the running sign operation; it is null before the first init and after
   * finalizePkcs11Operation releases it.
   */
  protected Session session_;

  /**
   * Taken from the key in initializeSession; when set, it also selects the delegate provider in
   * initializeSoftwareDelegate.
   */
  protected TokenManager tokenManager_;

  protected IAIKPKCS11SecretKey key_;

  protected SecretKey keyObject_;

  /**
   * Set once pkcs11Init has succeeded and stays true across operations; the update and doFinal
   * paths refuse to run without it.
   */
  protected boolean initialized_;

  /**
   * True between signInit and the end of the operation; when false, the next update or doFinal
   * starts signInit again on a new session.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * True once data has gone to the token through signUpdate, so the operation must end with
   * signFinal and not with a one-shot sign.
   */
  protected boolean updateUsed_;

  /**
   * Holds the first chunk of data unsent, so that a MAC over a single update reaches the token in
   * one sign call.
   */
  protected byte[] buffer_;

  protected boolean currentKeyIsSoftwareKey_;

  /**
   * Created on the first software key and reused for later ones.
   */
  protected Mac softwareDelegate_;

  protected Mechanism[] usedMechanisms_;

  protected MechanismInfo[][] usedMechanismInfos_;

  protected PKCS11Mac()
  {
  }

  /**
   * Throws NullPointerException for a null object and InvalidKeyException for any object that is
   * not a SecretKey.
   */
  protected void checkKeyObject(Key pkcs11Key)
      throws InvalidKeyException
  {
    if (pkcs11Key == null) {
      throw new NullPointerException(
          "Argument \"keyObject\" must not be null.");
    }
    if (!(pkcs11Key instanceof SecretKey)) {
      throw new InvalidKeyException(
          "PKCS#11 key object inside IAIKPKCS11SecretKey must be "
              + "of type SecretKey");
    }
  }

  /**
   * Like every engine method here, follows the path chosen at the last init; if delegation was
   * turned off after a software key was set, it throws IAIKPkcs11Exception instead of using the
   * delegate.
   */
  protected byte[] engineDoFinal()
      throws IllegalStateException
  {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        return softwareDelegate_.doFinal();
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    }
    return pkcs11DoFinal();
  }

  protected int engineGetMacLength()
  {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        return softwareDelegate_.getMacLength();
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    }
    return pkcs11GetMacLength();
  }

  protected void engineInit(java.security.Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // The value returned by the global key handler, not the caller's key, decides which path is
    // taken.
    key = IAIKPkcs11.getGlobalKeyHandler().handleMacKey(getAlgorithmName(),
        key);

    if (key instanceof IAIKPKCS11Key) {
      pkcs11Init(key, params);
      // Set only after pkcs11Init returns, so a failed init leaves the previous setting in place.
      currentKeyIsSoftwareKey_ = false;
    } else {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        if (softwareDelegate_ == null) {
          initializeSoftwareDelegate();
        }
        softwareDelegate_.init(key, params);
        currentKeyIsSoftwareKey_ = true;
      } else {
        throw new InvalidKeyException("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    }
  }

  /**
   * On the token path, pkcs11Reset drops any started operation and begins a new signInit.
   */
  protected void engineReset()
  {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.reset();
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    } else {
      pkcs11Reset();
    }
  }

  protected void engineUpdate(byte input)
      throws IllegalStateException
  {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.update(input);
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    } else {
      pkcs11Update(input);
    }
  }

  protected void engineUpdate(byte[] input, int offset, int length)
      throws IllegalStateException
  {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        softwareDelegate_.update(input, offset, length);
      } else {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
    } else {
      pkcs11Update(input, offset, length);
    }
  }

  /**
   * Releases a session still held when the engine is collected.
   */
  protected void finalize()
      throws Throwable
  {
    if (session_ != null) {
      finalizePkcs11Operation();
    }
    super.finalize();
  }

  /**
   * An operation that still has signInit active gets its session closed through closeSession;
   * otherwise the session is handed to disposeSession. Either way session_ is cleared, so
   * initializeSession fetches a new one next time.
   */
  protected void finalizePkcs11Operation()
  {
    if (pkcs11OperationInitialized_) {
      pkcs11OperationInitialized_ = false;

      tokenManager_.closeSession(session_);
      session_ = null;
    } else {
      pkcs11OperationInitialized_ = false;

      tokenManager_.disposeSession(session_);
      session_ = null;
    }
  }

  protected abstract String getAlgorithmName();

  protected abstract Mechanism getMechanism();

  /**
   * Built once as a single row, matching the single entry of getUsedMechanisms, with one
   * MechanismInfo flagged for sign and one flagged for verify.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    if (usedMechanismInfos_ == null) {
      MechanismInfo signMechanismInfo = new MechanismInfo();
      signMechanismInfo.setSign(true);
      MechanismInfo verifyMechanismInfo = new MechanismInfo();
      verifyMechanismInfo.setVerify(true);
      usedMechanismInfos_ = new MechanismInfo[][] {
          new MechanismInfo[] { signMechanismInfo, verifyMechanismInfo } };
    }

    return usedMechanismInfos_;
  }

  protected Mechanism[] getUsedMechanisms()
  {
    if (usedMechanisms_ == null) {
      Mechanism mechanism = (Mechanism) getMechanism().clone();
      // the feature check is done on the bare mechanism, without parameters
      mechanism.setParameters(null);

      usedMechanisms_ = new Mechanism[] { mechanism };
    }

    return usedMechanisms_;
  }

  /**
   * Token errors from signInit become InvalidKeyException so that engineInit reports them through
   * its declared exception; the flags are set only after signInit succeeds.
   */
  protected void initialize()
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    try {
      initializePkcs11Operation();
    } catch (TokenException ex) {
      throw new InvalidKeyException(ex.toString());
    }

    initialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Requires key_ from pkcs11Init. Opens or reuses a session, starts signInit with the subclass
   * mechanism and clears the buffering state for a new MAC.
   */
  protected void initializePkcs11Operation()
      throws TokenException
  {
    initializeSession();

    session_.signInit(getMechanism(), key_.getKeyObject());

    pkcs11OperationInitialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Keeps session_ if one is still held, otherwise asks the key's token manager for one with
   * getSession(false); the session is then made authorized, and token errors become the unchecked
   * IAIKPkcs11Exception.
   */
  protected void initializeSession()
  {
    tokenManager_ = key_.getTokenManager();

    try {
      if (session_ == null) {
        session_ = tokenManager_.getSession(false);
      }

      tokenManager_.makeAuthorizedSession(session_, null);

    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Prefers the delegate provider of the token manager last used for a token key and falls back to
   * the global one; a null Mac from the provider becomes an IAIKPkcs11Exception.
   */
  protected void initializeSoftwareDelegate()
  {
    DelegateProvider delegateProvider;

    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithmName = getAlgorithmName();
    softwareDelegate_ = delegateProvider.getMac(algorithmName);
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate MAC engine for "
          + algorithmName);
    }
  }

  /**
   * Asks the token manager whether it offers the used mechanisms with the listed features; a
   * TokenException yields false.
   */
  public boolean isSupportedBy(TokenManager tokenManager)
  {
    boolean result = false;
    try {
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // ignore and return false
      if (DEBUG) {
        ex.printStackTrace();
      }
    }

    return result;
  }

  protected byte[] pkcs11DoFinal()
      throws IllegalStateException
  {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialzed");
    }

    // After a previous doFinal the session is gone, so a doFinal with no data in between starts a
    // new signInit and then finishes it through signFinal.
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 signature for next operation: "
                + ex.toString());
      }
    }

    byte[] result = null;

    try {
      // Example: update(a) then doFinal makes one sign(a) call; update(a), update(b) then doFinal
      // sends a and b through signUpdate and ends with signFinal.
      if (updateUsed_ || buffer_ == null) {
        result = session_.signFinal();
        // Clearing the flag makes the finally block use disposeSession; after a one-shot sign the
        // flag stays true, so closeSession is used.
        pkcs11OperationInitialized_ = false;
      } else {
        // all data came in a single update, so it is signed in one step
        result = session_.sign(buffer_);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    } finally {
      // Runs on failure too, so every doFinal releases the session and leaves the engine ready for
      // another MAC with the same key.
      finalizePkcs11Operation();
    }

    return result;
  }

  protected abstract int pkcs11GetMacLength();

  /**
   * Accepts only an IAIKPKCS11SecretKey and ignores params here; subclasses read the params before
   * they call this method.
   */
  protected void pkcs11Init(java.security.Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (key instanceof IAIKPKCS11SecretKey) {
      key_ = (IAIKPKCS11SecretKey) key;
    } else {
      throw new InvalidKeyException("key must be of type "
          + IAIKPKCS11SecretKey.class.getName() + "!");
    }

    keyObject_ = (SecretKey) key_.getKeyObject();
    checkKeyObject(keyObject_);

    if (session_ != null) {
      finalizePkcs11Operation();
    }

    initialize();
  }

  /**
   * Requires key_ from an earlier pkcs11Init. Drops any started operation together with its
   * session and starts signInit on a new session; on failure the session is released and an
   * IAIKPkcs11Exception is thrown.
   */
  protected void pkcs11Reset()
  {
    if (session_ != null) {
      finalizePkcs11Operation();
    }

    try {
      initializePkcs11Operation();
    } catch (TokenException ex) {
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 MAC: "
          + ex.toString());
    }

    initialized_ = true;
    updateUsed_ = false;
    buffer_ = null;
  }

  /**
   * Wraps the byte in a one-element array and follows the same buffering rule as the array
   * variant.
   */
  protected void pkcs11Update(byte input)
      throws IllegalStateException
  {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialized!");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 signature for next operation: "
                + ex.toString());
      }
    }

    byte[] data = new byte[1];
    data[0] = input;

    if (updateUsed_ || buffer_ != null) {
      // pass any buffered data on first, then continue the multi-part operation
      try {
        if (buffer_ != null) {
          session_.signUpdate(buffer_);
          buffer_ = null;
        }

        session_.signUpdate(data);
        updateUsed_ = true;
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    } else {
      // The first chunk of an operation is only kept here; nothing reaches the token yet.
      buffer_ = data;
    }
  }

  protected void pkcs11Update(byte[] input, int offset, int length)
      throws IllegalStateException
  {
    if (!initialized_) {
      throw new IllegalStateException("MAC not initialized!");
    }

    if (input == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }

    // Only the upper bound is checked; for example, offset 4 and length 8 on a 10-byte array fail
    // because 12 > 10.
    if (offset + length > input.length) {
      throw new IllegalArgumentException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    }

    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 signature for next operation: "
                + ex.toString());
      }
    }

    byte[] data = null;
    // The whole array is cloned and a slice is copied, so buffer_ never refers to the caller's
    // own array.
    if (offset == 0 && length == input.length) {
      data = input.clone();
    } else {
      data = new byte[length];
      System.arraycopy(input, offset, data, 0, length);
    }

    if (updateUsed_ || buffer_ != null) {
      // pass any buffered data on first, then continue the multi-part operation
      try {
        if (buffer_ != null) {
          session_.signUpdate(buffer_);
          buffer_ = null;
        }

        session_.signUpdate(data);
        updateUsed_ = true;
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating MAC: " + ex);
      }
    } else {
      // A first chunk kept here is sent later by signUpdate if more data follows, or by sign at
      // doFinal.
      buffer_ = data;
    }
  }
}
