/*
 * Binds the PKCS#11 AES_MAC mechanism to the JCE name MacAES with an 8-byte MAC length, leaving
 * all processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class AesMac extends PKCS11Mac
{
  protected static String MAC_ALGORITHM_NAME = "MacAES";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.AES_MAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 8;
  }
}
