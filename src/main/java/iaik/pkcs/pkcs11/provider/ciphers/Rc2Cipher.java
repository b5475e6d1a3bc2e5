/*
 * Provides RC2 encryption with a PKCS#11 token key, and must also pass the RC2 effective key bits
 * (plus an IV in CBC) to the token. pkcs11Init validates the operation mode and the key, stores
 * the caller's RC2ParameterSpec and marks it changed, then calls getMechanism. getMechanism
 * rebuilds the mechanism only when the mode, padding or spec has changed. It attaches
 * RC2Parameters for ECB or RC2CbcParameters for CBC, then clears those flags so later calls reuse
 * the cached mechanism. The key size comes from the key object's length attribute in bytes,
 * converted to bits.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.RC2CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * This class is a RC2 cipher, backed up by a PKCS#11 token.
 *
 */
public class Rc2Cipher extends BlockCipher {
  
  private static final boolean DEBUG = false;

  /**
   * The name of this cipher.
   */
  protected static final String CIPHER_NAME = "RC2";

  /**
   * Default mechanism.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.RC2_ECB;

  /**
   * The cipher modes supported by this cipher mapped to their corresponding 
   * mechanisms.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * RC2 parameter spec.
   */
  protected RC2ParameterSpec rc2ParameterSpec_;
  
  /**
   * Indicates whether RC2ParameterSpec has been changed.
   */
  protected boolean rc2ParameterSpecChanged_;

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject (Key keyObject)
    throws InvalidKeyException
  {
    if (keyObject == null)
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    if (!(keyObject instanceof RC2SecretKey))
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC2SecretKey");
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getAlgorithmName()
   */
  protected String getAlgorithmName ()
  {
    return CIPHER_NAME;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getDefaultMechanism()
   */
  protected Mechanism getDefaultMechanism ()
  {
    return DEFAULT_MECHANISM;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getMechanism()
   */
  protected Mechanism getMechanism ()
  {
    // Any of the three flags forces a rebuild; if none is set, the mechanism cached in mechanism_
    // is returned unchanged.
    if ((modeChanged_) || (paddingChanged_) || (rc2ParameterSpecChanged_)) {
      Mechanism mechanism = null;
      try {
        mechanism = getMechanismForModeAndPadding ();
      } catch (NoSuchAlgorithmException ex) {
        // A lookup failure is kept as a null mechanism, which pkcs11Init turns into an exception
        // for an unsupported mode and padding.
        mechanism = null;
      }
      // Mode names are matched ignoring case; with no spec, or with a mode other than ECB or CBC,
      // the mechanism is used without any parameters set here.
      if ((mechanism != null) && (mode_.equalsIgnoreCase ("ecb")) && (rc2ParameterSpec_ != null)) {
        // set parameters in mechanism
        int effectiveKeyBits = rc2ParameterSpec_.getEffectiveKeyBits ();
        RC2Parameters mechanismParameters = new RC2Parameters (effectiveKeyBits);
        mechanism.setParameters (mechanismParameters);
      } else if ((mechanism != null) && (mode_.equalsIgnoreCase ("cbc")) && (rc2ParameterSpec_ != null)) {
        // set parameters in mechanism
        int effectiveKeyBits = rc2ParameterSpec_.getEffectiveKeyBits ();
        // CBC needs two values: the effective key bits from the spec and its IV, which pkcs11Init
        // has checked to be non-null.
        byte[] iv = rc2ParameterSpec_.getIV ();
        RC2CbcParameters mechanismParameters = new RC2CbcParameters (effectiveKeyBits, iv);
        mechanism.setParameters (mechanismParameters);
      }
      mechanism_ = mechanism;
      // Clearing the flags after storing the result makes the next call return mechanism_
      // directly, until a mode, padding or spec change sets a flag again.
      modeChanged_ = false;
      paddingChanged_ = false;
      rc2ParameterSpecChanged_ = false;
    }
    return mechanism_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getModePaddingMechanisms()
   */
  protected Hashtable getModePaddingMechanisms ()
  {
    if (cipherModePaddingMechansims_ == null) {
      Hashtable map = new Hashtable(3);
      map.put("ecb/nopadding", Mechanism.RC2_ECB);
      map.put("cbc/nopadding", Mechanism.RC2_CBC);
      // PKCS5 padding is mapped only for CBC; ECB is offered only without padding.
      map.put("cbc/pkcs5padding", Mechanism.RC2_CBC_PAD);

      cipherModePaddingMechansims_ = map;
    }
    return cipherModePaddingMechansims_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms ()
  {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {
        Mechanism.RC2_CBC_PAD, Mechanism.RC2_ECB, Mechanism.RC2_CBC
      };
    }

    return usedMechanisms_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize ()
  {
    return 8;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetKeySize(java.security.Key)
   */
  protected int pkcs11GetKeySize (java.security.Key key)
    throws InvalidKeyException
  {
    if (key == null)
      throw new NullPointerException ("Argument \"key\" must not be null.");

    int keySize = -1;
  
    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey pkcs11Key = (IAIKPKCS11SecretKey) key;
      SecretKey keyObject = (SecretKey) pkcs11Key.getKeyObject();
      if (keyObject instanceof RC2SecretKey) {
        // The length attribute is in bytes, and shifting left by 3 multiplies by 8, so a 16-byte
        // key gives 128 bits.
        keySize = ((RC2SecretKey) keyObject).getValueLen ().getLongValue ().intValue () << 3;
      }
      else
        throw new InvalidKeyException ("The provided IAIKPKCS11SecretKey must contain a RC2 secret key but contains: " + keyObject.toString ());
    }
    else
      throw new InvalidKeyException ("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString ());

    return keySize;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetOutputSize(int)
   */
  protected int pkcs11GetOutputSize (int inputLength)
  {
    int outputLength = -1;
    // Negative input returns -1; otherwise 15 bytes of headroom are added, so 8 bytes give 23.
    if (inputLength >= 0) {
      // we do not know about any padding at this point, so add to be safe
      outputLength = inputLength + 15;
    }
    return outputLength;    
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11Init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void pkcs11Init (int mode, java.security.Key key, AlgorithmParameterSpec parameterSpecs, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // Only the four javax.crypto.Cipher operation modes are accepted; anything else fails before
    // any state of this object is changed.
    if ((mode != Cipher.ENCRYPT_MODE) &&
        (mode != Cipher.DECRYPT_MODE) &&
        (mode != Cipher.WRAP_MODE) &&
        (mode != Cipher.UNWRAP_MODE))
      throw new IAIKPkcs11Exception ("Unknown operation mode: " + mode);
    
    operationMode_ = mode;

    // check for key to contain a valid IAIKPKCS11SecretKey object
    if (!(key instanceof IAIKPKCS11SecretKey))
      throw new InvalidKeyException ("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    key_ = (IAIKPKCS11SecretKey) key;
    keyObject_ = key_.getKeyObject ();
    // Throws InvalidKeyException unless the wrapped token object is an RC2 secret key, or
    // NullPointerException if that object is null.
    checkKeyObject (keyObject_);
    
    // process parameter specs
    if (mode_.equalsIgnoreCase ("ecb")) {
      // ECB still needs an RC2ParameterSpec because the effective key bits come from it; a null
      // spec or any other spec type is rejected.
      if ((parameterSpecs == null) || (!(parameterSpecs instanceof RC2ParameterSpec)))
        throw new InvalidAlgorithmParameterException ("RC2ParameterSpec required, but parameterSpecs is: " + parameterSpecs);
      rc2ParameterSpec_ = (RC2ParameterSpec) parameterSpecs;
      // Marking the spec as changed forces the following getMechanism call to rebuild the
      // mechanism with these new parameters instead of reusing the cached one.
      rc2ParameterSpecChanged_ = true;
    } else if (mode_.equalsIgnoreCase ("cbc")) {
      if ((parameterSpecs == null) || (!(parameterSpecs instanceof RC2ParameterSpec)))
        throw new InvalidAlgorithmParameterException ("RC2ParameterSpec required, but parameterSpecs is: " + parameterSpecs);
      rc2ParameterSpec_ = (RC2ParameterSpec) parameterSpecs;
      rc2ParameterSpecChanged_ = true;
      // CBC carries the IV in the spec itself, so a spec without an IV cannot be turned into
      // RC2CbcParameters.
      if (rc2ParameterSpec_.getIV () == null)
        throw new InvalidAlgorithmParameterException ("Initialization vector required in RC2ParameterSpec in CBC mode, in the given RC2ParameterSpec it is null.");
    }
    // determine mechanism from mode and padding
    mechanism_ = getMechanism ();
    // A null here means the lookup in getMechanism failed or returned no mechanism for the current
    // mode and padding.
    if (mechanism_ == null)
      throw new IAIKPkcs11Exception ("The currently selected combination of mode and padding is not supported: " + mode_ + "/" + padding_);
    
    // initialize PKCS#11 cipher
    initialize ();
  }

}
