// Replacement of the absent toolkit class iaik.pkcs.pkcs11.parameters.InitializationVectorParameters, written from its callers in this tree.
package iaik.pkcs.pkcs11.parameters;

/**
 * The initialization vector of a CBC mode mechanism.
 */
public class InitializationVectorParameters implements Parameters {

    protected byte[] iv_;

    public InitializationVectorParameters(byte[] iv) {
        if (iv == null) {
            throw new NullPointerException("iv");
        }
        iv_ = iv;
    }

    public byte[] getInitializationVector() {
        return iv_;
    }

    public Object getPKCS11ParamsObject() {
        return iv_;
    }
}
