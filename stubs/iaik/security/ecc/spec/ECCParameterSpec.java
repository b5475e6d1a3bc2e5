// Replacement of the absent toolkit class iaik.security.ecc.spec.ECCParameterSpec, written from its callers in this tree.
package iaik.security.ecc.spec;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.BinaryField;
import iaik.security.ecc.math.field.Field;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.math.field.PrimeField;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Elliptic curve domain parameters: field, coefficients a and b, base point G = (Gx, Gy), its
 * order r, the cofactor k, the optional seed s and the optional OID of a named curve.
 */
public class ECCParameterSpec implements AlgorithmParameterSpec {

    private final Field field;
    private final FieldElement a;
    private final FieldElement b;
    private final FieldElement gx;
    private final FieldElement gy;
    private final BigInteger r;
    private final BigInteger k;
    private final BigInteger s;
    private final String oid;

    /**
     * Parameters over the prime field GF(p).
     *
     * @param p the field prime
     * @param k the cofactor (may be null)
     * @param r the order of the base point
     * @param s the seed (may be null)
     * @param name the curve name (may be null; informational)
     * @param a coefficient a
     * @param b coefficient b
     * @param gx x coordinate of the base point
     * @param gy y coordinate of the base point
     * @param oid the OID of a named curve, or null
     */
    public ECCParameterSpec(BigInteger p, BigInteger k, BigInteger r, BigInteger s, String name,
            BigInteger a, BigInteger b, BigInteger gx, BigInteger gy, String oid) {
        this.field = new PrimeField(p);
        this.k = k;
        this.r = r;
        this.s = s;
        this.a = field.newElement(a);
        this.b = field.newElement(b);
        this.gx = field.newElement(gx);
        this.gy = field.newElement(gy);
        this.oid = oid;
    }

    /**
     * Parameters over the binary field GF(2^m). Polynomial and elements are given as int arrays,
     * least significant 32-bit word first.
     *
     * @param polynomial the irreducible polynomial
     * @param k the cofactor (may be null)
     * @param r the order of the base point
     * @param a coefficient a
     * @param b coefficient b
     * @param gx x coordinate of the base point
     * @param gy y coordinate of the base point
     * @param oid the OID of a named curve, or null
     */
    public ECCParameterSpec(int[] polynomial, BigInteger k, BigInteger r, int[] a, int[] b, int[] gx, int[] gy,
            String oid) {
        this.field = new BinaryField(toBigInt(polynomial));
        this.k = k;
        this.r = r;
        this.s = null;
        this.a = field.newElement(toBigInt(a));
        this.b = field.newElement(toBigInt(b));
        this.gx = field.newElement(toBigInt(gx));
        this.gy = field.newElement(toBigInt(gy));
        this.oid = oid;
    }

    /** Parameters with the given field elements (all of one field). */
    public ECCParameterSpec(FieldElement a, FieldElement b, FieldElement gx, FieldElement gy, BigInteger r,
            BigInteger k, BigInteger s, String oid) {
        this.field = a.getField();
        this.a = a;
        this.b = b;
        this.gx = gx;
        this.gy = gy;
        this.r = r;
        this.k = k;
        this.s = s;
        this.oid = oid;
    }

    private static BigInteger toBigInt(int[] words) {
        BigInteger v = BigInteger.ZERO;
        for (int i = words.length - 1; i >= 0; i--) {
            v = v.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xFFFFFFFFL));
        }
        return v;
    }

    /** Returns the field. */
    public Field getField() {
        return field;
    }

    /** Returns coefficient a. */
    public FieldElement getA() {
        return a;
    }

    /** Returns coefficient b. */
    public FieldElement getB() {
        return b;
    }

    /** Returns the x coordinate of the base point. */
    public FieldElement getGx() {
        return gx;
    }

    /** Returns the y coordinate of the base point. */
    public FieldElement getGy() {
        return gy;
    }

    /** Returns the order of the base point. */
    public BigInteger getR() {
        return r;
    }

    /** Returns the cofactor, or null. */
    public BigInteger getK() {
        return k;
    }

    /** Returns the seed, or null. */
    public BigInteger getS() {
        return s;
    }

    /** Returns the OID of the named curve, or null. */
    public String getOID() {
        return oid;
    }

    /** Returns the curve. */
    public EllipticCurve getCurve() {
        return ECGroupFactory.getInstance().getCurve(a, b, r, k);
    }

    /**
     * Returns the base point.
     *
     * @exception ECCException if the base point is not on the curve
     */
    public ECPoint getG() throws ECCException {
        return getCurve().newPoint(new AffineCoordinate(gx, gy));
    }
}
