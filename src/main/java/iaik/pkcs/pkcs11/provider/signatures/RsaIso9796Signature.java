package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * PKCS#11 based implementation of the RSASSA-ISO9796 signature algorithm.
 */
public class RsaIso9796Signature
extends PKCS11BufferingSignature
{

  /**
   * The name of this signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAIso9796";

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
    return Mechanism.RSA_9796;
  }

}
