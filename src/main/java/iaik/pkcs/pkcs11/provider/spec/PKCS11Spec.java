package iaik.pkcs.pkcs11.provider.spec;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.KeySpec;

/***
 * Base class for the key specifications.
 */
public abstract class PKCS11Spec implements KeySpec
{
	/**
	 * Indicates to open a read only session
	 */
	public static boolean USE_READ_ONLY_SESSION = true;

	/**
	 * Indicates to open a read write session
	 */
	public static boolean USE_READ_WRITE_SESSION = false;

	/**
	 * Indicates to open a user session
	 */
	public static boolean USE_USER_SESSION = true;

	/**
	 * Indicates to open a public session
	 */
	public static boolean USE_PUBLIC_SESSION = false;


	/**
	 * The tokenManager of the token protecting this key.
	 */
	protected TokenManager tokenManager_;

	/**
	 * Indicates that a a read only session to protect this key should be used.
	 */
	protected boolean useROSession_;

	/**
	 * Indicates that a a user session (instead of a public session) to protect
	 * this key should be used.
	 */
	protected boolean useUserSession_;

	/**
	 * Creates a new key specification.
	 *
	 * @param tokenManager the tokenManager of the token protecting the key
	 * represented by this key specification.
	 * @param readOnly indicates that a a read only session should be used to
	 * protect the key.
	 * @param userSession indicates that a user session (instead of a public
	 * session) should be used.
	 */
	public PKCS11Spec(TokenManager tokenManager, boolean readOnly,
			boolean userSession) {
		if (tokenManager == null) {
			throw new NullPointerException(
					"Argument \"tokenManager\" must not be null.");
		}
		tokenManager_ = tokenManager;
		useROSession_ = readOnly;
		useUserSession_ = userSession;
	}

	/**
	 * Retrieves the tokenManager of the token protecting this key.
	 *
	 * @return the tokenManager of the token protecting this key.
	 */
	public TokenManager getTokenManager() {
		return tokenManager_;
	}

	/**
	 * Returns true if a read only session is to be used to protect
	 * the key represented by this key specification.
	 *
	 * @return true if a read only session is to be used.
	 */
	public boolean isUseROSession() {
		return useROSession_;
	}

	/**
	 * Returns true if a user session is to be used to protect
	 * the key represented by this key specification (false if
	 * a public session should be used).
	 *
	 * @return true if a user session is to be used.
	 */
	public boolean isUseUserSession() {
		return useUserSession_;
	}
}
