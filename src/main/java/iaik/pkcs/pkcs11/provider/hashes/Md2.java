package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class wraps a PKCS#11 hash using the <code>MD2</code> mechanism. 
 */
public class Md2 extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "MD2";
  /**
   * Digest length in bytes; used only when the token, not a delegate, hashes.
   */
  protected static final int VAULE_LENGTH = 16;
  
  public Md2() {
    super(Md2.ALGORITHM_NAME, Md2.VAULE_LENGTH, Mechanism.MD2);
  }
  
}
