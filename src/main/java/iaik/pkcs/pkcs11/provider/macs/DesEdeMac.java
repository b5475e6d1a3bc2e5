/*
 * Binds the PKCS#11 DES3_MAC mechanism to the JCE name MacDESede with a 4-byte MAC length, leaving
 * all processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class DesEdeMac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "MacDESede";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.DES3_MAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 4;
  }
}
