// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.Key, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

/**
 * The attributes common to all keys.
 */
public class Key extends Storage {

    protected LongAttribute keyType_;

    protected ByteArrayAttribute id_;

    protected BooleanAttribute derive_;

    protected BooleanAttribute local_;

    public Key() {
        keyType_ = new LongAttribute(Attribute.KEY_TYPE);
        putAttribute(keyType_);
        id_ = new ByteArrayAttribute(Attribute.ID);
        putAttribute(id_);
        derive_ = new BooleanAttribute(Attribute.DERIVE);
        putAttribute(derive_);
        local_ = new BooleanAttribute(Attribute.LOCAL);
        putAttribute(local_);
    }

    public LongAttribute getKeyType() {
        return keyType_;
    }

    public ByteArrayAttribute getId() {
        return id_;
    }

    public BooleanAttribute getDerive() {
        return derive_;
    }

    public BooleanAttribute getLocal() {
        return local_;
    }
}
