package iaik.cms;

import java.io.OutputStream;

/**
 * Hashes the data written through its output stream.
 */
public interface OutputStreamHashEngine {

  /**
   * Returns the stream that hashes everything written through it.
   */
  public OutputStream getOutputStream();

  /**
   * Returns the hash of the data written so far (and resets the hash engine).
   */
  public byte[] getHash();
}
