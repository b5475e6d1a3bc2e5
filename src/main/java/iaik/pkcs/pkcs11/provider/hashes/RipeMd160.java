package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This is the hash class wrapping the PKCS#11 <code>RIPEMD160</code> mechanism. 
 */
public class RipeMd160 extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "RipeMd160";
  /**
   * Digest length in bytes; used only when the token, not a delegate, hashes.
   */
  protected static final int VAULE_LENGTH = 20;
  
  public RipeMd160() {
    super(RipeMd160.ALGORITHM_NAME, RipeMd160.VAULE_LENGTH, Mechanism.RIPEMD160);
  }
  
}
