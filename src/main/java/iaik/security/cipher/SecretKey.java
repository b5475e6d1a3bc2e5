package iaik.security.cipher;

import java.util.Arrays;

/**
 * A secret key in RAW format: the key bytes and the name of the algorithm they belong to.
 */
public class SecretKey implements javax.crypto.SecretKey {

  private static final long serialVersionUID = 1L;

  private final byte[] key;
  private String algorithm;

  /**
   * Creates a key from the given bytes.
   *
   * @param key the key bytes (copied)
   * @param algorithm the key algorithm, e.g. "DESede"
   */
  public SecretKey(byte[] key, String algorithm) {
    this(key, 0, key.length, algorithm);
  }

  /**
   * Creates a key from length bytes of the given array, starting at offset.
   */
  public SecretKey(byte[] key, int offset, int length, String algorithm) {
    this.key = new byte[length];
    System.arraycopy(key, offset, this.key, 0, length);
    this.algorithm = algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  @Override
  public String getFormat() {
    return "RAW";
  }

  @Override
  public byte[] getEncoded() {
    return key.clone();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof javax.crypto.SecretKey)) {
      return false;
    }
    javax.crypto.SecretKey other = (javax.crypto.SecretKey) obj;
    return algorithm != null && algorithm.equalsIgnoreCase(other.getAlgorithm())
        && Arrays.equals(key, other.getEncoded());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(key) ^ (algorithm == null ? 0 : algorithm.toUpperCase().hashCode());
  }
}
