// Replacement of the absent toolkit class iaik.security.ecc.interfaces.ECDSAParams, written from its callers in this tree.
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;

/**
 * ECDSA domain parameters.
 */
public interface ECDSAParams {

    /** Returns the base point G (its curve is the domain's curve). */
    ECPoint getG();

    /** Returns the cofactor, or null. */
    BigInteger getK();

    /** Returns the order r of G. */
    BigInteger getR();

    /** Returns the seed, or null. */
    BigInteger getS();

    /** Returns the OID of the named curve, or null for explicit parameters. */
    String getOID();
}
