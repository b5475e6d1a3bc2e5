package iaik.security.random;

import java.security.SecureRandom;

/**
 * Access to the random source used by default where no SecureRandom is given.
 */
public class SecRandom extends SecureRandom {

  private static final long serialVersionUID = 1L;

  private static SecureRandom defaultRandom;

  protected SecRandom() {
  }

  /** Sets the random source returned by {@link #getDefault}. */
  public static synchronized void setDefault(SecureRandom random) {
    defaultRandom = random;
  }

  /** Returns the default random source (created on first use). */
  public static synchronized SecureRandom getDefault() {
    if (defaultRandom == null) {
      defaultRandom = new SecureRandom();
    }
    return defaultRandom;
  }
}
