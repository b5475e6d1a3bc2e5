// Replacement of the absent toolkit class iaik.security.spec.PBEKeyAndParameterSpec, written from its callers in this tree.
package iaik.security.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

/**
 * Password, salt, iteration count and requested length in bytes of a key (or IV) derived from
 * a password.
 */
public class PBEKeyAndParameterSpec implements KeySpec, AlgorithmParameterSpec {

  private final byte[] password;
  private final byte[] salt;
  private final int iterationCount;
  private final int derivedKeyLength;

  public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
    this.password = (password == null) ? null : password.clone();
    this.salt = (salt == null) ? null : salt.clone();
    this.iterationCount = iterationCount;
    this.derivedKeyLength = derivedKeyLength;
  }

  public byte[] getPassword() {
    return (password == null) ? null : password.clone();
  }

  public byte[] getSalt() {
    return (salt == null) ? null : salt.clone();
  }

  public int getIterationCount() {
    return iterationCount;
  }

  public int getDerivedKeyLength() {
    return derivedKeyLength;
  }
}
