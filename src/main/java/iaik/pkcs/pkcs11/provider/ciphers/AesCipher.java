package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * AES block cipher over a PKCS#11 token; supports ECB and CBC without padding and CBC with PKCS#5
 * padding, mapped to the matching AES mechanisms.
 */
public class AesCipher extends BlockCipher {

  protected static final String CIPHER_NAME = "AES";

  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.AES_ECB;

  /**
   * Shared by all instances and filled lazily on first use; keys are lower-case "mode/padding"
   * strings.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * Check whether the given keyObject is a type that is supported by this Cipher.
   *
   * @param keyObject the PKCS#11 key object to check.
   * @throws InvalidKeyException if the given keyObject type is not supported by this Cipher.
   * @throws NullPointerException if the given keyObject is null.
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    } else if (!(keyObject instanceof AESSecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type AESSecretKey");
    }
  }

  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  protected Hashtable getModePaddingMechanisms() {
    // Lazy fill is unsynchronized, so two threads may each build a table; both hold the same
    // entries, so either result is usable.
    if (AesCipher.cipherModePaddingMechansims_ == null) {
      Hashtable cipherModePaddingMechansims = new Hashtable(3);
      cipherModePaddingMechansims.put("ecb/nopadding", Mechanism.AES_ECB);
      cipherModePaddingMechansims.put("cbc/nopadding", Mechanism.AES_CBC);
      cipherModePaddingMechansims.put("cbc/pkcs5padding", Mechanism.AES_CBC_PAD);

      AesCipher.cipherModePaddingMechansims_ = cipherModePaddingMechansims;
    }
    return AesCipher.cipherModePaddingMechansims_;
  }

  protected int getOutputSize(int inputBufferLength) {
    int outputBufferLength;

    if (inputBufferLength < 0) {
      outputBufferLength = -1;
    } else {
      // Allows up to one extra 16-byte block for padding, e.g. 32 input bytes give room for 48
      // output bytes.
      outputBufferLength = inputBufferLength + 16;
    }

    return outputBufferLength;
  }

  protected Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null) {
      // The order here must match the rows of the feature table returned by
      // getUsedMechanismFeatures.
      this.usedMechanisms_ = new Mechanism[] { Mechanism.AES_CBC_PAD, Mechanism.AES_ECB, Mechanism.AES_CBC };
    }

    return this.usedMechanisms_;
  }

  /**
   * Get the block size of this cipher.
   *
   * @return The block size of this cipher.
   */
  protected int pkcs11GetBlockSize() {
    return 16;
  }

  /**
   * Get the size of the given key in bits.
   *
   * @param key the key whose size in bits to return.
   * @return The size of the given key in bits.
   * @throws InvalidKeyException if the key given is not suitable for this cipher.
   * @throws NullPointerException if the given key is null.
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    int keySize = -1;
    if (key instanceof IAIKPKCS11SecretKey) {
      SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
      if (keyObject instanceof AESSecretKey) {
        // CKA_VALUE_LEN is in bytes; shifting by 3 converts to bits, e.g. 32 bytes give 256.
        keySize = ((AESSecretKey) keyObject).getValueLen().getLongValue().intValue() << 3;
      } else {
        throw (new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a AES secret key but contains: "
            + keyObject.toString()));
      }
    } else {
      throw (new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString()));
    }

    return keySize;
  }

} // AesCipher
