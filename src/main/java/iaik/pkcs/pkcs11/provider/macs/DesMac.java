/*
 * Binds the PKCS#11 DES_MAC mechanism to the JCE name MacDES with a 4-byte MAC length, leaving all
 * processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class DesMac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "MacDES";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.DES_MAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 4;
  }
}
