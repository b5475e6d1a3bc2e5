/*
 * Names the MD5 algorithm for the shared digest proxy, which finds and wraps a matching
 * MessageDigest.
 */
package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for MD5 MessageDigest. All methods simply call the methods of the corresponding delegation class.
 */
public class MD5ProxyMessageDigest extends ProxyMessageDigest {
  /**
   * Runs while the superclass is being constructed, so it returns a constant.
   */
  protected String getMessageDigestName() {
    return "MD5";
  }

  public MD5ProxyMessageDigest() throws NoSuchProviderException, NoSuchAlgorithmException {
  }

}
