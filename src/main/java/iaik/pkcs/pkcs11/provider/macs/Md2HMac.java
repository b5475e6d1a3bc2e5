/*
 * Binds the PKCS#11 MD2_HMAC mechanism to the JCE name HmacMD2 with a 16-byte MAC length, leaving
 * all processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Md2HMac extends PKCS11Mac
{
  protected static String MAC_ALGORITHM_NAME = "HmacMD2";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.MD2_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 16;
  }
}
