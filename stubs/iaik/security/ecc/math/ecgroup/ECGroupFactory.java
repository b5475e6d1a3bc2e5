// Replacement of the absent toolkit class iaik.security.ecc.math.ecgroup.ECGroupFactory, written from its callers in this tree.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

/**
 * Creates elliptic curves.
 */
public class ECGroupFactory {

    /** Coordinate type: affine. */
    public static final int AFFINE = 0;

    /** Coordinate type: projective. */
    public static final int PROJECTIVE = 1;

    private static final ECGroupFactory INSTANCE = new ECGroupFactory();

    private ECGroupFactory() {
    }

    public static ECGroupFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the curve with the coefficients a and b (elements of the curve's field) and base
     * point order r. The coordinate type only selects an internal representation and does not
     * change results.
     */
    public EllipticCurve getCurve(FieldElement a, FieldElement b, BigInteger r, int coordinateType) {
        return new EllipticCurve(a, b, r, null);
    }

    /** Like {@link #getCurve(FieldElement, FieldElement, BigInteger, int)}, with the cofactor. */
    public EllipticCurve getCurve(FieldElement a, FieldElement b, BigInteger r, BigInteger cofactor) {
        return new EllipticCurve(a, b, r, cofactor);
    }
}
