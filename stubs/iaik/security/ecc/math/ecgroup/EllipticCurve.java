// Replacement of the absent toolkit class iaik.security.ecc.math.ecgroup.EllipticCurve, written from its callers in this tree.
package iaik.security.ecc.math.ecgroup;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;

/**
 * The curve y^2 = x^3 + ax + b over GF(p), or y^2 + xy = x^3 + ax^2 + b over GF(2^m), with
 * the order r of its base point group; points are handled by Bouncy Castle.
 */
public class EllipticCurve {

    private final FieldElement a;
    private final FieldElement b;
    private final BigInteger order;
    private final ECCurve curve;

    EllipticCurve(FieldElement a, FieldElement b, BigInteger order, BigInteger cofactor) {
        this.a = a;
        this.b = b;
        this.order = order;
        Field field = a.getField();
        if (field.getFieldId() == Field.PRIME_FIELD) {
            curve = new ECCurve.Fp(field.getSize(), a.toBigInt(), b.toBigInt(), order, cofactor);
        } else {
            BinaryField bf = (BinaryField) field;
            int[] ks = bf.getMiddleTerms();
            if (ks.length == 1) {
                curve = new ECCurve.F2m(bf.getOrder(), ks[0], 0, 0, a.toBigInt(), b.toBigInt(), order, cofactor);
            } else if (ks.length == 3) {
                curve = new ECCurve.F2m(bf.getOrder(), ks[2], ks[1], ks[0], a.toBigInt(), b.toBigInt(), order, cofactor);
            } else {
                throw new IllegalArgumentException("Polynomial is neither a trinomial nor a pentanomial");
            }
        }
    }

    /** Returns the coefficient a. */
    public FieldElement getA() {
        return a;
    }

    /** Returns the coefficient b. */
    public FieldElement getB() {
        return b;
    }

    /** Returns the underlying field. */
    public Field getField() {
        return a.getField();
    }

    /** Returns the order r of the base point group. */
    public BigInteger getOrder() {
        return order;
    }

    /**
     * Creates the point with the given affine coordinates.
     *
     * @exception ECCException if the point is not on this curve
     */
    public ECPoint newPoint(AffineCoordinate coordinate) throws ECCException {
        try {
            return new ECPoint(this, curve.validatePoint(coordinate.getX().toBigInt(), coordinate.getY().toBigInt()));
        } catch (IllegalArgumentException ex) {
            throw new ECCException("Point not on the curve: " + ex.getMessage(), ex);
        }
    }

    /** Returns the Bouncy Castle curve. */
    public ECCurve getBCCurve() {
        return curve;
    }

    public boolean equals(Object obj) {
        return (obj instanceof EllipticCurve) && curve.equals(((EllipticCurve) obj).curve);
    }

    public int hashCode() {
        return curve.hashCode();
    }
}
