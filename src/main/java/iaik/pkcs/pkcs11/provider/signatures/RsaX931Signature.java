package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 based implementation of the raw-RSA algorithm which is also
 * referred to as RSASSA-X9_31.  
 */
public class RsaX931Signature
extends PKCS11BufferingSignature
{

  /**
   * The name of this signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAX931";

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
    // The token applies the padding for this mechanism.
    return Mechanism.RSA_X9_31;
  }

}
