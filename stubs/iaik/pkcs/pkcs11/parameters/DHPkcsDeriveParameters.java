// Replacement of the absent toolkit class iaik.pkcs.pkcs11.parameters.DHPkcsDeriveParameters, written from its callers in this tree.
package iaik.pkcs.pkcs11.parameters;

/**
 * The other party's public value for CKM_DH_PKCS_DERIVE.
 */
public class DHPkcsDeriveParameters implements Parameters {

    protected byte[] publicValue_;

    public DHPkcsDeriveParameters(byte[] publicValue) {
        if (publicValue == null) {
            throw new NullPointerException("publicValue");
        }
        publicValue_ = publicValue;
    }

    public byte[] getPublicValue() {
        return publicValue_;
    }

    public Object getPKCS11ParamsObject() {
        return publicValue_;
    }
}
