/*
 * Names the RSA algorithm for the key factory proxy, which finds and wraps a matching KeyFactory.
 */
package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Proxy class for the KeyFactory SPI for the RSA signature algorithm. All methods simply call the methods of the
 * corresponding delegation class.
 */
public class RSAProxyKeyFactory extends ProxyKeyFactory {

  @Override
  protected String getKeyFactoryName() {
    // Also serves as the key for the delegation provider lookup.
    return "RSA";
  }

  public RSAProxyKeyFactory() throws NoSuchProviderException, NoSuchAlgorithmException {
  }

}
