// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.KEAPublicKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A KEA public key.
 */
public class KEAPublicKey extends PublicKey {

    protected ByteArrayAttribute prime_;

    protected ByteArrayAttribute subprime_;

    protected ByteArrayAttribute base_;

    /**
     * Has no CKA_VALUE attribute, although a PKCS#11 KEA public key carries one.
     */
    public KEAPublicKey() {
        prime_ = new ByteArrayAttribute(Attribute.PRIME);
        putAttribute(prime_);
        subprime_ = new ByteArrayAttribute(Attribute.SUBPRIME);
        putAttribute(subprime_);
        base_ = new ByteArrayAttribute(Attribute.BASE);
        putAttribute(base_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_KEA));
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
}
