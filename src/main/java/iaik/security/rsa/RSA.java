package iaik.security.rsa;

import iaik.pkcs.pkcs1.RSACipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * RSA cipher used by the RSA signature mechanisms.
 * <BR><B>Note:</B>This class is for internal use only!
 *
 * <EM>DO NOT USE THIS CLASS DIRECTLY</EM>.
 */
public class RSA extends RSACipher {

  public static final int ENCRYPT_MODE = 1;

  public static final int DECRYPT_MODE = 2;

  private static RSACipherFactory cipherFactory;
  /**
   * Sets the secure random.
   *
   * @param sr the secure random.
   */
  public void setSecureRandom(SecureRandom sr) {
    super.setSecureRandom(sr);
  }

  /**
   * Sets the RSAFactory. This way the default implementation can
   * be overwritten by another RSA implementation.
   *
   * @param factory the factory to be used when creating an RSACipher.
   */
  public static synchronized void setRSACipherFactory(RSACipherFactory factory) {
    cipherFactory = factory;
  }


  /**
   * Set the padding scheme for this cipher
   * @param padding the name of the padding scheme.
   */
  protected void setPadding (String padding) throws Exception {
    super.engineSetPadding (padding);
  }


  /**
   * Sets the en/decryption mode.
   *
   * @param mode the cipher mode, e.g. "ECB".
   */
  protected void setMode (String mode) throws NoSuchAlgorithmException {
    super.engineSetMode (mode);
  }


  /**
   * Init this RSA.
   */
  protected void init (int opmode, Key key, SecureRandom rng) throws InvalidKeyException {
    super.engineInit (opmode, key, rng);
  }


  /**
   * Returns the random used in this cipher.
   *
   * @return the random to be used in this cipher.
   */
  public SecureRandom getSecureRandom() {
    return super.getSecureRandom();
  }

  /**
   * Creates a new RSA cipher, using the registered factory if one is set.
   */
  static synchronized RSA createCipher() {
    if (cipherFactory == null) {
      return new RSA();
    } else {
      return cipherFactory.getInstance();
    }

  }



  /**
   * RSA encryption/decryption.
   * This method performs a RSA operation.
   * The internal padding method must handle the padding.
   * The padding mode has to be set separately.
   * If required the random of this RSA must be set before calling this
   * method (if the padding method requires randomness, i.e. PKCS#1 requires
   * an additional byte[] initialized with randomness).
   *
   * @param input The input block for the operation.
   * @param inputOffset The offset within the block.
   * @param inputLen The length of data within the input block.
   * @return The result of the RSA operation.
   * @exception Exception Several checks are performed to validate
   * parameters. If one of them fails, the corresponding
   * Exception is thrown.
   */
  protected byte[] doFinal (byte[] input, int inputOffset, int inputLen) throws Exception {
    return super.engineDoFinal (input, inputOffset, inputLen);
  }


  /**
   * Creates a new RSA instance.
   */
  protected RSA() {}


}
