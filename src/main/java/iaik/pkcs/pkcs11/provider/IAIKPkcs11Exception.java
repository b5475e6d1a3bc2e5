package iaik.pkcs.pkcs11.provider;

/**
 * Unchecked exception of the PKCS#11 provider; engine methods whose JCA signatures allow no
 * checked token errors report them with it.
 */
public class IAIKPkcs11Exception extends RuntimeException {

    public IAIKPkcs11Exception() {
        super();
    }

    public IAIKPkcs11Exception(String message) {
        super(message);
    }

    public IAIKPkcs11Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
