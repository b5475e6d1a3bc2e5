// Replacement of the absent toolkit class iaik.utils.NumberTheory, written from its callers in this tree.
package iaik.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Number theory helpers for key generation.
 */
public final class NumberTheory {

    public static final BigInteger ONE = BigInteger.ONE;

    public static final BigInteger TWO = BigInteger.valueOf(2);

    private NumberTheory() {
    }

    /**
     * Returns a strong prime p of 512 + 128 * lengthLevel bits (the level RSAKeyPairGenerator
     * derives from the key size, e.g. 4 for a 2048-bit key): p - 1 has a large prime factor r,
     * r - 1 has a large prime factor and p + 1 has a large prime factor (Gordon's algorithm).
     */
    public static BigInteger getStrongPrime(int lengthLevel, SecureRandom random) {
        int bits = 512 + 128 * lengthLevel;
        if (random == null) {
            random = new SecureRandom();
        }
        if (bits < 64) {
            return BigInteger.probablePrime(bits, random);
        }
        int subBits = bits / 2 - 8;
        while (true) {
            BigInteger s = BigInteger.probablePrime(subBits, random);
            BigInteger t = BigInteger.probablePrime(subBits, random);
            // r = 2*i*t + 1 prime
            BigInteger r;
            BigInteger i = BigInteger.ONE;
            BigInteger twoT = t.shiftLeft(1);
            while (true) {
                r = twoT.multiply(i).add(ONE);
                if (r.isProbablePrime(100)) {
                    break;
                }
                i = i.add(ONE);
            }
            // p0 = 2 * (s^(r-2) mod r) * s - 1
            BigInteger p0 = s.modPow(r.subtract(TWO), r).shiftLeft(1).multiply(s).subtract(ONE);
            BigInteger twoRS = r.multiply(s).shiftLeft(1);
            // choose j so that p has the wanted bit length
            BigInteger low = ONE.shiftLeft(bits - 1);
            BigInteger j = low.subtract(p0).divide(twoRS).add(ONE);
            if (j.signum() < 0) {
                j = BigInteger.ZERO;
            }
            BigInteger p = p0.add(twoRS.multiply(j));
            while (p.bitLength() == bits) {
                if (p.isProbablePrime(100)) {
                    return p;
                }
                p = p.add(twoRS);
            }
        }
    }
}
