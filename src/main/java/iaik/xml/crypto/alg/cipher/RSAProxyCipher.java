/*
 * Base class for the RSA ciphers. It collects all update input in a buffer and passes it to
 * ProxyCipher as one block at doFinal, so update calls produce no output.
 */
package iaik.xml.crypto.alg.cipher;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public abstract class RSAProxyCipher extends ProxyCipher {
  
  
  
  // input is buffered until doFinal
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  
  protected int engineUpdate(byte[] in, int inOfs, int inLen,
                             byte[] out, int outOfs) throws ShortBufferException {
    buffer.write(in, inOfs, inLen);
    // Nothing is written to out because all the output comes from doFinal.
    return 0;
  }
  
  protected byte[] engineUpdate(byte[] in, int inOfs, int inLen) {
    buffer.write(in, inOfs, inLen);
    return null;
  }
  
  /**
   * The key size is the modulus bit length, for example 2048 for a 2048-bit RSA key of either
   * kind.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key instanceof RSAPublicKey) {
      return ((RSAPublicKey)key).getModulus().bitLength();
    } 
    if (key instanceof RSAPrivateKey) {
      return ((RSAPrivateKey)key).getModulus().bitLength();
    }
    throw new InvalidKeyException("Not a RSA key!");
  }
  
  protected int engineDoFinal(byte[] in, int inOfs, int inLen,
                              byte[] out, int outOfs)
      throws BadPaddingException, IllegalBlockSizeException, ShortBufferException  {
    // When update buffered data, the final input is added to it and the whole buffer goes out as
    // one block; when the buffer is empty, the call passes straight through without copying.
    if (buffer.size() > 0) {
      if (inLen != 0) {
        buffer.write(in, inOfs, inLen);
      }
      int result = super.engineDoFinal(buffer.toByteArray(), 0, buffer.size(), out, outOfs);
      buffer.reset();
      return result;
    }
    return super.engineDoFinal(in, inOfs, inLen, out, outOfs);
  }
  
  
  protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen) 
    throws BadPaddingException, IllegalBlockSizeException {
    if (buffer.size() > 0) {
      // A zero length skips the write, so in is never read in that case.
      if (inLen != 0) {
        buffer.write(in, inOfs, inLen);
      }
      try {
        return super.engineDoFinal(buffer.toByteArray(), 0, buffer.size());
      } finally {
        buffer.reset();
      }
    }
    return super.engineDoFinal(in, inOfs, inLen);
  }

  public RSAProxyCipher() throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException {
    super();
  }

}
