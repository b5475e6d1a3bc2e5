package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A JCA key that refers to a key object on a token. The key material stays on the token; the
 * engines of the provider use the object handle. A session object (CKA_TOKEN false) keeps the
 * session it lives in, so the object stays valid while the key is used.
 */
public abstract class IAIKPKCS11Key implements java.security.Key {

    private static final long serialVersionUID = 1L;

    protected transient TokenManager tokenManager_;

    protected transient iaik.pkcs.pkcs11.objects.Key keyObject_;

    protected transient Session session_;

    protected IAIKPKCS11Key(TokenManager tokenManager, PrivateKey key) {
        this(tokenManager, (iaik.pkcs.pkcs11.objects.Key) key);
    }

    protected IAIKPKCS11Key(TokenManager tokenManager, PublicKey key) {
        this(tokenManager, (iaik.pkcs.pkcs11.objects.Key) key);
    }

    protected IAIKPKCS11Key(TokenManager tokenManager, SecretKey key) {
        this(tokenManager, (iaik.pkcs.pkcs11.objects.Key) key);
    }

    private IAIKPKCS11Key(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key key) {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }
        tokenManager_ = tokenManager;
        keyObject_ = key;
    }

    /** Wraps a token key object in the matching private, public or secret key class. */
    public static IAIKPKCS11Key create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key key) {
        IAIKPKCS11Key result;
        if (key instanceof PrivateKey) {
            result = IAIKPKCS11PrivateKey.create(tokenManager, (PrivateKey) key);
        } else if (key instanceof PublicKey) {
            result = IAIKPKCS11PublicKey.create(tokenManager, (PublicKey) key);
        } else if (key instanceof SecretKey) {
            result = IAIKPKCS11SecretKey.create(tokenManager, (SecretKey) key);
        } else {
            throw new IllegalArgumentException("Unsupported key object: " + key);
        }
        return result;
    }

    /** The token object of this key. */
    public iaik.pkcs.pkcs11.objects.Key getKeyObject() {
        return keyObject_;
    }

    /** The manager of the token holding this key. */
    public TokenManager getTokenManager() {
        return tokenManager_;
    }

    /** The CKA_ID of the key object, or null if it has none. */
    public byte[] getKeyID() {
        ByteArrayAttribute id = keyObject_.getId();
        if (id == null || !id.isPresent()) {
            return null;
        }
        return id.getByteArrayValue();
    }

    /** Keeps the session a session object lives in. */
    public void setSession(Session session) {
        session_ = session;
    }

    public Session getSession() {
        return session_;
    }

    /** The JCA algorithm name, taken from the key type of the token object. */
    public String getAlgorithm() {
        LongAttribute keyType = keyObject_.getKeyType();
        if (keyType == null || !keyType.isPresent() || keyType.getLongValue() == null) {
            return "UNKNOWN";
        }
        long type = keyType.getLongValue().longValue();
        if (type == PKCS11Constants.CKK_RSA) {
            return "RSA";
        } else if (type == PKCS11Constants.CKK_DSA) {
            return "DSA";
        } else if (type == PKCS11Constants.CKK_DH || type == PKCS11Constants.CKK_X9_42_DH) {
            return "DH";
        } else if (type == PKCS11Constants.CKK_EC) {
            return "EC";
        } else if (type == PKCS11Constants.CKK_KEA) {
            return "KEA";
        } else if (type == PKCS11Constants.CKK_AES) {
            return "AES";
        } else if (type == PKCS11Constants.CKK_DES) {
            return "DES";
        } else if (type == PKCS11Constants.CKK_DES2 || type == PKCS11Constants.CKK_DES3) {
            return "DESede";
        } else if (type == PKCS11Constants.CKK_RC2) {
            return "RC2";
        } else if (type == PKCS11Constants.CKK_RC4) {
            return "RC4";
        } else if (type == PKCS11Constants.CKK_RC5) {
            return "RC5";
        } else if (type == PKCS11Constants.CKK_IDEA) {
            return "IDEA";
        } else if (type == PKCS11Constants.CKK_CAST) {
            return "CAST";
        } else if (type == PKCS11Constants.CKK_CAST3) {
            return "CAST3";
        } else if (type == PKCS11Constants.CKK_CAST128) {
            return "CAST128";
        } else if (type == PKCS11Constants.CKK_GENERIC_SECRET) {
            return "Generic";
        }
        return "UNKNOWN";
    }

    /** Keys are equal when they refer to the same object on the same token. */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IAIKPKCS11Key)) {
            return false;
        }
        IAIKPKCS11Key otherKey = (IAIKPKCS11Key) other;
        return keyObject_.getObjectHandle() == otherKey.keyObject_.getObjectHandle()
            && (tokenManager_ == otherKey.tokenManager_
                || (tokenManager_ != null && otherKey.tokenManager_ != null
                    && tokenManager_.getToken().equals(otherKey.tokenManager_.getToken())));
    }

    public int hashCode() {
        return (int) keyObject_.getObjectHandle();
    }

    public String toString() {
        return getClass().getName() + " (" + getAlgorithm() + ", handle " + keyObject_.getObjectHandle() + ")";
    }
}
