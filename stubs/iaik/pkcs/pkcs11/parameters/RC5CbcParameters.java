// Replacement of the absent toolkit class iaik.pkcs.pkcs11.parameters.RC5CbcParameters, written from its callers in this tree.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * Word size, rounds and IV of RC5 CBC (CK_RC5_CBC_PARAMS); not supported by the JDK's wrapper.
 */
public class RC5CbcParameters extends RC5Parameters {

    protected byte[] iv_;

    public RC5CbcParameters(long wordSize, long rounds, byte[] iv) {
        super(wordSize, rounds);
        if (iv == null) {
            throw new NullPointerException("iv");
        }
        iv_ = iv;
    }

    public byte[] getInitializationVector() {
        return iv_;
    }

    public Object getPKCS11ParamsObject() throws TokenException {
        throw new TokenException("CK_RC5_CBC_PARAMS is not supported by the JDK's PKCS#11 wrapper");
    }
}
