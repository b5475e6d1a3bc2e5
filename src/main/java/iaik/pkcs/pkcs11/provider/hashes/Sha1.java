package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class wraps a PKCS#11 hash using the <code>Sha1</code> mechanism. 
 */
public class Sha1 extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "SHA-1";
  /**
   * Digest length in bytes; used only when the token, not a delegate, hashes.
   */
  protected static final int VAULE_LENGTH = 20;
  
  public Sha1() {
    super(Sha1.ALGORITHM_NAME, Sha1.VAULE_LENGTH, Mechanism.SHA_1);
  }
  
}
