package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Manages the sessions of one token for a provider instance: sessions are taken from a pool
 * (separately for read-only and read-write sessions) and given back after an operation, the
 * user is logged in through the provider's login manager when an engine needs it, and the
 * token's mechanisms are cached for the support checks of the engines.
 */
public class TokenManager {

    public static final int DEFAULT_SESSION_POOL_MAX_SIZE = 16;

    protected IAIKPkcs11 provider_;
    protected Slot slot_;
    protected Token token_;
    protected int sessionPoolMaxSize_;

    protected final LinkedList<Session> readOnlyPool_ = new LinkedList<Session>();
    protected final LinkedList<Session> readWritePool_ = new LinkedList<Session>();

    protected Map<Mechanism, MechanismInfo> mechanismInfos_;

    protected TokenKeyStore keyStore_;

    /** Key store engines of this token, told when keys are created (values unused). */
    protected final Map<TokenKeyStoreSpi, Object> keyStoreSpis_ = new WeakHashMap<TokenKeyStoreSpi, Object>();

    public TokenManager(IAIKPkcs11 provider, Slot slot, int sessionPoolMaxSize) throws TokenException {
        provider_ = provider;
        slot_ = slot;
        token_ = slot.getToken();
        sessionPoolMaxSize_ = (sessionPoolMaxSize >= 0) ? sessionPoolMaxSize : DEFAULT_SESSION_POOL_MAX_SIZE;
    }

    public IAIKPkcs11 getProvider() {
        return provider_;
    }

    public Slot getSlot() {
        return slot_;
    }

    public Token getToken() {
        return token_;
    }

    /** A session of the token from the pool, or a newly opened one. */
    public Session getSession(boolean readWrite) throws TokenException {
        return getSession(readWrite, true);
    }

    /**
     * A session of the token.
     *
     * @param readWrite a read-write session; otherwise a read-only one
     * @param usePool take a pooled session if there is one; otherwise always open a new one
     */
    public Session getSession(boolean readWrite, boolean usePool) throws TokenException {
        if (usePool) {
            LinkedList<Session> pool = readWrite ? readWritePool_ : readOnlyPool_;
            synchronized (this) {
                if (!pool.isEmpty()) {
                    return pool.removeFirst();
                }
            }
        }
        return token_.openSession(true, readWrite, null, null);
    }

    /** Gives a session back after use; it is pooled while the pool has room, otherwise closed. */
    public void disposeSession(Session session) {
        if (session == null) {
            return;
        }
        boolean readWrite;
        try {
            readWrite = session.getSessionInfo().isRwSession();
        } catch (TokenException ex) {
            // an invalid session is not pooled
            closeSession(session);
            return;
        }
        synchronized (this) {
            LinkedList<Session> pool = readWrite ? readWritePool_ : readOnlyPool_;
            if (readOnlyPool_.size() + readWritePool_.size() < sessionPoolMaxSize_ && !pool.contains(session)) {
                pool.addLast(session);
                return;
            }
        }
        closeSession(session);
    }

    /** Closes a session, e.g. one with an unfinished operation; errors are ignored. */
    public void closeSession(Session session) {
        if (session == null) {
            return;
        }
        synchronized (this) {
            readOnlyPool_.remove(session);
            readWritePool_.remove(session);
        }
        try {
            session.closeSession();
        } catch (TokenException ex) {
            // the session is gone anyway
        }
    }

    /**
     * Closes the pooled sessions.
     *
     * @param closeAll also sessions in use are closed (C_CloseAllSessions is not used, so only
     *        pooled sessions can be reached; the flag is accepted for callers)
     */
    public void clearSessionPool(boolean closeAll) {
        List<Session> sessions;
        synchronized (this) {
            sessions = new ArrayList<Session>(readOnlyPool_);
            sessions.addAll(readWritePool_);
            readOnlyPool_.clear();
            readWritePool_.clear();
        }
        for (Session session : sessions) {
            try {
                session.closeSession();
            } catch (TokenException ex) {
                // ignore
            }
        }
    }

    /**
     * Makes the session a logged-in user session if the token requires a login; the PIN is the
     * given one, else the provider's user PIN.
     */
    public void makeAuthorizedSession(Session session, char[] pin) throws TokenException {
        provider_.getLoginManager().login(this, session, pin);
    }

    /** Whether the token is logged in (checked through a session of the token). */
    public boolean isAuthenticated() throws TokenException {
        Session session = getSession(false);
        try {
            return provider_.getLoginManager().isAuthenticated(session);
        } finally {
            disposeSession(session);
        }
    }

    /** Logs the user out of the token. */
    public void logout() throws TokenException {
        Session session = getSession(false);
        try {
            provider_.getLoginManager().logout(session);
        } finally {
            disposeSession(session);
        }
    }

    /**
     * Whether the token supports every given mechanism with the features of the matching row
     * (features[i] for mechanisms[i]; a missing row means no particular feature).
     */
    public boolean isMechanismFeatureSupported(Mechanism[] mechanisms, MechanismInfo[][] features) throws TokenException {
        Map<Mechanism, MechanismInfo> infos = getMechanismInfos();
        for (int i = 0; i < mechanisms.length; i++) {
            MechanismInfo info = infos.get(Mechanism.get(mechanisms[i].getMechanismCode()));
            if (info == null) {
                return false;
            }
            if (features != null && i < features.length && features[i] != null) {
                for (int j = 0; j < features[i].length; j++) {
                    if (features[i][j] != null && !info.supports(features[i][j])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected synchronized Map<Mechanism, MechanismInfo> getMechanismInfos() throws TokenException {
        if (mechanismInfos_ == null) {
            Map<Mechanism, MechanismInfo> infos = new HashMap<Mechanism, MechanismInfo>();
            Mechanism[] mechanisms = token_.getMechanismList();
            for (int i = 0; i < mechanisms.length; i++) {
                Mechanism mechanism = Mechanism.get(mechanisms[i].getMechanismCode());
                infos.put(mechanism, token_.getMechanismInfo(mechanism));
            }
            mechanismInfos_ = infos;
        }
        return mechanismInfos_;
    }

    /** The key store over the certificates and keys of this token. */
    public synchronized TokenKeyStore getKeyStore() {
        if (keyStore_ == null) {
            keyStore_ = new TokenKeyStore(this);
        }
        return keyStore_;
    }

    synchronized void registerKeyStore(TokenKeyStoreSpi spi) {
        keyStoreSpis_.put(spi, null);
    }

    /** Tells the key stores of this token that objects were created, so they read it again. */
    public void notifyKeyStores() {
        List<TokenKeyStoreSpi> spis;
        synchronized (this) {
            spis = new ArrayList<TokenKeyStoreSpi>(keyStoreSpis_.keySet());
        }
        for (Iterator<TokenKeyStoreSpi> it = spis.iterator(); it.hasNext();) {
            it.next().setDirty();
        }
    }

    public String toString() {
        return "TokenManager for " + token_;
    }
}
