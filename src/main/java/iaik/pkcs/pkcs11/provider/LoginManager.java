package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Logs the user in to a token when the provider needs a logged-in session. A PKCS#11 login holds
 * for all sessions of the application with that token, so it is done once and checked through
 * the session state.
 */
public abstract class LoginManager {

    /**
     * Logs the user in through the given session unless the session is already a user session.
     *
     * @param tokenManager the manager of the session's token
     * @param session the session to log in through
     * @param pin the PIN, or null to use whatever the manager has (protected path, stored PIN)
     * @exception IAIKPkcs11AuthenticationException if the login fails
     */
    public abstract void login(TokenManager tokenManager, Session session, char[] pin) throws TokenException;

    /** Whether the session is in a logged-in user state. */
    public boolean isAuthenticated(Session session) throws TokenException {
        State state = session.getSessionInfo().getState();
        return state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS)
            || state.equals(State.RW_SO_FUNCTIONS);
    }

    /** Logs out; a token that is not logged in is left as it is. */
    public void logout(Session session) throws TokenException {
        try {
            session.logout();
        } catch (PKCS11Exception ex) {
            if (ex.getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
                throw ex;
            }
        }
    }
}
