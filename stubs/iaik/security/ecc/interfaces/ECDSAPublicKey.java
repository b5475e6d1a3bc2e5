// Replacement of the absent toolkit class iaik.security.ecc.interfaces.ECDSAPublicKey, written from its callers in this tree.
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.security.PublicKey;

/**
 * An ECDSA public key: the point W = dG.
 */
public interface ECDSAPublicKey extends ECDSAKey, PublicKey {

    /** Returns the public point W. */
    ECPoint getW();
}
