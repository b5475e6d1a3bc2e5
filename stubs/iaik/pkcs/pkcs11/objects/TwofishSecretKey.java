// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.TwofishSecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A Twofish key.
 */
public class TwofishSecretKey extends SecretKey {

    protected ByteArrayAttribute value_;

    protected LongAttribute valueLen_;

    public TwofishSecretKey() {
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        valueLen_ = new LongAttribute(Attribute.VALUE_LEN);
        putAttribute(valueLen_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_TWOFISH));
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }

    public LongAttribute getValueLen() {
        return valueLen_;
    }
}
