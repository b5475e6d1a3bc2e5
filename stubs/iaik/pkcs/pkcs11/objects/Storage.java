// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.Storage, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

/**
 * An object with the storage attributes (token, private, modifiable, label); also stands for
 * objects of classes the other types do not cover.
 */
public class Storage extends Object {

    protected BooleanAttribute token_;

    protected BooleanAttribute private_;

    protected BooleanAttribute modifiable_;

    protected CharArrayAttribute label_;

    public Storage() {
        token_ = new BooleanAttribute(Attribute.TOKEN);
        putAttribute(token_);
        private_ = new BooleanAttribute(Attribute.PRIVATE);
        putAttribute(private_);
        modifiable_ = new BooleanAttribute(Attribute.MODIFIABLE);
        putAttribute(modifiable_);
        label_ = new CharArrayAttribute(Attribute.LABEL);
        putAttribute(label_);
    }

    public BooleanAttribute getToken() {
        return token_;
    }

    public BooleanAttribute getPrivate() {
        return private_;
    }

    public BooleanAttribute getModifiable() {
        return modifiable_;
    }

    public CharArrayAttribute getLabel() {
        return label_;
    }
}
