package iaik.pkcs.pkcs11.provider;

/**
 * Thrown when the login to a token fails, e.g. after a wrong PIN or when no PIN is available.
 * The message names the PKCS#11 error code (e.g. CKR_PIN_INCORRECT) when the token gave one.
 */
public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {

    public IAIKPkcs11AuthenticationException(String message) {
        super(message);
    }

    public IAIKPkcs11AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
