package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * RSA_X931
 * algorithm specific implementation of a key-pair generator.
 * It is used from the engine adapter to create a RSA key-pair.
 */
public class RsaX931KeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Gets the name of the algorithm to be used from a implementing
   * key-pair generator.
   * @return the name of the algorithm to be used from a implementing
   * key-pair generator.
   */
  protected String getAlgorithmName() {
    // This name is the lookup key for default templates for the X9.31 variant.
    return("RSA/X9.31");
  } // end of getAlgorithmName

  /**
   * Gets the PKCS#11 Mechanism to be used from a implementing key-pair
   * generator.
   *
   * @return the <code>Mechanism</code> to be used from a implementing
   * key-pair generator.
   */
  protected Mechanism getMechanism() {
    // This mechanism is separate from RSA_PKCS_KEY_PAIR_GEN, so token support is checked on its
    // own.
    return(Mechanism.RSA_X9_31_KEY_PAIR_GEN);
  } // end of getMechanism method

}// end of  RsaX931KeyPairGenerator class
