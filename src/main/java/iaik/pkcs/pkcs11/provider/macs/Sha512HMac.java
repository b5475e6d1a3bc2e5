/*
 * Supplies the HmacSHA512 name and the PKCS#11 SHA-512 HMAC mechanism to the shared PKCS11Mac
 * logic.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Sha512HMac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "HmacSHA512";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.SHA512_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    // SHA-512 HMAC output is 64 bytes (512 bits).
    return 64;
  }

}
