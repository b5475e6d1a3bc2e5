package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * RSA
 * algorithm specific implementation of a key-pair generator.
 * It is used from the engine adapter to create a RSA key-pair.
 */
public class RsaKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Gets the name of the algorithm to be used from a implementing
   * key-pair generator.
   * @return the name of the algorithm to be used from a implementing
   * key-pair generator.
   */
  protected String getAlgorithmName() {
    // This name selects the default RSA templates, including modulus size, from the global key
    // handler.
    return("RSA");
  } // end of getAlgorithmName

  /**
   * Gets the PKCS#11 Mechanism to be used from a implementing key-pair
   * generator.
   *
   * @return the <code>Mechanism</code> to be used from a implementing
   * key-pair generator.
   */
  protected Mechanism getMechanism() {
    // No algorithm spec is accepted; all key attributes come from the templates.
    return(Mechanism.RSA_PKCS_KEY_PAIR_GEN);
  } // end of getMechanism method

}// end of  RsaKeyPairGenerator class
