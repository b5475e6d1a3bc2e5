/*
 * Binds the PKCS#11 IDEA_MAC mechanism to the JCE name MacIDEA with a 4-byte MAC length, leaving
 * all processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class IdeaMac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "MacIDEA";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.IDEA_MAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 4;
  }
}
