// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.DES2SecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A double-length triple DES key.
 */
public class DES2SecretKey extends SecretKey {

    protected ByteArrayAttribute value_;

    public DES2SecretKey() {
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_DES2));
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
