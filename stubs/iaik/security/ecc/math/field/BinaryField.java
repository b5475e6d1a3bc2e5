// Replacement of the absent toolkit class iaik.security.ecc.math.field.BinaryField, written from its callers in this tree.
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * The binary field GF(2^m) in polynomial basis, given by its irreducible polynomial (bit i set
 * for the term x^i).
 */
public class BinaryField extends Field {

    private final BigInteger polynomial;

    public BinaryField(BigInteger irreduciblePolynomial) {
        this.polynomial = irreduciblePolynomial;
    }

    public int getFieldId() {
        return BINARY_FIELD;
    }

    /** Returns 2^m. */
    public BigInteger getSize() {
        return BigInteger.ONE.shiftLeft(getOrder());
    }

    /** Returns the extension degree m. */
    public int getOrder() {
        return polynomial.bitLength() - 1;
    }

    /** Returns the irreducible polynomial. */
    public BigInteger getIrreduciblePolynomial() {
        return polynomial;
    }

    /** Returns the exponents k of the middle terms x^k of the polynomial, highest first. */
    public int[] getMiddleTerms() {
        int m = getOrder();
        int count = 0;
        for (int i = m - 1; i > 0; i--) {
            if (polynomial.testBit(i)) {
                count++;
            }
        }
        int[] ks = new int[count];
        int j = 0;
        for (int i = m - 1; i > 0; i--) {
            if (polynomial.testBit(i)) {
                ks[j++] = i;
            }
        }
        return ks;
    }

    /** Creates an element with the given polynomial bits (taken as they are). */
    public FieldElement newElement(BigInteger value) {
        return new FieldElement(this, value);
    }

    public boolean equals(Object obj) {
        return (obj instanceof BinaryField) && polynomial.equals(((BinaryField) obj).polynomial);
    }

    public int hashCode() {
        return polynomial.hashCode();
    }
}
