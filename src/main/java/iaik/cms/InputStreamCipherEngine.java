package iaik.cms;

import java.io.InputStream;

/**
 * Encrypts or decrypts the data of an input stream.
 */
public interface InputStreamCipherEngine extends CipherEngine {

  /**
   * Returns a stream delivering the transformed data of the given stream.
   *
   * @param sourceStream the stream to be transformed
   * @param bufferSize the buffer size to use, or a value &lt;= 0 for the default
   * @return the stream delivering the transformed data
   */
  public InputStream cipher(InputStream sourceStream, int bufferSize);
}
