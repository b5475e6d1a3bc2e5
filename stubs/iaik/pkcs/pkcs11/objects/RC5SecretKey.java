// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.RC5SecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An RC5 key.
 */
public class RC5SecretKey extends SecretKey {

    protected ByteArrayAttribute value_;

    protected LongAttribute valueLen_;

    public RC5SecretKey() {
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        valueLen_ = new LongAttribute(Attribute.VALUE_LEN);
        putAttribute(valueLen_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_RC5));
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }

    public LongAttribute getValueLen() {
        return valueLen_;
    }
}
