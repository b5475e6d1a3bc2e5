package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This class wraps a PKCS#11 hash using the <code>FastHash</code> mechanism. 
 */
public class FastHash extends PKCS11Hash {

  protected static final String ALGORITHM_NAME = "FastHash";
  /**
   * Digest length in bytes reported by engineGetDigestLength when the token computes the hash.
   */
  protected static final int VAULE_LENGTH = 40;
  
  public FastHash() {
    super(FastHash.ALGORITHM_NAME, FastHash.VAULE_LENGTH, Mechanism.FASTHASH);
  }

}
