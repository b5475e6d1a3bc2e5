package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
 * Input stream that returns the deflate-compressed form of the data read from the wrapped stream.
 */
class DeflaterInputStream extends FilterInputStream
{
  public DeflaterInputStream(InputStream inputStream)
  {
    this(inputStream, new Deflater());
  }

  /**
    * Creates a new compressing input stream with the specified deflater
    * and the default buffer size.
    *
    * @param inputStream The wrapped input stream.
    * @param deflater The deflater.
    */
  public DeflaterInputStream(InputStream inputStream, Deflater deflater)
  {
    this(inputStream, deflater, 2048);
  }

  /**
    * Creates a new compressing input stream with the specified deflater
    * and the specified buffer size.
    *
    * @param inputStream The wrapped input stream.
    * @param deflater The deflater.
    * @param size The buffer size; the default size is used if size is <= 0.
    */
  public DeflaterInputStream(InputStream inputStream, Deflater deflater, int size)
  {
    // Sizes of zero or below use the 2048-byte default.
    super(inputStream);
    this.deflater = deflater;
    if (size > 0)
    {
      buf = new byte[size];
    }
    else
    {
      buf = new byte[2048];
    }
  }

  /**
    * Reads a byte. Will block until the byte is available.
    * @return the byte read.
    * @exception IOException if an I/O error has occurred.
    */
  public int read() throws IOException
  {
    // After close every read reports end of stream instead of failing.
    if (closed)
    {
      return -1;
    }
    // Delegates to the array read, which returns -1 or at least one byte, never 0, for a length of
    // 1.
    int len = read(singleByteBuffer, 0, 1);
    if (len != -1)
    {
      len = singleByteBuffer[0] & 0xff;
    }
    return len;
  }

  /**
    *
    * @param n the number of bytes to skip
    * @return total bytes skipped
    * @exception IOException if an I/O error has occurred
    */
  public long skip(long n) throws IOException
  {
    if (closed)
    {
      return 0;
    }
    // Skipping reads and discards compressed output; the result counts compressed bytes, not
    // source bytes.
    final int SKIP_BUFFER_SIZE = 2048; // must be >= 1
    byte[] skipBuffer = new byte[SKIP_BUFFER_SIZE];
    long bytesSkipped = 0;
    int bytesRead = 0;
    while (bytesSkipped < n)
    {
      long skip = n - bytesSkipped;
      if (skip < SKIP_BUFFER_SIZE)
      {
        // The cast is safe because skip is below 2048 here.
        bytesRead = read(skipBuffer, 0, (int)skip);
      }
      else
      {
        bytesRead = read(skipBuffer, 0, SKIP_BUFFER_SIZE);
      }
      if (bytesRead == -1) // EOF reached
      {
        break;
      }
      bytesSkipped += bytesRead;
    }
    return bytesSkipped;
  }

  /**
    *
    * @param b
    * @param off
    * @param len
    * @return the actual number of bytes read, or -1 if the end of the compressed input stream is reached
    * @exception IOException if an I/O error has occurred.
    * @exception ArrayIndexOutOfBoundsException if len > b.length - off
    * @exception NullPointerException if b == null.
    */
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (closed)
    {
      return -1;
    }

    int result = 0;
    // A zero or negative length returns 0 without touching the deflater.
    if (len > 0)
    {
      for (;;)
      {
        // Once all compressed output has been returned, further reads give -1.
        if (deflater.finished())
        {
          result = -1;
          break;
        }
        if (deflater.needsInput())
        {
          int cnt = fillInput();
          // At source end of stream the deflater is told to finish, so the remaining output is
          // flushed on later deflate calls.
          if (cnt == -1)
          {
            if (deflater.finished())
            { // already finished!
              result = -1;
              break;
            }
            deflater.finish();
          }
        }
        result = deflater.deflate(b, off, len);
        // deflate may return 0 while it still needs input; loop until output arrives or the
        // deflater finishes.
        if (result != 0)
        {
          break;
        }
      }
    }
    return result;
  }


  /**
    * Reads in data from the deflater input stream into the buffer
    * to be deflated.
    * @exception IOException if an I/O error has occurred.
    */
  private int fillInput() throws IOException
  {
    int cnt = in.read(buf, 0, buf.length);
    // A read of 0 bytes leaves the deflater still needing input, so the read loop calls in again.
    if (cnt > 0)
    {
      deflater.setInput(buf, 0, cnt);
    }
    return cnt;
  }

  public void close() throws IOException
  {
    closed = true;
    in.close();
    // The deflater is ended here: its only creator (DefaultInputStreamCompressEngine) hands over a
    // fresh one and keeps no reference to it.
    if (deflater != null)
    {
      deflater.end();
    }
    deflater = null;
    buf = null;
  }

  /**
    * Whether this input stream has been closed.
    */
  private boolean closed;

  /** Compression algorithm. */
  private Deflater deflater;

  /** Input buffer for compression. */
  private byte[] buf;

  private byte[] singleByteBuffer = new byte[1];
}
