// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.RSAPrivateKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An RSA private key.
 */
public class RSAPrivateKey extends PrivateKey {

    protected ByteArrayAttribute modulus_;

    protected ByteArrayAttribute publicExponent_;

    protected ByteArrayAttribute privateExponent_;

    protected ByteArrayAttribute prime1_;

    protected ByteArrayAttribute prime2_;

    protected ByteArrayAttribute exponent1_;

    protected ByteArrayAttribute exponent2_;

    protected ByteArrayAttribute coefficient_;

    /**
     * Unlike the toolkit's class, this stub has no static getInstance(Session, long) for reading
     * an RSA private key from a token, and no toString, equals or hashCode.
     */
    public RSAPrivateKey() {
        modulus_ = new ByteArrayAttribute(Attribute.MODULUS);
        putAttribute(modulus_);
        publicExponent_ = new ByteArrayAttribute(Attribute.PUBLIC_EXPONENT);
        putAttribute(publicExponent_);
        privateExponent_ = new ByteArrayAttribute(Attribute.PRIVATE_EXPONENT);
        putAttribute(privateExponent_);
        prime1_ = new ByteArrayAttribute(Attribute.PRIME_1);
        putAttribute(prime1_);
        prime2_ = new ByteArrayAttribute(Attribute.PRIME_2);
        putAttribute(prime2_);
        exponent1_ = new ByteArrayAttribute(Attribute.EXPONENT_1);
        putAttribute(exponent1_);
        exponent2_ = new ByteArrayAttribute(Attribute.EXPONENT_2);
        putAttribute(exponent2_);
        coefficient_ = new ByteArrayAttribute(Attribute.COEFFICIENT);
        putAttribute(coefficient_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_RSA));
    }

    public ByteArrayAttribute getModulus() {
        return modulus_;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent_;
    }

    public ByteArrayAttribute getPrivateExponent() {
        return privateExponent_;
    }

    public ByteArrayAttribute getPrime1() {
        return prime1_;
    }

    public ByteArrayAttribute getPrime2() {
        return prime2_;
    }

    public ByteArrayAttribute getExponent1() {
        return exponent1_;
    }

    public ByteArrayAttribute getExponent2() {
        return exponent2_;
    }

    public ByteArrayAttribute getCoefficient() {
        return coefficient_;
    }
}
