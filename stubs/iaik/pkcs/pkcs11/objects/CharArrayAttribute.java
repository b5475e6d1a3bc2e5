// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.CharArrayAttribute, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

/**
 * An attribute with a character string value (e.g. the label).
 */
public class CharArrayAttribute extends Attribute {

    public CharArrayAttribute(Long type) {
        super(type);
    }

    public char[] getCharArrayValue() {
        return (char[]) value_;
    }

    public void setCharArrayValue(char[] value) {
        setValue(value);
    }

    protected String valueToString() {
        return value_ == null ? "<null>" : new String((char[]) value_);
    }
}
