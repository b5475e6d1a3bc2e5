// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.ByteArrayAttribute, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.Functions;

/**
 * An attribute with a byte array value (DER data, big integers, IDs, key values).
 */
public class ByteArrayAttribute extends Attribute {

    public ByteArrayAttribute(Long type) {
        super(type);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value_;
    }

    public void setByteArrayValue(byte[] value) {
        setValue(value);
    }

    protected String valueToString() {
        return value_ == null ? "<null>" : Functions.toHexString((byte[]) value_);
    }
}
