// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.IDEASecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An IDEA key.
 */
public class IDEASecretKey extends SecretKey {

    protected ByteArrayAttribute value_;

    public IDEASecretKey() {
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_IDEA));
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
