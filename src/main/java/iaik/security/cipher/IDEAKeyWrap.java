package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * IDEA key wrap implementation using the CMS key wrap IV.
 */
public class IDEAKeyWrap extends KeyWrapSpi {

  /**
   * This implements the actual wrapping of the supplied key,
   * converting it to an array of bytes.
   * @param k the key to be wrapped.
   * @return the encoded key as byte array.
   * @exception InvalidKeyException if the underlying Key is 
   * 			not applicable.
   */
  protected byte[] prepareWrap(Key k) throws InvalidKeyException {
    // For IDEA, just return the encoded key
    return k.getEncoded();
  }
  
  /**
   * This implements the actual unwrapping of the wrapped key.
   * @param block the (decrypted) key as byte array.
   * @param algorithm the algorithm to which the wrapped key belongs.
   * @param type the type of the wrapped key. This is one of
   * SECRET_KEY, PRIVATE_KEY, or PUBLIC_KEY.
   * @return the reconstructed key object.
   * @exception InvalidKeyException if the wrapped key has the wrong length for this algorithm.
   */
  protected Key finishUnWrap(byte[] block,
                             String algorithm, int type) 
  throws InvalidKeyException {
	  if (block.length != 16)
		  throw new InvalidKeyException("Invalid IDEA key; wrong length!");
	  
    return new SecretKeySpec(block, "IDEA");
  }
  
  /**
   * Initializes the key wrap with the given initialization vector.
   * 
   * @param opmode either <code>Cipher.WRAP_MODE</code> or <code>Cipher.UNWRAP_MODE</code>.
   * @param wrappingKey the wrapping key
   * @param iv initialization vector
   * @param random the source of randomness
   * @exception InvalidAlgorithmParameterException
   * @exception InvalidKeyException
   */
  protected void engineInit(int opmode,
          Key wrappingKey,
          byte[] iv,
          java.security.SecureRandom random)
   throws InvalidAlgorithmParameterException, InvalidKeyException {
	  super.engineInit(opmode, wrappingKey, new IvParameterSpec(iv), random);
  }

  public void engineInit(int opmode, Key key,
      AlgorithmParameterSpec params, SecureRandom random)
  throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    engineInit(opmode, key, random);
  }

  public void engineInit(int opmode, Key key,
      AlgorithmParameters params, 
      SecureRandom random)
  throws InvalidAlgorithmParameterException, 
  InvalidKeyException
  {
    engineInit(opmode, key, random);
  }
  
  /**
   * Constructor for IDEAKeyWrap class, creating a
   * new <code>IDEAKeyWrap</code> instance ready to
   * perform key wrapping and unwrapping.
   * @exception CloneNotSupportedException if IV clone fails.
   */
  public IDEAKeyWrap() throws CloneNotSupportedException {
    super(new IDEAEngine(), "IDEAWrapIDEA", 32, 
          KeyWrapSpi.CMS_KEY_WRAP_IV.clone());
  }
  
}
