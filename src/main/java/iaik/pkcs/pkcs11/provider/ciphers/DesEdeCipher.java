/*
 * Maps the provider's triple-DES requests onto PKCS#11 DES3 mechanisms that use a token key.
 * checkKeyObject and pkcs11GetKeySize accept both three-key and two-key DES secret key objects,
 * and report 168 or 112 bits respectively. The mode and padding strings select one of three DES3
 * mechanisms from a lazily built table, and ECB is the default. Every mode works on 8-byte blocks.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class is a triple DES cipher, backed up by a PKCS#11 token.
 *
 */
public class DesEdeCipher extends BlockCipher {

  /**
   * The name of this cipher.
   */
  protected static final String CIPHER_NAME = "DESede";

  /**
   * Default mechanism.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.DES3_ECB;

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
    if (keyObject == null)
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    // Two-key and three-key objects are both valid here, so a DES2 key is accepted even though the
    // algorithm name is DESede.
    if ((!(keyObject instanceof DES3SecretKey)) && (!(keyObject instanceof DES2SecretKey)))
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type DES2SecretKey or DES3SecretKey");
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
    // Built once on first use and then shared by all instances through the static field; the keys
    // are lower-case "mode/padding" strings.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable map = new Hashtable(3);
      map.put("ecb/nopadding", Mechanism.DES3_ECB);
      map.put("cbc/nopadding", Mechanism.DES3_CBC);
      // PKCS5 padding is registered only together with CBC, so a lookup for "ecb/pkcs5padding"
      // finds no entry.
      map.put("cbc/pkcs5padding", Mechanism.DES3_CBC_PAD);

      cipherModePaddingMechansims_ = map;
    }
    return cipherModePaddingMechansims_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms ()
  {
    // usedMechanisms_ is not declared in this class; it is filled once per instance with the three
    // DES3 mechanisms this cipher can use.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {
        Mechanism.DES3_CBC_PAD, Mechanism.DES3_ECB, Mechanism.DES3_CBC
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
      // The reported size counts 56 bits per component key, so three keys give 168 and two keys
      // give 112.
      if (keyObject instanceof DES3SecretKey) {
    	  keySize = 168;
      }
      else if (keyObject instanceof DES2SecretKey) {
        keySize = 112;
      }
      else
        throw new InvalidKeyException ("The provided IAIKPKCS11SecretKey must contain a DES3 secret key but contains: " + keyObject.toString ());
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
    // A negative length yields -1; otherwise the estimate adds 15 bytes of headroom, so 10 input
    // bytes give 25.
    if (inputLength >= 0) {
      // we do not know about any padding at this point, so add to be safe
      outputLength = inputLength + 15;
    }
    return outputLength;    
  }

}
