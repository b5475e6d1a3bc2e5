/*
 * Binds the provider's IDEA cipher to a PKCS#11 token key that holds an IDEA secret key object.
 * The key checks reject any other key type, the key size is fixed at 128 bits, and blocks are 8
 * bytes. The chosen mode and padding pick one of three IDEA mechanisms from a static table that is
 * filled on first use, and IDEA_ECB is the default mechanism.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class is a IDEA cipher, backed up by a PKCS#11 token.
 *
 */
public class IdeaCipher extends BlockCipher {

  /**
   * The name of this cipher.
   */
  protected static final String CIPHER_NAME = "IDEA";

  /**
   * Default mechanism.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.IDEA_ECB;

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
    // Only the object type is checked here; the key's length is not read, unlike in the RC2 and
    // RC4 ciphers.
    if (!(keyObject instanceof IDEASecretKey))
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type IDEASecretKey");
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
    // Filled once and shared across instances through the static field; the keys are lower-case
    // "mode/padding" strings, so "cbc/nopadding" maps to IDEA_CBC.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable map = new Hashtable(3);
      map.put("ecb/nopadding", Mechanism.IDEA_ECB);
      map.put("cbc/nopadding", Mechanism.IDEA_CBC);
      // PKCS5 padding is registered only for CBC, so "ecb/pkcs5padding" has no mechanism.
      map.put("cbc/pkcs5padding", Mechanism.IDEA_CBC_PAD);

      cipherModePaddingMechansims_ = map;
    }
    return cipherModePaddingMechansims_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms ()
  {
    // Built once per instance into the usedMechanisms_ field, which this class does not declare,
    // and lists the three IDEA mechanisms.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {
        Mechanism.IDEA_CBC_PAD, Mechanism.IDEA_ECB, Mechanism.IDEA_CBC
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
  
    // Any key that does not wrap a token key object is rejected before its content is inspected.
    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey pkcs11Key = (IAIKPKCS11SecretKey) key;
      SecretKey keyObject = (SecretKey) pkcs11Key.getKeyObject();
      if (keyObject instanceof IDEASecretKey) {
    	  // IDEA keys are taken as 128 bits without reading the object's length attribute.
    	  keySize = 128;
      }
      else
        throw new InvalidKeyException ("The provided IAIKPKCS11SecretKey must contain a IDEA secret key but contains: " + keyObject.toString ());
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
    // A negative length returns -1; otherwise 15 bytes are added, so 16 input bytes give an
    // estimate of 31.
    if (inputLength >= 0) {
      // we do not know about any padding at this point, so add to be safe
      outputLength = inputLength + 15;
    }
    return outputLength;    
  }

}
