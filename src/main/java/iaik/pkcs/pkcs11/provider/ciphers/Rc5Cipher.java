package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.RC5CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * This is the PKCS#11 based implementation of the JCE Engine for the RC5 cipher algorithms.
 *
 */
public class Rc5Cipher extends BlockCipher {

  /**
   * Debug switch of this class.
   */
  private final static boolean DEBUG = false;

  /**
   * Name of the cipher algorithm to implement as used by the JCE.
   */
  protected final static String CIPHER_NAME = "RC5";

  /**
   * Default mechanism used by the PKCS#11 calls.
   */
  protected final static Mechanism DEFAULT_MECHANISM = Mechanism.RC5_ECB;

  /**
   * A list of supported mode/padding combinations by this algorithm a mapping from
   * mode/padding String to the a PKCS#11 Mechanism code.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * The current RC5 parameter spec used by this cipher instance.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;

  /**
   * Set to true if rc5ParameterSpec changed.
   */
  protected boolean rc5ParameterSpecChanged_;

  /**
   * Checks that the specified key object is of a type that can be used with this cipher implementation.
   * If it is not of the correct type (in this case RC5SecretKey), an InvalidKeyException is thrown. 
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof RC5SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC5SecretKey");
    }
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getDefaultMechanism()
   */
  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getMechanism()
   */
  protected Mechanism getMechanism() {
    // The mechanism is rebuilt only when mode, padding or the RC5 spec changed since the last
    // call; otherwise the cached mechanism_ is returned, so every setter of those fields must
    // raise its flag or stale parameters are reused.
    if (modeChanged_ || paddingChanged_ || rc5ParameterSpecChanged_) {
      
      Mechanism mechanism = null;
      try {
        mechanism = getMechanismForModeAndPadding();
      } catch (NoSuchAlgorithmException ex) {
        // An unsupported mode/padding combination yields a null mechanism here; pkcs11Init turns
        // that null into an IAIKPkcs11Exception.
        mechanism = null;
      }
      // Add other parameters to Mechanism
      if ((mechanism != null) && mode_.equalsIgnoreCase("ecb") && (rc5ParameterSpec_ != null)) {
        int wordsize = rc5ParameterSpec_.getWordSize(); 
        int rounds = rc5ParameterSpec_.getRounds(); 
        RC5Parameters params = new RC5Parameters(wordsize, rounds);
        mechanism.setParameters(params);
      } else if ((mechanism != null) && mode_.equalsIgnoreCase("cbc") && (rc5ParameterSpec_ != null)) {
        int wordsize = rc5ParameterSpec_.getWordSize(); 
        int rounds = rc5ParameterSpec_.getRounds();
        byte[] iv = rc5ParameterSpec_.getIV(); 
        RC5CbcParameters params = new RC5CbcParameters(wordsize, rounds, iv);
        mechanism.setParameters(params);
      }
      
      mechanism_ = mechanism;
 
      // Flags are cleared only after mechanism_ is stored, so a failed lookup is cached as null
      // until one of them changes again.
      modeChanged_ = false;
      paddingChanged_ = false;
      rc5ParameterSpecChanged_ = false;
    }
    return mechanism_;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getModePaddingMechanisms()
   */
  protected Hashtable getModePaddingMechanisms() {
    // Lazily built and shared by all instances; keys are lower-case "mode/padding" strings.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable modePaddingMechanisms = new Hashtable(3);
      
      // (mode, padding) -> mechanism
      modePaddingMechanisms.put("ecb/nopadding", Mechanism.RC5_ECB);
      modePaddingMechanisms.put("cbc/nopadding", Mechanism.RC5_CBC);
      modePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.RC5_CBC_PAD);
  
      cipherModePaddingMechansims_ = modePaddingMechanisms;
    } 

    return cipherModePaddingMechansims_;
  }

  /**
   * CAUTION: MUST return a Mechanisms array that covers all mechanisms returned
   * by getModePaddingMechanisms(), i.e. all mechanisms that are actually used! 
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms() {
    // Must stay in step with the table in getModePaddingMechanisms, as the method comment
    // requires.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {
        Mechanism.RC5_CBC_PAD,
        Mechanism.RC5_ECB,
        Mechanism.RC5_CBC
      };
    } 

    return usedMechanisms_;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize() {
    // Without an RC5 spec the block size is unknown and -1 is returned.
    int result = -1;
    if (rc5ParameterSpec_ != null) {
      // blocksize in bytes = (wordsize in bits * 2) / 8 = wordsize >> 2
      result = rc5ParameterSpec_.getWordSize();
      // A block is two words, so e.g. a word size of 32 bits gives 8 bytes.
      result = result >> 2;
    } 

    return result;
  }

  /**
   * Returns the key size in bits of the given RC5 key.
   * 
   * @param key The key to compute the key size from.
   * 
   * @return The key size in bits.
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    int result = -1;
    if (key instanceof IAIKPKCS11SecretKey) {
      SecretKey keyObj = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
      if (keyObj instanceof RC5SecretKey) {
        // The key length attribute is in bytes; e.g. a 16-byte key gives 128 bits.
        result = ((RC5SecretKey) keyObj).getValueLen().getLongValue().intValue() * 8;
      } else {
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a RC5 secret key "
            + "but contains: " + keyObj.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey "
          + "but it is: " + key.toString());
    }

    return result;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#pkcs11GetOutputSize(int)
   */
  protected int pkcs11GetOutputSize(int inputLength) {
    int result = -1;
    if (inputLength >= 0) {
      // Allows for up to two extra blocks minus one byte; e.g. input 10 with block size 8 gives 10
      // + 16 - 1 = 25.
      result = inputLength + (engineGetBlockSize() << 1) - 1;
    }
    return result;
  }

  /**
   * Initializes this RC5Cipher instance.
   */
  protected void pkcs11Init(int opmode, java.security.Key key, AlgorithmParameterSpec paramSpec,
      SecureRandom srandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
    // set opmode
    if ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.DECRYPT_MODE) ||
      (opmode == Cipher.WRAP_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      operationMode_ = opmode;
    } else {
      // Any opmode other than the four Cipher modes is rejected before the key is touched.
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
    }

    // set key object
    if (key instanceof IAIKPKCS11SecretKey) {
      key_ = (IAIKPKCS11SecretKey) key;
      keyObject_ = key_.getKeyObject();
      // Rejects a PKCS#11 key of any other type than RC5SecretKey before parameters are read.
      checkKeyObject(keyObject_);
    } else {
      throw new InvalidKeyException("key must be of type " +
          "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    
    // set RC5ParameterSpec and IV if required
    if (mode_.equalsIgnoreCase("ecb")) {
      // In ECB an RC5ParameterSpec is mandatory because word size and rounds must go to the token;
      // an IV in it is ignored here.
      if ((paramSpec != null) && (paramSpec instanceof RC5ParameterSpec)) {
        rc5ParameterSpec_ = (RC5ParameterSpec) paramSpec;
        // Setting the flag forces getMechanism to rebuild the mechanism with the new parameters.
        rc5ParameterSpecChanged_ = true;
      } else {
        throw new InvalidAlgorithmParameterException("RC5ParameterSpec required, but parameterSpecs is: " +
          paramSpec);
      }
    } else if (mode_.equalsIgnoreCase("cbc")) {
      if ((paramSpec != null) && (paramSpec instanceof RC5ParameterSpec)) {
        rc5ParameterSpec_ = (RC5ParameterSpec) paramSpec;
        rc5ParameterSpecChanged_ = true;
        // CBC cannot run without an IV, so a spec lacking one is refused even though it was
        // already stored.
        if (rc5ParameterSpec_.getIV() == null) {
          throw new InvalidAlgorithmParameterException(
              "Initialization vector required in RC5ParameterSpec in CBC mode, " +
              "in the given RC5ParameterSpec it is null."); 
        }
      } else {
        throw new InvalidAlgorithmParameterException("RC5ParameterSpec required, but parameterSpecs is: " +
          paramSpec);
      }
    }

    // set mechanism
    mechanism_ = getMechanism();
    // A null mechanism means the mode/padding pair is not in the supported table.
    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not " +
          "supported: " + mode_ + "/" + padding_);
    }
    // Runs only after key, spec and mechanism are all set, since initialization relies on them.
    initialize();
  }

}
