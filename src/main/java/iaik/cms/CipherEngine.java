package iaik.cms;

import java.security.AlgorithmParameters;

/**
 * A cipher engine that provides its algorithm parameters.
 */
public interface CipherEngine {

  /**
   * Gets the AlgorithmParameters of this cipher engine.
   *
   * @return the parameters needed by this encryption engine.
   */
  public AlgorithmParameters getParameters();

}
