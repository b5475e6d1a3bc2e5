package iaik.security.cipher;

import javax.crypto.NoSuchPaddingException;

/**
 * This class implements the ARCFOUR stream cipher.
 * Padding is not supported: any padding setting just clears the padding scheme.
 *
 */

public class ARCFOUR extends BlockCipherSpi {

  @Override
  public void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    paddingScheme = null;
  }

  public ARCFOUR() {
    super(new ArcfourCore());
  }
}
