package iaik.cms;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Wraps a stream for compression (mode 0) or decompression (mode 1).
 */
class DefaultInputStreamCompressEngine implements InputStreamCompressEngine
{

  /**
    * Getter method for the wrapped (compressing) input stream.
    *
    * @return The wrapped input stream.
    */
  public InputStream getInputStream()
  {
    return inputStream;
  }

  /**
    * Create a new compressing/decompressing input stream wrapping the
    * specified input stream.
    *
    * @param sourceStream the stream to be wrapped.
    * @param mode Switch for compressing (0) or decompressing (1) InputStream.
    * @param bufferSize Size of the buffer to be used.
    */
  public DefaultInputStreamCompressEngine(InputStream sourceStream, int mode, int bufferSize)
  {
    // A null source leaves inputStream null and getInputStream returns null, without an error.
    if (sourceStream == null)
    {
      // nothing to wrap
      ;
    }
    else if (mode == 0)
    {
      // DeflaterInputStream handles a non-positive buffer size itself.
      inputStream = new DeflaterInputStream(sourceStream, new Deflater(), bufferSize);
    }
    else if (mode == 1)
    {
      // A non-positive size uses the InflaterInputStream default buffer, since that constructor
      // rejects sizes of zero or below.
      if (bufferSize <= 0)
      {
        inputStream = new InflaterInputStream(sourceStream);
      }
      else
      {
        inputStream = new InflaterInputStream(sourceStream, new Inflater(), bufferSize)
        {
          public void close() throws IOException
          {
            try
            {
              super.close();
            }
            finally
            {
              inf.end();
            }
          }
        };
      }
    }
    else
    {
      // Any mode other than 0 or 1 is rejected, but only for a non-null source.
      throw new IllegalArgumentException("Invalid compression mode (" + mode + "). Expected 0 (COMPRESS) or 1 (DECOMPRESS)!");
    }
  }

  private InputStream inputStream;
}
