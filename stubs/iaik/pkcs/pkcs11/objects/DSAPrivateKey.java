// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.DSAPrivateKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A DSA private key.
 */
public class DSAPrivateKey extends PrivateKey {

    protected ByteArrayAttribute prime_;

    protected ByteArrayAttribute subprime_;

    protected ByteArrayAttribute base_;

    protected ByteArrayAttribute value_;

    /**
     * Only an empty template can be made here; the toolkit class can also read these attributes
     * from a token object.
     */
    public DSAPrivateKey() {
        prime_ = new ByteArrayAttribute(Attribute.PRIME);
        putAttribute(prime_);
        subprime_ = new ByteArrayAttribute(Attribute.SUBPRIME);
        putAttribute(subprime_);
        base_ = new ByteArrayAttribute(Attribute.BASE);
        putAttribute(base_);
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_DSA));
    }

    public ByteArrayAttribute getPrime() {
        return prime_;
    }

    public ByteArrayAttribute getSubprime() {
        return subprime_;
    }

    public ByteArrayAttribute getBase() {
        return base_;
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
