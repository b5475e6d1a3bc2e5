package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class is a DES single DES cipher, backed up by a PKCS#11 token.
 *
 */
public class DesCipher extends BlockCipher {

  /**
   * The name of this cipher.
   */
  protected static final String CIPHER_NAME = "DES";

  /**
   * Default mechanism.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.DES_ECB;

  /**
   * The cipher modes supported by this cipher mapped to their corresponding 
   * mechanisms.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject (Key keyObject)
    throws InvalidKeyException
  {
    // A null key object is a caller error, so it fails as NullPointerException rather than
    // InvalidKeyException.
    if (keyObject == null)
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    if (!(keyObject instanceof DESSecretKey))
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type DESSecretKey");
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
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getModePaddingMechanisms()
   */
  protected Hashtable getModePaddingMechanisms ()
  {
    // Lazily built and shared by every instance, since the field is static; the keys are lower
    // case mode/padding pairs.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable map = new Hashtable(3);
      map.put("ecb/nopadding", Mechanism.DES_ECB);
      map.put("cbc/nopadding", Mechanism.DES_CBC);
      map.put("cbc/pkcs5padding", Mechanism.DES_CBC_PAD);

      cipherModePaddingMechansims_ = map;
    }
    return cipherModePaddingMechansims_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms ()
  {
    // Lists the mechanisms this cipher may use; the CBC with padding variant comes first.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {
        Mechanism.DES_CBC_PAD, Mechanism.DES_ECB, Mechanism.DES_CBC
      };
    }

    return usedMechanisms_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize ()
  {
    // DES works on 8 byte blocks.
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
      if (keyObject instanceof DESSecretKey) {
    	  // Reports the 56 effective key bits, not the 64 bits of the stored key with its parity
    	  // bits.
    	  keySize = 56;
      }
      else
        throw new InvalidKeyException ("The provided IAIKPKCS11SecretKey must contain a DES secret key but contains: " + keyObject.toString ());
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
    // A negative length yields -1, never an exception.
    if (inputLength >= 0) {
      // we do not know about any padding at this point, so add to be safe
      outputLength = inputLength + 15;
    }
    // Adds 15 bytes over the input because the padding is unknown here; for 8 byte blocks that
    // covers at least one full extra block, e.g. 16 input bytes give 31.
    return outputLength;    
  }

}
