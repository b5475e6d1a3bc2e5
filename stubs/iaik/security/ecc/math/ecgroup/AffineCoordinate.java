// Replacement of the absent toolkit class iaik.security.ecc.math.ecgroup.AffineCoordinate, written from its callers in this tree.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

/**
 * Affine coordinates (x, y) of a curve point.
 */
public class AffineCoordinate extends Coordinate {

    private final FieldElement x;
    private final FieldElement y;

    public AffineCoordinate(FieldElement x, FieldElement y) {
        this.x = x;
        this.y = y;
    }

    public FieldElement getX() {
        return x;
    }

    public FieldElement getY() {
        return y;
    }

    public Coordinate toAffine() {
        return this;
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
