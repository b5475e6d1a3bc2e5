/*
 * Maps a JCE-style mode and padding choice onto a PKCS#11 mechanism for block ciphers, and sets
 * the cipher up for one operation. Subclasses supply the table from lowercase "mode/padding"
 * strings to mechanisms, plus the block size and key checks. pkcs11Init validates the key and the
 * IV rules for the current mode, and may create an IV. It then stores key, mode and IV, and marks
 * the IV as changed. Next, getMechanism rebuilds the cached mechanism, cloned from the table with
 * the IV attached for CBC, before initialize() runs.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class BlockCipher extends PKCS11Cipher {

  private final static boolean DEBUG = false;

  protected final static String DEFAULT_MODE = "ECB";

  protected final static String DEFAULT_PADDING = "NoPadding";

  protected static Vector supportedModes_;
  protected static Vector supportedPaddings_;

  /**
   * Filled from the subclass override during construction; keys are lowercase "mode/padding"
   * strings such as "cbc/pkcs5padding".
   */
  protected Hashtable modePaddingMechanisms_ = this.getModePaddingMechanisms();
  protected IvParameterSpec ivParameterSpec_;
  /**
   * Set by pkcs11Init so that the next getMechanism call rebuilds the mechanism with the new IV,
   * even when mode and padding are unchanged.
   */
  protected boolean ivParameterSpecChanged_;

  public BlockCipher() {
    super();
    this.mode_ = this.getDefaultMode();
    this.padding_ = this.getDefaultPadding();
  }

  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    } else if (!(keyObject instanceof SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
    }
  }

  protected abstract Mechanism getDefaultMechanism();

  protected String getDefaultMode() {
    return BlockCipher.DEFAULT_MODE;
  }

  protected String getDefaultPadding() {
    return BlockCipher.DEFAULT_PADDING;
  }

  protected abstract Hashtable getModePaddingMechanisms();

  /**
   * Returns the cached mechanism unless mode, padding or IV has changed since the last rebuild. A
   * combination missing from the table yields null rather than an exception, which pkcs11Init
   * reports as unsupported.
   */
  protected Mechanism getMechanism() {
    Mechanism result;

    if (this.modeChanged_ || this.paddingChanged_ || this.ivParameterSpecChanged_) {

      Mechanism selectedMechanism;
      try {
        selectedMechanism = this.getMechanismForModeAndPadding();
      } catch (NoSuchAlgorithmException ex) {
        selectedMechanism = null;
      }

      // Only CBC carries an IV; in ECB the spec is always null after pkcs11Init, so the mechanism
      // has no parameters.
      if ((selectedMechanism != null) && this.mode_.equalsIgnoreCase("cbc")
          && (this.ivParameterSpec_ != null)) {
        byte[] iv = this.ivParameterSpec_.getIV();
        selectedMechanism.setParameters(new InitializationVectorParameters(iv));
      }

      this.mechanism_ = selectedMechanism;

      // Clearing all three flags together means later calls reuse this mechanism until one of them
      // is set again.
      this.modeChanged_ = false;
      this.paddingChanged_ = false;
      this.ivParameterSpecChanged_ = false;

      result = this.mechanism_;
    } else {
      result = this.mechanism_;
    }

    return result;
  }

  /**
   * Builds the lookup key case-insensitively: mode "CBC" with padding "PKCS5Padding" becomes
   * "cbc/pkcs5padding". A missing key and a key mapped to null both throw
   * NoSuchAlgorithmException.
   */
  protected Mechanism getMechanismForModeAndPadding() throws NoSuchAlgorithmException {
    Mechanism selectedMechanism = null;

    StringBuffer buffer = new StringBuffer(16);
    buffer.append(this.mode_);
    buffer.append('/');
    buffer.append(this.padding_);
    String modePadding = buffer.toString().toLowerCase();

    if (this.modePaddingMechanisms_.containsKey(modePadding)) {
      selectedMechanism = (Mechanism) this.modePaddingMechanisms_.get(modePadding);
      if (selectedMechanism != null) {
        // getMechanism sets parameters on this clone, not on the table entry, which every instance
        // of the subclass shares through a static table.
        selectedMechanism = (Mechanism) selectedMechanism.clone();
      } else {
        throw (new NoSuchAlgorithmException("Combination of mode and padding not supported: " + modePadding));
      }
    } else {
      throw (new NoSuchAlgorithmException("Combination of mode and padding not supported: " + modePadding));
    }

    return selectedMechanism;
  }

  /**
   * Each row pairs encrypt and decrypt features, and there are three rows to match the three
   * mechanisms each subclass lists in getUsedMechanisms. All rows share the same two MechanismInfo
   * objects.
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (this.usedMechanismInfos_ == null) {
      MechanismInfo encryptMechanismFeatures = new MechanismInfo();
      encryptMechanismFeatures.setEncrypt(true);

      MechanismInfo decryptMechanismFeatures = new MechanismInfo();
      decryptMechanismFeatures.setDecrypt(true);

      this.usedMechanismInfos_ = new MechanismInfo[][] {
        { encryptMechanismFeatures, decryptMechanismFeatures },
        { encryptMechanismFeatures, decryptMechanismFeatures },
        { encryptMechanismFeatures, decryptMechanismFeatures } };
    }
    return this.usedMechanismInfos_;
  }

  /**
   * Null gives false. The static list is built on first use and compared against the lowercased
   * mode, so "CBC" and "cbc" both pass.
   */
  protected boolean isModeSupported(String mode) {
    boolean modeSupported = false;

    if (mode != null) {
      if (BlockCipher.supportedModes_ == null) {
        Vector supportedModes = new Vector(2);
        supportedModes.add("ecb");
        supportedModes.add("cbc");

        BlockCipher.supportedModes_ = supportedModes;
      }
      modeSupported = BlockCipher.supportedModes_.contains(mode.toLowerCase());
    }

    return modeSupported;
  }

  protected boolean isPaddingSupported(String padding) {
    boolean paddingSupported = false;

    if (padding != null) {
      if (BlockCipher.supportedPaddings_ == null) {
        Vector supportedPaddings = new Vector(2);
        supportedPaddings.add("nopadding");
        supportedPaddings.add("pkcs5padding");

        BlockCipher.supportedPaddings_ = supportedPaddings;
      }
      paddingSupported = BlockCipher.supportedPaddings_.contains(padding.toLowerCase());
    }

    return paddingSupported;
  }

  protected byte[] pkcs11GetIV() {
    byte[] iv = null;

    if (this.ivParameterSpec_ != null) {
      iv = this.ivParameterSpec_.getIV();
    }

    return iv;
  }

  /**
   * Turns a missing class into an error, because the IvParameterSpec class is expected to be on
   * the classpath.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Cached after the first lookup in pkcs11Init, so Class.forName runs at most once per class load
   * in the common case.
   */
  static Class ivParameterSpecClass;

  /**
   * With an IV and no cached parameters, it fetches an AlgorithmParameters object for the
   * algorithm name from the delegate provider and initialises it from the IV. Without an IV it
   * returns whatever is cached, which may be null.
   */
  protected AlgorithmParameters pkcs11GetParameters() {
    AlgorithmParameters parameters = this.parameters_;

    if (this.ivParameterSpec_ != null) {

      if ((parameters = this.parameters_) == null) {
        if ((parameters = this.parameters_ = this.getDelegateProvider().getParameters(this.getAlgorithmName())) == null) {
          throw (new IAIKPkcs11Exception("No algorithm parameters implementation available from software delegate"));
        }
        try {
          parameters.init(this.ivParameterSpec_);
        } catch (InvalidParameterSpecException ex) {
          throw (new IAIKPkcs11Exception("Could not convert IV parameter spec to parameters: " + ex));
        }
      }
    }

    return parameters;
  }

  protected void pkcs11Init(int operationMode, java.security.Key key, AlgorithmParameters parameters, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException {
    try {

      AlgorithmParameterSpec parameterSpecs;
      if (parameters != null) {
        parameterSpecs = parameters.getParameterSpec(ivParameterSpecClass != null ? ivParameterSpecClass
            : (ivParameterSpecClass = classForName("javax.crypto.spec.IvParameterSpec")));
      } else {
        parameterSpecs = null;
      }

      // The spec overload resets parameters_ to null, so the caller's parameters are stored only
      // after it returns; reversing these lines would lose them.
      this.pkcs11Init(operationMode, key, parameterSpecs, random);

      this.parameters_ = parameters;
    } catch (InvalidParameterSpecException ex) {
      throw (new InvalidAlgorithmParameterException(ex.toString()));
    }
  }

  /**
   * Accepts encrypt, decrypt, wrap and unwrap only, and only keys wrapped as IAIKPKCS11SecretKey
   * whose key object passes the subclass check.
   */
  protected void pkcs11Init(int operationMode, java.security.Key key, AlgorithmParameterSpec parameterSpecs, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException {
    if ((operationMode == Cipher.ENCRYPT_MODE) || (operationMode == Cipher.DECRYPT_MODE)
        || (operationMode == Cipher.WRAP_MODE) || (operationMode == Cipher.UNWRAP_MODE)) {
      if (key instanceof IAIKPKCS11SecretKey) {

        IAIKPKCS11Key iaikKey = (IAIKPKCS11SecretKey) key;
        Key keyObject = iaikKey.getKeyObject();

        this.checkKeyObject(keyObject);

        // only CBC mode uses an IV
        boolean useIV = this.mode_.equalsIgnoreCase("cbc");

        // ECB rejects any parameter spec at all, even an IvParameterSpec.
        if (this.mode_.equalsIgnoreCase("ecb") && (parameterSpecs != null)) {
          throw new InvalidAlgorithmParameterException(
            "AlgorithmParameterSpec not supported in ECB mode, but parameterSpecs is: " + parameterSpecs);
        } else if (useIV) {
          // is the algorithm parameter spec. set?
          if ((operationMode == Cipher.ENCRYPT_MODE) && (parameterSpecs == null)) {

            // no iv supplied -> generate one
            java.security.SecureRandom secureRandom = this.getDelegateProvider().getSecureRandom(null);

            // The IV is one block long; for a 16-byte block cipher this gives a 16-byte random IV
            // from the delegate's SecureRandom.
            int blockSize = this.pkcs11GetBlockSize();
            if (blockSize < 0) {
              throw (new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher"));
            }

            byte[] iv = new byte[blockSize];
            secureRandom.nextBytes(iv);

            // generate algorithm spec.
            parameterSpecs = new IvParameterSpec(iv);
          }

          // check if parameterSpecs is of type IvParameterSpec
          if ((parameterSpecs == null) || !(parameterSpecs instanceof IvParameterSpec)) {
            // Decrypt, wrap or unwrap in CBC without a spec fail here, because an IV is generated
            // only for encryption.
            throw new InvalidAlgorithmParameterException(
              "AlgorithmParameterSpec IvParameterSpec required in CBC mode, but parameterSpecs is: " + parameterSpecs);
          }
        }

        this.key_ = iaikKey;
        this.keyObject_ = keyObject;
        this.operationMode_ = operationMode;
        this.ivParameterSpec_ = (IvParameterSpec) parameterSpecs;
        // Dropping the cached parameters makes pkcs11GetParameters rebuild them from the new IV.
        this.parameters_ = null;
        this.ivParameterSpecChanged_ = true;
        // The changed flag set just above must come first, or getMechanism could return a
        // mechanism carrying the previous IV.
        this.mechanism_ = this.getMechanism();

        if (this.mechanism_ != null) {
          this.initialize();
        } else {
          throw (new IAIKPkcs11Exception("The currently selected combination of mode and padding is not supported: "
            + this.mode_ + "/" + this.padding_));
        }

      } else {
        throw (new InvalidKeyException("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!"));
      }
    } else {
      throw (new IAIKPkcs11Exception("Unknown operation mode: " + operationMode));
    }
  }

  protected abstract int pkcs11GetBlockSize();

  protected abstract int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException;

} // BlockCipher
