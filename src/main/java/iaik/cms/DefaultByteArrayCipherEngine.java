package iaik.cms;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Transforms a whole byte array in one doFinal call with the initialized cipher.
 */
class DefaultByteArrayCipherEngine extends AbstractCipherEngine implements ByteArrayCipherEngine
{
   /**
    * Transform the given byte array with the initialized cipher.
    *
    * @param input The data to be transformed with this cipher.
    * @return The transformed byte array.
    *
    * @exception NullPointerException Thrown  if cipher is not initialized.
    * @exception CMSCryptoException Thrown if the transformation fails.
    */
  public byte[] cipher(byte[] input)
    throws CMSCryptoException
  {
    // initCipher must run first.
    if (cipher_ == null)
    {
      throw new NullPointerException("Cannot create cipher stream. Cipher not initialized!");
    }

    byte[] result = null;

    try
    {
      result = cipher_.doFinal(input);
    }
    catch (BadPaddingException nsae)
    {
      throw new CMSCryptoException("Padding error during cipher operation: " + nsae.getMessage());
    }
    catch (IllegalBlockSizeException ibse)
    {
      throw new CMSCryptoException("Illegal block size: " + ibse.getMessage());
    }

    return result;
  }

  public DefaultByteArrayCipherEngine()
  {
  }
}
