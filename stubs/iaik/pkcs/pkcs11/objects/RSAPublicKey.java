// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.RSAPublicKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An RSA public key.
 */
public class RSAPublicKey extends PublicKey {

    protected ByteArrayAttribute modulus_;

    protected LongAttribute modulusBits_;

    protected ByteArrayAttribute publicExponent_;

    /**
     * This stub lacks the toolkit's static getInstance(Session, long), toString, equals and
     * hashCode.
     */
    public RSAPublicKey() {
        modulus_ = new ByteArrayAttribute(Attribute.MODULUS);
        putAttribute(modulus_);
        modulusBits_ = new LongAttribute(Attribute.MODULUS_BITS);
        putAttribute(modulusBits_);
        publicExponent_ = new ByteArrayAttribute(Attribute.PUBLIC_EXPONENT);
        putAttribute(publicExponent_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_RSA));
    }

    public ByteArrayAttribute getModulus() {
        return modulus_;
    }

    public LongAttribute getModulusBits() {
        return modulusBits_;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent_;
    }
}
