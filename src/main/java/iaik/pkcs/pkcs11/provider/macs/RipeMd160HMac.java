/*
 * Binds the PKCS#11 RIPEMD160_HMAC mechanism to the JCE name HmacRIPEMD160 with a 20-byte MAC
 * length, leaving all processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class RipeMd160HMac extends PKCS11Mac
{
  protected static String MAC_ALGORITHM_NAME = "HmacRIPEMD160";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.RIPEMD160_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 20;
  }
}
