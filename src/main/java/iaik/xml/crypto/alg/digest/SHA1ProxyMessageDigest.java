/*
 * Names the SHA1 algorithm for the shared digest proxy, which finds and wraps a matching
 * MessageDigest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for SHA1 MesageDigest. All methods simply call the methods of the corresponding delegation class.
 */
public class SHA1ProxyMessageDigest extends ProxyMessageDigest {
  /**
   * Called during superclass construction, so it returns a constant.
   */
  protected String getMessageDigestName() {
    return "SHA1";
  }

  public SHA1ProxyMessageDigest() throws NoSuchProviderException, NoSuchAlgorithmException {
  }

}
