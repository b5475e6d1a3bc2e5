// Replacement of the absent toolkit class iaik.pkcs.pkcs11.Session, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;


/**
 * An open session with a token. Every operation is one or a few calls of the JDK's PKCS#11
 * wrapper on the session handle; PKCS#11 errors come out as PKCS11Exception.
 */
public class Session {

    /** User types for {@link #login(boolean, char[])}. */
    public static final class UserType {
        public static final boolean SO = false;
        public static final boolean USER = true;

        private UserType() {
        }
    }

    /** Room for the largest digest or final cipher block. */
    private static final int FINAL_BUFFER_SIZE = 1024;

    protected Token token_;

    protected long sessionHandle_;

    protected Session(Token token, long sessionHandle) {
        token_ = token;
        sessionHandle_ = sessionHandle;
    }

    public Token getToken() {
        return token_;
    }

    public Module getModule() {
        return token_.getSlot().getModule();
    }

    public long getSessionHandle() {
        return sessionHandle_;
    }

    /** The JDK wrapper object of this session's module. */
    public JdkPKCS11 getPKCS11() throws TokenException {
        return getModule().getPKCS11();
    }

    public void closeSession() throws TokenException {
        getPKCS11().C_CloseSession(sessionHandle_);
    }

    public SessionInfo getSessionInfo() throws TokenException {
        return new SessionInfo(getPKCS11().C_GetSessionInfo(sessionHandle_));
    }

    /** Logs in as user (UserType.USER) or security officer (UserType.SO). */
    public void login(boolean userType, char[] pin) throws TokenException {
        getPKCS11().C_Login(sessionHandle_, userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
    }

    public void logout() throws TokenException {
        getPKCS11().C_Logout(sessionHandle_);
    }

    // objects

    /** Creates an object from the template; the result is read back from the token. */
    public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template)
        throws TokenException {
        long handle = getPKCS11().C_CreateObject(sessionHandle_, template.getSetAttributes());
        return iaik.pkcs.pkcs11.objects.Object.getInstance(this, handle);
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        getPKCS11().C_DestroyObject(sessionHandle_, object.getObjectHandle());
    }

    /** Starts a search for objects matching the present attributes of the template; null finds all. */
    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        Object attributes = template == null ? null : template.getSetAttributes();
        getPKCS11().C_FindObjectsInit(sessionHandle_, attributes);
    }

    /** Up to maxObjectCount further objects of the search; an empty array when none are left. */
    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        long[] handles = getPKCS11().C_FindObjects(sessionHandle_, maxObjectCount);
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[handles.length];
        for (int i = 0; i < handles.length; i++) {
        objects[i] = iaik.pkcs.pkcs11.objects.Object.getInstance(this, handles[i]);
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        getPKCS11().C_FindObjectsFinal(sessionHandle_);
    }

    // digest

    public void digestInit(Mechanism mechanism) throws TokenException {
        getPKCS11().C_DigestInit(sessionHandle_, mechanism.toCkMechanism());
    }

    public void digestUpdate(byte[] part) throws TokenException {
        getPKCS11().C_DigestUpdate(sessionHandle_, part, 0, part.length);
    }

    public void digestKey(Key key) throws TokenException {
        getPKCS11().C_DigestKey(sessionHandle_, key.getObjectHandle());
    }

    public byte[] digestFinal() throws TokenException {
        byte[] buffer = new byte[FINAL_BUFFER_SIZE];
        int length = getPKCS11().C_DigestFinal(sessionHandle_, buffer, 0, buffer.length);
        return copy(buffer, length);
    }

    /** Digests the data in one go (after digestInit). */
    public byte[] digest(byte[] data) throws TokenException {
        digestUpdate(data);
        return digestFinal();
    }

    // sign and verify

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        getPKCS11().C_SignInit(sessionHandle_, mechanism.toCkMechanism(), key.getObjectHandle());
    }

    public byte[] sign(byte[] data) throws TokenException {
        return getPKCS11().C_Sign(sessionHandle_, data);
    }

    public void signUpdate(byte[] part) throws TokenException {
        getPKCS11().C_SignUpdate(sessionHandle_, part, 0, part.length);
    }

    public byte[] signFinal() throws TokenException {
        return getPKCS11().C_SignFinal(sessionHandle_);
    }

    public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
        getPKCS11().C_VerifyInit(sessionHandle_, mechanism.toCkMechanism(), key.getObjectHandle());
    }

    /** Throws a PKCS11Exception with CKR_SIGNATURE_INVALID if the signature does not verify. */
    public void verify(byte[] data, byte[] signature) throws TokenException {
        getPKCS11().C_Verify(sessionHandle_, data, signature);
    }

    public void verifyUpdate(byte[] part) throws TokenException {
        getPKCS11().C_VerifyUpdate(sessionHandle_, part, 0, part.length);
    }

    /** Throws a PKCS11Exception with CKR_SIGNATURE_INVALID if the signature does not verify. */
    public void verifyFinal(byte[] signature) throws TokenException {
        getPKCS11().C_VerifyFinal(sessionHandle_, signature);
    }

    // encrypt and decrypt

    public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
        getPKCS11().C_EncryptInit(sessionHandle_, mechanism.toCkMechanism(), key.getObjectHandle());
    }

    public byte[] encrypt(byte[] data) throws TokenException {
        byte[] buffer = new byte[data.length + FINAL_BUFFER_SIZE];
        return copy(buffer, getPKCS11().cipher("C_Encrypt", sessionHandle_, data, buffer));
    }

    public byte[] encryptUpdate(byte[] part) throws TokenException {
        byte[] buffer = new byte[part.length + FINAL_BUFFER_SIZE];
        return copy(buffer, getPKCS11().cipher("C_EncryptUpdate", sessionHandle_, part, buffer));
    }

    public byte[] encryptFinal() throws TokenException {
        byte[] buffer = new byte[FINAL_BUFFER_SIZE];
        return copy(buffer, getPKCS11().cipherFinal("C_EncryptFinal", sessionHandle_, buffer));
    }

    public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
        getPKCS11().C_DecryptInit(sessionHandle_, mechanism.toCkMechanism(), key.getObjectHandle());
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        byte[] buffer = new byte[data.length + FINAL_BUFFER_SIZE];
        return copy(buffer, getPKCS11().cipher("C_Decrypt", sessionHandle_, data, buffer));
    }

    public byte[] decryptUpdate(byte[] part) throws TokenException {
        byte[] buffer = new byte[part.length + FINAL_BUFFER_SIZE];
        return copy(buffer, getPKCS11().cipher("C_DecryptUpdate", sessionHandle_, part, buffer));
    }

    public byte[] decryptFinal() throws TokenException {
        byte[] buffer = new byte[FINAL_BUFFER_SIZE];
        return copy(buffer, getPKCS11().cipherFinal("C_DecryptFinal", sessionHandle_, buffer));
    }

    // keys

    /** Generates a secret key from the template; the result is read back from the token. */
    public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object template)
        throws TokenException {
        long handle = getPKCS11().C_GenerateKey(sessionHandle_, mechanism.toCkMechanism(), template.getSetAttributes());
        return iaik.pkcs.pkcs11.objects.Object.getInstance(this, handle);
    }

    /** Generates a key pair from the two templates; the keys are read back from the token. */
    public KeyPair generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
        iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
        long[] handles = getPKCS11().C_GenerateKeyPair(sessionHandle_, mechanism.toCkMechanism(),
            publicKeyTemplate.getSetAttributes(), privateKeyTemplate.getSetAttributes());
        PublicKey publicKey = (PublicKey) iaik.pkcs.pkcs11.objects.Object.getInstance(this, handles[0]);
        PrivateKey privateKey = (PrivateKey) iaik.pkcs.pkcs11.objects.Object.getInstance(this, handles[1]);
        return new KeyPair(publicKey, privateKey);
    }

    /** Derives a key from the base key; the result is read back from the token. */
    public Key deriveKey(Mechanism mechanism, Key baseKey, Key template) throws TokenException {
        long handle = getPKCS11().C_DeriveKey(sessionHandle_, mechanism.toCkMechanism(), baseKey.getObjectHandle(),
            template == null ? null : template.getSetAttributes());
        return (Key) iaik.pkcs.pkcs11.objects.Object.getInstance(this, handle);
    }

    // random

    public void seedRandom(byte[] seed) throws TokenException {
        getPKCS11().C_SeedRandom(sessionHandle_, seed);
    }

    public byte[] generateRandom(int numberOfBytesToGenerate) throws TokenException {
        byte[] random = new byte[numberOfBytesToGenerate];
        getPKCS11().C_GenerateRandom(sessionHandle_, random);
        return random;
    }

    private static byte[] copy(byte[] buffer, int length) {
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    public boolean equals(Object other) {
        return other instanceof Session && ((Session) other).sessionHandle_ == sessionHandle_
            && ((Session) other).token_.equals(token_);
    }

    public int hashCode() {
        return (int) sessionHandle_;
    }

    public String toString() {
        return "Session " + sessionHandle_ + " of " + token_.getSlot();
    }
}
