package iaik.pkcs.pkcs11.provider;

/**
 * Wraps an object so that equality is instance identity (==) and the hash code is the identity
 * hash code; used as the key wrapper of IdentityMap.
 */
class IdentityObject {

    private final Object object_;

    IdentityObject(Object object) {
        object_ = object;
    }

    Object getObject() {
        return object_;
    }

    public boolean equals(Object other) {
        return (other instanceof IdentityObject) && (((IdentityObject) other).object_ == object_);
    }

    public int hashCode() {
        return System.identityHashCode(object_);
    }
}
