package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * CAST3 block cipher over a PKCS#11 token; supports ECB and CBC without padding and CBC with
 * PKCS#5 padding.
 */
public class Cast3Cipher extends BlockCipher {

  protected static final String CIPHER_NAME = "CAST3";

  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.CAST3_ECB;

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
    } else if (!(keyObject instanceof CAST3SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CAST3SecretKey");
    }
  }

  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  protected Hashtable getModePaddingMechanisms() {
    // Lazy fill is unsynchronized; concurrent callers may each build an identical table, and
    // either is usable.
    if (Cast3Cipher.cipherModePaddingMechansims_ == null) {
      Hashtable cipherModePaddingMechansims = new Hashtable(3);
      cipherModePaddingMechansims.put("ecb/nopadding", Mechanism.CAST3_ECB);
      cipherModePaddingMechansims.put("cbc/nopadding", Mechanism.CAST3_CBC);
      cipherModePaddingMechansims.put("cbc/pkcs5padding", Mechanism.CAST3_CBC_PAD);

      Cast3Cipher.cipherModePaddingMechansims_ = cipherModePaddingMechansims;
    }

    return Cast3Cipher.cipherModePaddingMechansims_;
  }

  protected Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null) {
      // The order here must match the rows of the feature table in BlockCipher.
      this.usedMechanisms_ = new Mechanism[] { Mechanism.CAST3_CBC_PAD, Mechanism.CAST3_ECB, Mechanism.CAST3_CBC };
    }

    return this.usedMechanisms_;
  }

  /**
   * Get the block size of this cipher.
   *
   * @return The block size of this cipher.
   */
  protected int pkcs11GetBlockSize() {
    // CAST3 works on 8-byte blocks, so a generated CBC IV is 8 bytes long.
    return 8;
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
      if (keyObject instanceof CAST3SecretKey) {
        // CKA_VALUE_LEN is in bytes; shifting by 3 gives bits, e.g. 8 bytes give 64.
        keySize = ((CAST3SecretKey) keyObject).getValueLen().getLongValue().intValue() << 3;
      } else {
        throw (new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a CAST3 secret key but contains: "
            + keyObject.toString()));
      }
    } else {
      throw (new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString()));
    }

    return keySize;
  }

  protected int pkcs11GetOutputSize(int inputBufferLength) {
    int outputBufferLength;

    if (inputBufferLength < 0) {
      outputBufferLength = -1;
    } else {
      // Adds 15 bytes of headroom for padding, e.g. 16 input bytes give room for 31 output bytes.
      outputBufferLength = inputBufferLength + 15;
    }

    return outputBufferLength;
  }

} // Cast3Cipher
