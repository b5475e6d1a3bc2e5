package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.Properties;

/**
 * Login manager configured by properties:
 * <ul>
 * <li>USE_PROTECTED_AUTHENTICATION_PATH ("true"/"false", default "true"): without a PIN, a token
 * with a PIN pad is logged in through its protected path.</li>
 * <li>WRONG_PIN_WARNING: message of the exception for a wrong PIN; $(TRIALS_LEFT) is replaced by
 * the number of trials left when the token tells it (final try: 1), otherwise by "?".</li>
 * <li>DEFAULT_PROMPT_DIALOG, DEFAULT_PROMPT_MESSAGE_PREFIX: accepted, but no dialog is shown;
 * the PIN comes from the caller or the provider's user PIN. Without one the session is left
 * public.</li>
 * </ul>
 */
public class DefaultLoginManager extends LoginManager {

    public static final String USE_PROTECTED_AUTHENTICATION_PATH = "USE_PROTECTED_AUTHENTICATION_PATH";
    public static final String WRONG_PIN_WARNING = "WRONG_PIN_WARNING";
    public static final String DEFAULT_PROMPT_MESSAGE_PREFIX = "DEFAULT_PROMPT_MESSAGE_PREFIX";
    public static final String DEFAULT_PROMPT_DIALOG = "DEFAULT_PROMPT_DIALOG";

    protected Properties properties_;

    public DefaultLoginManager() {
        this(new Properties());
    }

    public DefaultLoginManager(Properties properties) {
        properties_ = (properties != null) ? properties : new Properties();
    }

    public void login(TokenManager tokenManager, Session session, char[] pin) throws TokenException {
        if (isAuthenticated(session)) {
            return;
        }
        TokenInfo tokenInfo = session.getToken().getTokenInfo();
        if (!tokenInfo.isLoginRequired()) {
            return;
        }
        if (pin == null && tokenManager != null) {
            pin = tokenManager.getProvider().getUserPIN();
        }
        boolean useProtectedPath = !"false".equalsIgnoreCase(properties_.getProperty(USE_PROTECTED_AUTHENTICATION_PATH, "true"));
        if (pin == null && !(useProtectedPath && tokenInfo.isProtectedAuthenticationPath())) {
            // no PIN to log in with: the session stays public, which is enough for digests,
            // random data and public objects; an operation on a private object then fails with
            // CKR_USER_NOT_LOGGED_IN
            return;
        }
        try {
            session.login(Session.UserType.USER, pin);
        } catch (PKCS11Exception ex) {
            long code = ex.getErrorCode();
            if (code == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                return;
            }
            if (code == PKCS11Constants.CKR_PIN_INCORRECT || code == PKCS11Constants.CKR_PIN_LEN_RANGE
                || code == PKCS11Constants.CKR_PIN_INVALID) {
                throw new IAIKPkcs11AuthenticationException(wrongPinMessage(session) + " (" + ex.getMessage() + ")", ex);
            }
            if (code == PKCS11Constants.CKR_PIN_LOCKED || code == PKCS11Constants.CKR_PIN_EXPIRED) {
                throw new IAIKPkcs11AuthenticationException(ex.getMessage(), ex);
            }
            throw ex;
        }
    }

    protected String wrongPinMessage(Session session) {
        String trialsLeft = "?";
        try {
            TokenInfo info = session.getToken().getTokenInfo();
            if (info.isUserPinLocked()) {
                trialsLeft = "0";
            } else if (info.isUserPinFinalTry()) {
                trialsLeft = "1";
            }
        } catch (TokenException ex) {
            // keep "?"
        }
        String warning = properties_.getProperty(WRONG_PIN_WARNING, "Wrong PIN! $(TRIALS_LEFT) trials left");
        return warning.replace("$(TRIALS_LEFT)", trialsLeft);
    }
}
