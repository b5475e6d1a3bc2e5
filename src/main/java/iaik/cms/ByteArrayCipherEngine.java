package iaik.cms;

/**
 * Encrypts or decrypts a byte array in one step.
 */
public interface ByteArrayCipherEngine extends CipherEngine {

  /**
   * Transforms the given data.
   *
   * @param input the data to be transformed
   * @return the transformed data
   * @exception CMSCryptoException if the cipher operation fails
   */
  public byte[] cipher(byte[] input) throws CMSCryptoException;
}
