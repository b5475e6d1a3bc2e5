/*
 * Supplies the HmacSHA1 name and the PKCS#11 SHA-1 HMAC mechanism to the shared PKCS11Mac logic.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Sha1HMac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "HmacSHA1";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.SHA_1_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    // SHA-1 HMAC output is 20 bytes (160 bits).
    return 20;
  }

}
