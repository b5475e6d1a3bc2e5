package iaik.security.dh;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * Parameter specification for ESDH keys.
 *
 */
public class ESDHParameterSpec extends DHParameterSpec {

    private int pGenCounter;

    private byte[] seed;

    private BigInteger j;

    private BigInteger q;

    /**
     * q is dereferenced without a null check, so a spec built with a null q throws here, as do
     * hashCode and equals.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("p: " + this.getP().toString(16));
        buf.append("\ng: " + this.getG().toString(16));
        buf.append("\nq: " + q.toString(16));
        // j and seed are optional; they are printed only when present, and the counter only
        // alongside a seed.
        if (j != null) {
            buf.append("\nj: " + j.toString(16));
        }
        if (seed != null) {
            buf.append("\nseed: " + Util.toString(seed));
            buf.append("\npgenCounter: " + pGenCounter);
        }
        return buf.toString();
    }

    public int hashCode() {
        // Combined by XOR, so hashCode agrees with equals: a null j or seed contributes nothing,
        // and both sides then hold null.
        int result = this.getP().hashCode() ^ this.getG().hashCode() ^
                q.hashCode();
        if (j != null) {
            result ^= j.hashCode();
        }
        if (seed != null) {
            result ^= Util.calculateHashCode(seed);
        }
        // The counter is always mixed in, even when there is no seed and the value is meaningless.
        result ^= pGenCounter;
        return result;
    }

    /**
     *
     * @return a copy of the seed for the prime generation for the p parameter, or null.
     */
    public byte[] getSeed() {
        // A defensive copy, so callers cannot alter the stored seed; the constructors clone on the
        // way in for the same reason.
        return (seed == null) ? ((byte[]) null) : seed.clone();
    }

    /**
     *
     * @return the prime factor q of (p-1).
     */
    public BigInteger getQ() {
        return q;
    }

    /**
     *
     * @return the pGenCounter integer yielding the prime p.
     */
    public int getPGenCounter() {
        return pGenCounter;
    }

    /**
     * This method has no meaning for this class.
     * @return 0.
     */
    public int getL() {
        // Always 0, whatever L was requested when the parameters were generated.
        return 0;
    }

    /**
     *
     * @return the factor j, or null.
     */
    public BigInteger getJ() {
        return j;
    }

    /**
     * Tests, if this ESDHParameterSpec is equal to another object.
     *
     * @param obj the object, to compare with.
     * @return true, if the given object has the same p, g, q, j, seed and counter value.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ESDHParameterSpec)) {
            return false;
        }
        ESDHParameterSpec other = (ESDHParameterSpec) obj;
        if (!this.getP().equals(other.getP())) {
            return false;
        }
        if (!this.getG().equals(other.getG())) {
            return false;
        }
        if (!q.equals(other.q)) {
            return false;
        }
        // j counts as equal only if both are null or both hold the same value; one null and one
        // set means unequal.
        if ((j != null) && (other.j != null)) {
            if (!j.equals(other.j)) {
                return false;
            }
        } else if ((j != null) || (other.j != null)) {
            return false;
        }
        // The seed follows the same both-null-or-both-equal rule as j, compared byte by byte
        // rather than by reference.
        if ((seed != null) && (other.seed != null)) {
            if (!CryptoUtils.equalsBlock(seed, other.seed)) {
                return false;
            }
        } else if ((seed != null) || (other.seed != null)) {
            return false;
        }
        // Compared even without a seed, so two otherwise equal seedless specs with different
        // counters are unequal.
        if (pGenCounter != other.pGenCounter) {
            return false;
        }
        return true;
    }

    /**
     * Creates a ESDHParameterSpec.
     *
     * @param p
     *                the prime modulus.
     * @param g
     *                the generator.
     * @param q
     *                the prime factor of p-1.
     * @param seed
     *                the seed for the prime generation for the p parameter. May
     *                be <CODE>null</CODE>.
     * @param pGenCounter
     *                the counter value yielding p. Ignored, if seed is <CODE>null</CODE>.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q,
                             byte[] seed,
                             int pGenCounter)
            throws CloneNotSupportedException {
        super(p, g);
        this.q = q;
        this.seed = (seed != null) ? seed.clone() : null;
        this.pGenCounter = pGenCounter;
    }

    /**
     * Creates a ESDHParameterSpec.
     *
     * @param p
     *                the prime modulus.
     * @param g
     *                the generator.
     * @param q
     *                the prime factor of p-1.
     * @param j
     *                the factor j. May be <CODE>null</CODE>.
     * @param seed
     *                the seed for the prime generation for the p parameter. May
     *                be <CODE>null</CODE>.
     * @param pGenCounter
     *                the counter value yielding p. Ignored, if seed is <CODE>null</CODE>.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q,
                             BigInteger j, byte[] seed,
                             int pGenCounter) {
        super(p, g);
        this.q = q;
        this.j = j;
        this.seed = (seed != null) ? seed.clone() : null;
        this.pGenCounter = pGenCounter;
    }

    /**
     * Creates a ESDHParameterSpec.
     *
     * @param p
     *                the prime modulus.
     * @param g
     *                the generator.
     * @param q
     *                the prime factor of p-1.
     * @param j
     *                the factor j. May be <CODE>null</CODE>.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q,
                             BigInteger j) {
        // No seed: seed stays null and pGenCounter stays 0, so toString and equals treat it as
        // absent.
        super(p, g);
        this.q = q;
        this.j = j;
    }

    /**
     * Creates a ESDHParameterSpec.
     *
     * @param p
     *                the prime modulus.
     * @param g
     *                the generator.
     * @param q
     *                the prime factor of p-1.
     */
    public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
        super(p, g);
        this.q = q;
    }
}
