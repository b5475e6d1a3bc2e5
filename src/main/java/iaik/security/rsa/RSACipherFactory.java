package iaik.security.rsa;

/**
 * Creates the RSA cipher objects used by the RSA based engines (see
 * {@link RSA#setRSACipherFactory}), e.g. to route the RSA operation to a hardware token.
 */
public interface RSACipherFactory {

  /** Returns a new RSA cipher. */
  RSA getInstance();
}
