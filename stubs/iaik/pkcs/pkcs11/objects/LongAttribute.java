// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.LongAttribute, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

/**
 * An attribute with a CK_ULONG value.
 */
public class LongAttribute extends Attribute {

    public LongAttribute(Long type) {
        super(type);
    }

    public Long getLongValue() {
        return (Long) value_;
    }

    public void setLongValue(Long value) {
        setValue(value);
    }
}
