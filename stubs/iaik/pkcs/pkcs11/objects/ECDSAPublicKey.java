// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.ECDSAPublicKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An EC (ECDSA) public key; the parameters and point are DER encoded.
 */
public class ECDSAPublicKey extends PublicKey {

    protected ByteArrayAttribute ecdsaParams_;

    protected ByteArrayAttribute ecPoint_;

    public ECDSAPublicKey() {
        ecdsaParams_ = new ByteArrayAttribute(Attribute.ECDSA_PARAMS);
        putAttribute(ecdsaParams_);
        ecPoint_ = new ByteArrayAttribute(Attribute.EC_POINT);
        putAttribute(ecPoint_);
        keyType_.setLongValue(Long.valueOf(PKCS11Constants.CKK_EC));
    }

    public ByteArrayAttribute getEcdsaParams() {
        return ecdsaParams_;
    }

    public ByteArrayAttribute getEcPoint() {
        return ecPoint_;
    }
}
