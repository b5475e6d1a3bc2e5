// Replacement of the absent toolkit class iaik.security.ecc.math.field.PrimeField, written from its callers in this tree.
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * The prime field GF(p).
 */
public class PrimeField extends Field {

    private final BigInteger p;

    public PrimeField(BigInteger p) {
        this.p = p;
    }

    public int getFieldId() {
        return PRIME_FIELD;
    }

    /** Returns p. */
    public BigInteger getSize() {
        return p;
    }

    /** Creates the element value mod p. */
    public FieldElement newElement(BigInteger value) {
        return new FieldElement(this, value.mod(p));
    }

    public boolean equals(Object obj) {
        return (obj instanceof PrimeField) && p.equals(((PrimeField) obj).p);
    }

    public int hashCode() {
        return p.hashCode();
    }
}
