// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.CAST3SecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A CAST3 key.
 */
public class CAST3SecretKey extends SecretKey {

    protected ByteArrayAttribute value_;

    protected LongAttribute valueLen_;

    public CAST3SecretKey() {
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        valueLen_ = new LongAttribute(Attribute.VALUE_LEN);
        putAttribute(valueLen_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_CAST3));
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }

    public LongAttribute getValueLen() {
        return valueLen_;
    }
}
