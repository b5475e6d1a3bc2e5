/*
 * Runs RC4 as a stream cipher with a PKCS#11 token key, using a single fixed mechanism instead of
 * a mode and padding table. The mode must be NONE and the padding NoPadding, or either may be left
 * unspecified; the block size is reported as 1 and the output size equals the input size.
 * pkcs11Init checks the operation mode, requires the key to wrap an RC4 secret key object and
 * rejects any parameter spec. It then takes the fixed mechanism before initializing the token
 * operation.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * This class is a RC4 cipher, backed up by a PKCS#11 token.
 *
 */
public class Rc4Cipher extends PKCS11Cipher {
  
  private static final boolean DEBUG = false;

  /**
   * The name of this cipher.
   */
  protected static final String CIPHER_NAME = "RC4";

  /**
   * Default mechanism.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.RC4;

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject (Key keyObject)
    throws InvalidKeyException
  {
    if (keyObject == null)
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    if (!(keyObject instanceof RC4SecretKey))
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC4SecretKey");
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
    // Mode and padding do not affect the result: every call returns the same constant RC4
    // mechanism, so no change flags are tracked.
    return DEFAULT_MECHANISM;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#isModeSupported(java.lang.String)
   */
  protected boolean isModeSupported (String mode)
  {
    // A null mode counts as supported, as does "NONE" in any letter case; any other mode such as
    // "ECB" is refused.
    if ((mode == null) || (mode.equalsIgnoreCase ("NONE")))
      return true;
    return false;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#isPaddingSupported(java.lang.String)
   */
  protected boolean isPaddingSupported (String padding)
  {
    // Likewise, a null padding or "NoPadding" in any case is accepted, since RC4 has no padding
    // scheme to select.
    if ((padding == null) || (padding.equalsIgnoreCase ("NoPadding")))
      return true;
    return false;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize ()
  {
    // A block size of 1 reflects that the stream cipher processes data byte by byte, with no block
    // alignment.
    return 1;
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
      if (keyObject instanceof RC4SecretKey) {
        // The length attribute is in bytes, so a 16-byte key reports 16 << 3 = 128 bits.
        keySize = ((RC4SecretKey) keyObject).getValueLen ().getLongValue ().intValue () << 3;
      }
      else
        throw new InvalidKeyException ("The provided IAIKPKCS11SecretKey must contain a RC4 secret key but contains: " + keyObject.toString ());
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
    // A negative length gives -1; otherwise the output matches the input exactly, so 100 bytes in
    // gives 100 bytes out.
    if (inputLength >= 0) {
      // we do not use any padding at this point, so add 0
      outputLength = inputLength;
    }
    return outputLength;    
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11Init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void pkcs11Init (int mode, java.security.Key key, AlgorithmParameterSpec parameterSpecs, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // Anything other than encrypt, decrypt, wrap or unwrap is refused before operationMode_ is
    // assigned.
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
    // Rejects a null wrapped object with NullPointerException and any non-RC4 key object with
    // InvalidKeyException.
    checkKeyObject (keyObject_);
    
    // process parameter specs
    if (parameterSpecs != null) {
      // Any non-null spec fails because RC4 takes no IV or other parameters here, so callers must
      // pass null.
      throw new InvalidAlgorithmParameterException ("This cipher does not support AlgorithmParameterSpec.");
    }
    
    // RC4 uses always the same mechanism
    mechanism_ = getMechanism ();
    if (mechanism_ == null)
      throw new IAIKPkcs11Exception ("This cipher object is not corretly initialized.");
    
    // initialize PKCS#11 cipher
    initialize ();
  }

}
