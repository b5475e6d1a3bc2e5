/*
 * Gives ProxyCipher the transformation name "RSA" and inherits RSAProxyCipher's buffering of input
 * until doFinal.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

public class RSAv15ProxyCipher extends RSAProxyCipher {

  
  protected String getCipherName() {
    return "RSA";
  }

  public RSAv15ProxyCipher() throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException {
    super();
  }  

}
