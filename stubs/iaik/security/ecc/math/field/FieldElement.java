// Replacement of the absent toolkit class iaik.security.ecc.math.field.FieldElement, written from its callers in this tree.
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * An element of a {@link Field}: an integer mod p, or the bits of a polynomial over GF(2).
 */
public class FieldElement {

    private final Field field;
    private final BigInteger value;

    FieldElement(Field field, BigInteger value) {
        this.field = field;
        this.value = value;
    }

    /** Returns the field of this element. */
    public Field getField() {
        return field;
    }

    /** Returns the value as integer (binary fields: bit i is the coefficient of x^i). */
    public BigInteger toBigInt() {
        return value;
    }

    /** Tests bit n of the value. */
    public boolean testBit(int n) {
        return value.testBit(n);
    }

    /** Returns the big-endian octet string of the value, as long as the field elements. */
    public byte[] toByteArray() {
        int len = (field.getSize().subtract(BigInteger.ONE).bitLength() + 7) / 8;
        byte[] b = value.toByteArray();
        byte[] out = new byte[Math.max(len, 1)];
        int n = Math.min(b.length, out.length);
        System.arraycopy(b, b.length - n, out, out.length - n, n);
        return out;
    }

    public boolean equals(Object obj) {
        return (obj instanceof FieldElement) && value.equals(((FieldElement) obj).value)
            && field.equals(((FieldElement) obj).field);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString(16);
    }
}
