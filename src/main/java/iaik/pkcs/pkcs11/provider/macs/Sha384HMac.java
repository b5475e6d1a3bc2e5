/*
 * Supplies the HmacSHA384 name and the PKCS#11 SHA-384 HMAC mechanism to the shared PKCS11Mac
 * logic.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Sha384HMac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "HmacSHA384";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.SHA384_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    // SHA-384 HMAC output is 48 bytes (384 bits).
    return 48;
  }

}
