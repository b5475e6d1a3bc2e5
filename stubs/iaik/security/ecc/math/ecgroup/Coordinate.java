// Replacement of the absent toolkit class iaik.security.ecc.math.ecgroup.Coordinate, written from its callers in this tree.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

/**
 * The coordinates of a point on an elliptic curve.
 */
public abstract class Coordinate {

    /** Returns the x coordinate. */
    public abstract FieldElement getX();

    /** Returns the y coordinate. */
    public abstract FieldElement getY();

    /** Returns these coordinates in affine form. */
    public abstract Coordinate toAffine();
}
