/*
 * Binds the PKCS#11 MD5_HMAC mechanism to the JCE name HmacMD5 with a 16-byte MAC length, leaving
 * all processing to PKCS11Mac.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

public class Md5HMac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "HmacMD5";

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    return Mechanism.MD5_HMAC;
  }

  protected int pkcs11GetMacLength()
  {
    return 16;
  }
}
