// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.ECDSAPrivateKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An EC (ECDSA) private key; the parameters are DER encoded.
 */
public class ECDSAPrivateKey extends PrivateKey {

    protected ByteArrayAttribute ecdsaParams_;

    protected ByteArrayAttribute value_;

    public ECDSAPrivateKey() {
        ecdsaParams_ = new ByteArrayAttribute(Attribute.ECDSA_PARAMS);
        putAttribute(ecdsaParams_);
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_EC));
    }

    public ByteArrayAttribute getEcdsaParams() {
        return ecdsaParams_;
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
