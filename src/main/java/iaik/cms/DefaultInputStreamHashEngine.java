/*
 * Computes a message digest over data read through a stream. getInputStream wraps the source in a
 * DigestInputStream on first use and returns that same wrapper afterwards. getHash finishes the
 * digest over the bytes read so far.
 */
package iaik.cms;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

class DefaultInputStreamHashEngine implements InputStreamHashEngine
{
  public InputStream getInputStream()
  {
    if (digestStream == null)
    {
      digestStream = new DigestInputStream(inputStream, messageDigest);
    }

    return digestStream;
  }

  public byte[] getHash()
  {
    // MessageDigest.digest resets the digest, so a later call covers only bytes read after the
    // previous one.
    return messageDigest.digest();
  }

  public DefaultInputStreamHashEngine(InputStream inputStream, MessageDigest messageDigest)
  {
    this.inputStream = inputStream;
    this.messageDigest = messageDigest;
  }

  private InputStream inputStream;

  private DigestInputStream digestStream;

  private MessageDigest messageDigest;
}
