package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This is the hash class wrapping the PKCS#11 <code>RIPEMD128</code> mechanism. 
 */
public class RipeMd128 extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "RipeMd128";
  /**
   * Digest length in bytes; used only when the token, not a delegate, hashes.
   */
  protected static final int VAULE_LENGTH = 16;
  
  public RipeMd128() {
    super(RipeMd128.ALGORITHM_NAME, RipeMd128.VAULE_LENGTH, Mechanism.RIPEMD128);
  }
  
}
