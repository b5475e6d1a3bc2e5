// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.BooleanAttribute, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

/**
 * An attribute with a CK_BBOOL value.
 */
public class BooleanAttribute extends Attribute {

    public BooleanAttribute(Long type) {
        super(type);
    }

    public Boolean getBooleanValue() {
        return (Boolean) value_;
    }

    public void setBooleanValue(Boolean value) {
        setValue(value);
    }
}
