// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.DHPrivateKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A PKCS#3 Diffie-Hellman private key.
 */
public class DHPrivateKey extends PrivateKey {

    protected ByteArrayAttribute prime_;

    protected ByteArrayAttribute base_;

    protected ByteArrayAttribute value_;

    protected LongAttribute valueBits_;

    /**
     * Only an empty template can be made here; the toolkit class can also read these attributes
     * from a token object.
     */
    public DHPrivateKey() {
        prime_ = new ByteArrayAttribute(Attribute.PRIME);
        putAttribute(prime_);
        base_ = new ByteArrayAttribute(Attribute.BASE);
        putAttribute(base_);
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        valueBits_ = new LongAttribute(Attribute.VALUE_BITS);
        putAttribute(valueBits_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_DH));
    }

    public ByteArrayAttribute getPrime() {
        return prime_;
    }

    public ByteArrayAttribute getBase() {
        return base_;
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }

    public LongAttribute getValueBits() {
        return valueBits_;
    }
}
