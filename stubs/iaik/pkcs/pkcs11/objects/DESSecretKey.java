// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.DESSecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A single DES key.
 */
public class DESSecretKey extends SecretKey {

    protected ByteArrayAttribute value_;

    public DESSecretKey() {
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_DES));
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
