// Replacement of the absent toolkit class iaik.pkcs.pkcs11.wrapper.PKCS11Connector, written from its callers in this tree.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;

/**
 * Loads a PKCS#11 module (a native library given by path or by name) through the JDK's wrapper.
 */
public class PKCS11Connector {

    private PKCS11Connector() {
    }

    /**
     * Loads and initializes the module, so a library that cannot be loaded or has no PKCS#11
     * function list fails here. A module already initialized stays as it is. The JDK's wrapper
     * object for the library is returned.
     */
    public static JdkPKCS11 connectToPKCS11Module(String pkcs11ModulePath)
        throws IOException, TokenException {
        return Module.connect(pkcs11ModulePath);
    }
}
