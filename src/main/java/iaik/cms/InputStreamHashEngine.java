package iaik.cms;

import java.io.InputStream;

/**
 * Hashes the data read through its input stream.
 */
public interface InputStreamHashEngine {

  /**
   * Returns the stream that hashes everything read through it.
   */
  public InputStream getInputStream();

  /**
   * Returns the hash of the data read so far (and resets the hash engine).
   */
  public byte[] getHash();
}
