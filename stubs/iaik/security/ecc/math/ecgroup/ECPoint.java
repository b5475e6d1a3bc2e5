// Replacement of the absent toolkit class iaik.security.ecc.math.ecgroup.ECPoint, written from its callers in this tree.
package iaik.security.ecc.math.ecgroup;

/**
 * A point on an {@link EllipticCurve}; the arithmetic is done by Bouncy Castle.
 */
public class ECPoint {

    private final EllipticCurve curve;
    private final org.bouncycastle.math.ec.ECPoint point;

    ECPoint(EllipticCurve curve, org.bouncycastle.math.ec.ECPoint point) {
        this.curve = curve;
        this.point = point.normalize();
    }

    /** Returns the curve of this point. */
    public EllipticCurve getCurve() {
        return curve;
    }

    /** Returns true for the point at infinity. */
    public boolean isInfinity() {
        return point.isInfinity();
    }

    /** Returns the affine coordinates (null for the point at infinity). */
    public Coordinate getCoordinates() {
        if (point.isInfinity()) {
            return null;
        }
        return new AffineCoordinate(curve.getField().newElement(point.getAffineXCoord().toBigInteger()),
            curve.getField().newElement(point.getAffineYCoord().toBigInteger()));
    }

    /** Returns the uncompressed X9.62 encoding of this point. */
    public byte[] getEncoded() {
        return point.getEncoded(false);
    }

    public boolean equals(Object obj) {
        return (obj instanceof ECPoint) && point.equals(((ECPoint) obj).point);
    }

    public int hashCode() {
        return point.hashCode();
    }

    public String toString() {
        return isInfinity() ? "infinity" : getCoordinates().toString();
    }
}
