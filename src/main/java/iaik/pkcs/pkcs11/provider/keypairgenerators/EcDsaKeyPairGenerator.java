package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * EC
 * algorithm specific implementation of a key-pair generator.
 * It is used from the engine adapter to create an EC key-pair.
 */
public class EcDsaKeyPairGenerator extends PKCS11KeyPairGenerator {

  /**
   * Gets the name of the algorithm to be used from a implementing
   * key-pair generator.
   * @return the name of the algorithm to be used from a implementing
   * key-pair generator.
   */
  protected String getAlgorithmName() {
    // No createPublicKeyCreationTemplate override exists here, so the curve must come from the
    // user or default public key template.
    return("ECDSA");
  } // end of getAlgorithmName

  /**
   * Gets the PKCS#11 Mechanism to be used from a implementing key-pair
   * generator.
   *
   * @return the <code>Mechanism</code> to be used from a implementing
   * key-pair generator.
   */
  protected Mechanism getMechanism() {
    // The base validateAlgorithmParameterSpec still applies, so any non-null algorithm spec is
    // rejected for EC.
    return(Mechanism.ECDSA_KEY_PAIR_GEN);
  } // end of getMechanism method

}// end of  EcDsaKeyPairGenerator class
