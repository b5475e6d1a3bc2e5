package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 based implementation of the raw-RSA algorithm with PKCS#1 v1.5
 * padding.
 */
public class RsaPkcs1Signature
extends PKCS11BufferingSignature
{

  /**
   * The name of this signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSA";

  /**
   * The name of the algorithm.
   */
  protected String getAlgorithmName ()
  {
    // This name is used to look up the software delegate and is passed to the global key handler.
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
    return Mechanism.RSA_PKCS;
  }

}
