// Replacement of the absent toolkit class iaik.security.pbe.PBEGenParameterSpec, written from its callers in this tree.
package iaik.security.pbe;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters for generating PBE parameters: the salt length in bytes and the iteration count.
 */
public class PBEGenParameterSpec implements AlgorithmParameterSpec {

  private final int saltLength;
  private final int iterationCount;

  public PBEGenParameterSpec(int saltLength, int iterationCount) {
    this.saltLength = saltLength;
    this.iterationCount = iterationCount;
  }

  public int getSaltLength() {
    return saltLength;
  }

  public int getIterationCount() {
    return iterationCount;
  }
}
