// Replacement of the absent toolkit class iaik.pkcs.pkcs11.parameters.Parameters, written from its callers in this tree.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * Parameters of a mechanism.
 */
public interface Parameters {

    /**
     * The value the JDK's CK_MECHANISM takes as parameter: null, a byte[], Long, BigInteger or a
     * CK_RSA_PKCS_PSS_PARAMS. Throws if the JDK wrapper cannot pass these parameters.
     */
    public Object getPKCS11ParamsObject() throws TokenException;
}
