package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class wraps a PKCS#11 hash using the <code>Sha512</code> mechanism. 
 */
public class Sha512 extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "SHA-512";
  /**
   * Digest length in bytes; used only when the token, not a delegate, hashes.
   */
  protected static final int VAULE_LENGTH = 64;
  
  public Sha512() {
    super(Sha512.ALGORITHM_NAME, Sha512.VAULE_LENGTH, Mechanism.SHA512);
  }
  
}
