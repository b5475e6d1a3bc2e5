package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class wraps a PKCS#11 hash using the <code>Sha256</code> mechanism. 
 */
public class Sha256 extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "SHA-256";
  /**
   * Digest length in bytes; used only when the token, not a delegate, hashes.
   */
  protected static final int VAULE_LENGTH = 32;
  
  public Sha256() {
    super(Sha256.ALGORITHM_NAME, Sha256.VAULE_LENGTH, Mechanism.SHA256);
  }
  
}
