// Replacement of the absent toolkit class iaik.security.ecc.interfaces.ECDSAKey, written from its callers in this tree.
package iaik.security.ecc.interfaces;

/**
 * An ECDSA key with its domain parameters.
 */
public interface ECDSAKey {

    /** Returns the domain parameters. */
    ECDSAParams getParameter();
}
