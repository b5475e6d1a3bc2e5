/*
 * Binds the PKCS#11 CAST128_MAC mechanism to the JCE name MacCAST128 with a 4-byte MAC length,
 * leaving all processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Cast128Mac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "MacCAST128";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.CAST128_MAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 4;
  }
}
