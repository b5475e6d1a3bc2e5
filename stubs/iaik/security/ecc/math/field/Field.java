// Replacement of the absent toolkit class iaik.security.ecc.math.field.Field, written from its callers in this tree.
package iaik.security.ecc.math.field;

import java.math.BigInteger;

/**
 * A finite field: a prime field GF(p) or a binary field GF(2^m).
 */
public abstract class Field {

    /** Field id of prime fields. */
    public static final int PRIME_FIELD = 1;

    /** Field id of binary fields. */
    public static final int BINARY_FIELD = 2;

    /** Returns {@link #PRIME_FIELD} or {@link #BINARY_FIELD}. */
    public abstract int getFieldId();

    /** Returns the number of field elements (p, or 2^m). */
    public abstract BigInteger getSize();

    /** Creates an element from its integer (prime field) or polynomial bit (binary field) value. */
    public abstract FieldElement newElement(BigInteger value);

    /** Creates an element from its big-endian unsigned octet string. */
    public FieldElement newElement(byte[] value) {
        return newElement(new BigInteger(1, value));
    }
}
