package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class wraps a PKCS#11 hash using the <code>MD5</code> mechanism. 
 */
public class Md5 extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "MD5";
  /**
   * Digest length in bytes; used only when the token, not a delegate, hashes.
   */
  protected static final int VAULE_LENGTH = 16;
  
  public Md5() {
    super(Md5.ALGORITHM_NAME, Md5.VAULE_LENGTH, Mechanism.MD5);
  }
  
}
