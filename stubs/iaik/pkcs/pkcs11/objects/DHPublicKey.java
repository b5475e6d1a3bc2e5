// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.DHPublicKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A PKCS#3 Diffie-Hellman public key.
 */
public class DHPublicKey extends PublicKey {

    protected ByteArrayAttribute prime_;

    protected ByteArrayAttribute base_;

    protected ByteArrayAttribute value_;

    public DHPublicKey() {
        prime_ = new ByteArrayAttribute(Attribute.PRIME);
        putAttribute(prime_);
        base_ = new ByteArrayAttribute(Attribute.BASE);
        putAttribute(base_);
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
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
}
