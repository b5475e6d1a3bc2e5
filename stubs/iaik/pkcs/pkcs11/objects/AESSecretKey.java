// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.AESSecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An AES key.
 */
public class AESSecretKey extends SecretKey {

    protected ByteArrayAttribute value_;

    protected LongAttribute valueLen_;

    public AESSecretKey() {
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        valueLen_ = new LongAttribute(Attribute.VALUE_LEN);
        putAttribute(valueLen_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_AES));
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }

    public LongAttribute getValueLen() {
        return valueLen_;
    }
}
