package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class wraps a PKCS#11 hash using the <code>Sha384</code> mechanism. 
 */
public class Sha384 extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "SHA-384";
  /**
   * Digest length in bytes; used only when the token, not a delegate, hashes.
   */
  protected static final int VAULE_LENGTH = 48;
  
  public Sha384() {
    super(Sha384.ALGORITHM_NAME, Sha384.VAULE_LENGTH, Mechanism.SHA384);
  }
  
}
