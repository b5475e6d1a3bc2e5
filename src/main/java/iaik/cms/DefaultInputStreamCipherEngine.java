package iaik.cms;

import iaik.utils.CipherInputStream;

import java.io.InputStream;

/**
 * Builds decrypting or encrypting input streams around a cipher set up by initCipher.
 */
class DefaultInputStreamCipherEngine extends AbstractCipherEngine implements InputStreamCipherEngine
{
   /**
    * Create a CipherInputStream from the given InputStream.
    *
    * @param sourceStream The InputStream to be transformed with this cipher.
    * @param bufferSize Size of the buffer to be used.
    * @return The new CipherInputStream.
    *
    * @exception NullPointerException Thrown  if cipher is not initialized.
    */
  public InputStream cipher(InputStream sourceStream, int bufferSize)
  {
    // initCipher must be called before this; without it no stream can be built.
    if (cipher_ == null)
    {
      throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
    }

    CipherInputStream result = null;

    // Zero or negative sizes select the CipherInputStream default buffer.
    if (bufferSize > 0)
    {
      result = new CipherInputStream(sourceStream, cipher_, bufferSize);
    }
    else
    {
      result = new CipherInputStream(sourceStream, cipher_);
    }

    return result;
  }

  public DefaultInputStreamCipherEngine()
  {
  }
}
