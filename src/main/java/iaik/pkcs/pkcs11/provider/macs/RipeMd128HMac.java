/*
 * Binds the PKCS#11 RIPEMD128_HMAC mechanism to the JCE name HmacRIPEMD128 with a 16-byte MAC
 * length, leaving all processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class RipeMd128HMac extends PKCS11Mac
{
  protected static String MAC_ALGORITHM_NAME = "HmacRIPEMD128";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.RIPEMD128_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 16;
  }
}
