/*
 * Names the RIPEMD160 algorithm for the shared digest proxy, which finds and wraps a matching
 * MessageDigest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for RIPEMD160 MesageDigest. All methods simply call the methods of the corresponding delegation class.
 */
public class RipeMD160ProxyMessageDigest extends ProxyMessageDigest {
  /**
   * Called during superclass construction, so it must return a constant.
   */
  protected String getMessageDigestName() {
    return "RIPEMD160";
  }

  public RipeMD160ProxyMessageDigest() throws NoSuchProviderException, NoSuchAlgorithmException {
  }

}
