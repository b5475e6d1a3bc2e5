/*
 * Copies every byte read from the wrapped stream to a sink output stream as it passes, so the sink
 * receives exactly the bytes the reader consumed. Marking is reported as unsupported.
 */
package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TeeInputStream extends FilterInputStream
{
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    int result = in.read(b, off, len);
    // Only a positive count is copied; -1 at end of stream and 0 write nothing to the sink.
    if (result > 0)
    {
      outputStream.write(b, off, result);
    }
    return result;
  }

  public int read()
    throws IOException
  {
    int result = -1;
    // The lock guards the shared one-byte buffer, and the loop repeats while a read returns 0, so
    // the caller gets either a byte value from 0 to 255 or -1.
    synchronized (singleByteBuffer)
    {
      do
      {
        result = read(singleByteBuffer, 0, 1);
      }
      while (result == 0);

      if (result > 0)
      {
        result = singleByteBuffer[0] & 0xFF;
      }
      else
      {
        result = -1;
      }

      return result;
    }
  }

  /**
   * Reset would replay bytes that had already been copied, so the sink would receive them twice.
   */
  public boolean markSupported()
  {
    return false;
  }

  public void mark(int markLimit)
  {
    // do nothing
  }

  public TeeInputStream(InputStream inputStream, OutputStream sinkStream)
  {
    super(inputStream);
    outputStream = sinkStream;
  }

  private OutputStream outputStream;

  private byte[] singleByteBuffer = new byte[1];
}
