/*
 * Names the ECDSA algorithm for the key factory proxy, which finds and wraps a matching
 * KeyFactory.
 */
package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for the KeyFactory SPI for the ECDSA signature algorithm. All methods simply call the methods of the
 * corresponding delegation class.
 */
public class ECDSAProxyKeyFactory extends ProxyKeyFactory {
  /**
   * Called from the superclass constructor, so it returns a constant.
   */
  protected String getKeyFactoryName() {
    return "ECDSA";
  }

  public ECDSAProxyKeyFactory() throws NoSuchProviderException, NoSuchAlgorithmException {
  }

}
