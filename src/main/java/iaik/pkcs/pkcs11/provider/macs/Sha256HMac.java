/*
 * Supplies the HmacSHA256 name and the PKCS#11 SHA-256 HMAC mechanism to the shared PKCS11Mac
 * logic.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Sha256HMac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "HmacSHA256";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.SHA256_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    // SHA-256 HMAC output is 32 bytes (256 bits).
    return 32;
  }
  
}
