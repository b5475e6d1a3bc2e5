package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 based implementation of the raw-RSA algorithm which is also
 * referred to as RSA-X.509. No padding is done without any
 * checking of the data.
 */
public class RsaSignature
extends PKCS11BufferingSignature
{

  /**
   * The name of this signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAX509";

  /**
   * The name of the algorithm.
   */
  protected String getAlgorithmName ()
  {
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   * The PKCS#11 mechanism this class is based on.
   *
   * @return  mechanism
   *          The mechanism.
   */
  protected Mechanism getMechanism ()
  {
    // With no padding, the input must already be formatted to the modulus size.
    return Mechanism.RSA_X_509;
  }

}
