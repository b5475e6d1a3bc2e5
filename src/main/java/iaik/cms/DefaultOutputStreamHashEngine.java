/*
 * Computes a message digest over data written through a stream. getOutputStream wraps the target
 * in a DigestOutputStream on first use and reuses it afterwards. getHash finishes the digest over
 * the bytes written so far.
 */
package iaik.cms;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

class DefaultOutputStreamHashEngine implements OutputStreamHashEngine
{
  public OutputStream getOutputStream()
  {
    if (digestStream == null)
    {
      digestStream = new DigestOutputStream(outputStream, messageDigest);
    }

    return digestStream;
  }

  public byte[] getHash()
  {
    // MessageDigest.digest resets the digest, so calling this twice does not return the same hash.
    return messageDigest.digest();
  }

  public DefaultOutputStreamHashEngine(OutputStream outputStream, MessageDigest messageDigest)
  {
    this.outputStream = outputStream;
    this.messageDigest = messageDigest;
  }

  private OutputStream outputStream;

  private DigestOutputStream digestStream;

  private MessageDigest messageDigest;
}
