/*
 * Runs JCE cipher calls as PKCS#11 multi-part operations on a token key object. Subclasses set
 * key_, keyObject_, mechanism_ and operationMode_ in pkcs11Init. The first update or doFinal then
 * calls checkState, which calls initialize to take a session and start the operation. doFinal ends
 * the operation and returns the session to the pool, and the next call starts a fresh operation
 * with the same settings. Any token failure closes the session instead of pooling it, because the
 * token may still hold the unfinished operation.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the Cipher engines of the PKCS#11 provider: the token encrypts and decrypts with a
 * secret key object (IAIKPKCS11SecretKey). Subclasses pick the mechanism for the mode and padding
 * and check the key; this class runs the PKCS#11 operation in a session of the key's token.
 * After doFinal the cipher stays initialized with the same key and parameters.
 */
public abstract class PKCS11Cipher extends CipherSpi implements PKCS11EngineClass {

    /**
     * Taken from the key in initialize and kept so the session can be given back to the same
     * token's pool.
     */
    protected TokenManager tokenManager_;
    /**
     * Holds the running operation; null whenever finalizePkcs11Operation has released it.
     */
    protected Session session_;
    /**
     * True only between a successful encryptInit/decryptInit and the next release; checkState
     * restarts the operation when it is false.
     */
    protected boolean pkcs11OperationInitialized_;

    protected IAIKPKCS11Key key_;
    protected Key keyObject_;
    protected Mechanism mechanism_;
    protected int operationMode_;
    protected String mode_;
    protected String padding_;
    protected boolean modeChanged_;
    protected boolean paddingChanged_;
    protected AlgorithmParameters parameters_;
    protected Mechanism[] usedMechanisms_;
    protected MechanismInfo[][] usedMechanismInfos_;
    /**
     * Results kept after a ShortBufferException, so a retry with a larger buffer gets them without
     * feeding the token again.
     */
    private byte[] pendingUpdateOutput_;
    private byte[] pendingFinalOutput_;

    protected PKCS11Cipher() {
        super();
    }

    protected abstract void checkKeyObject(Key keyObject) throws InvalidKeyException;

    protected abstract String getAlgorithmName();

    protected abstract Mechanism getDefaultMechanism();

    protected abstract Mechanism getMechanism();

    protected abstract boolean isModeSupported(String mode);

    protected abstract boolean isPaddingSupported(String padding);

    protected abstract int pkcs11GetBlockSize();

    protected abstract int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException;

    protected abstract void pkcs11Init(int operationMode, java.security.Key key, AlgorithmParameterSpec parameterSpecs,
        SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException;

    /** Only null parameters are accepted here; ciphers with parameters override this. */
    protected void pkcs11Init(int operationMode, java.security.Key key, AlgorithmParameters parameters,
        SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Subclasses that accept AlgorithmParameters override this; here a non-null object is
        // rejected before any key handling.
        if (parameters != null) {
            throw new InvalidAlgorithmParameterException("This cipher does not support AlgorithmParameters.");
        }
        pkcs11Init(operationMode, key, (AlgorithmParameterSpec) null, random);
    }

    /** Upper bound of the output for the given input: the input plus one block. */
    protected int pkcs11GetOutputSize(int inputLength) {
        // A negative length gives -1 and never reaches the block-size arithmetic.
        if (inputLength < 0) {
            return -1;
        }
        int blockSize = pkcs11GetBlockSize();
        // With a 16-byte block and 20 bytes of input the bound is 36; a block size of 0 or 1 adds
        // nothing, so 20 stays 20.
        return inputLength + (blockSize > 1 ? blockSize : 0);
    }

    protected byte[] pkcs11GetIV() {
        return null;
    }

    protected AlgorithmParameters pkcs11GetParameters() {
        return parameters_;
    }

    /** The default mechanism without parameters. */
    protected Mechanism[] getUsedMechanisms() {
        // Built once and cached; the cloned default has its parameters cleared, so the support
        // check sees only the mechanism type.
        if (usedMechanisms_ == null) {
            Mechanism mechanism = (Mechanism) getDefaultMechanism().clone();
            mechanism.setParameters(null);
            usedMechanisms_ = new Mechanism[] { mechanism };
        }
        return usedMechanisms_;
    }

    /** Encryption and decryption for every used mechanism. */
    protected MechanismInfo[][] getUsedMechanismFeatures() {
        if (usedMechanismInfos_ == null) {
            Mechanism[] mechanisms = getUsedMechanisms();
            // One shared info with both flags set means the token must offer encryption and
            // decryption for each used mechanism.
            MechanismInfo info = new MechanismInfo();
            info.setEncrypt(true);
            info.setDecrypt(true);
            // One row per mechanism, matching the index pairing that isMechanismFeatureSupported
            // expects.
            MechanismInfo[][] infos = new MechanismInfo[mechanisms.length][];
            for (int i = 0; i < infos.length; i++) {
                infos[i] = new MechanismInfo[] { info };
            }
            usedMechanismInfos_ = infos;
        }
        return usedMechanismInfos_;
    }

    public boolean isSupportedBy(TokenManager tokenManager) {
        try {
            return tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
        } catch (TokenException ex) {
            // A token that cannot report its mechanisms counts as not supporting this cipher.
            return false;
        }
    }

    /** The software delegate of the key's provider, or the global one before a key is set. */
    protected DelegateProvider getDelegateProvider() {
        // Preference order is the token in use, then the key's token, then the global delegate.
        if (tokenManager_ != null) {
            return tokenManager_.getProvider().getDelegateProvider();
        }
        if (key_ != null && key_.getTokenManager() != null) {
            return key_.getTokenManager().getProvider().getDelegateProvider();
        }
        return IAIKPkcs11.getGlobalDelegateProvider();
    }

    /** Starts the PKCS#11 operation with the current mechanism, key and operation mode. */
    protected void initialize() {
        // A restart abandons a running operation; finalizePkcs11Operation(true) closes that
        // session, so a new one is taken below.
        if (pkcs11OperationInitialized_) {
            finalizePkcs11Operation(true);
        }
        tokenManager_ = key_.getTokenManager();
        try {
            // A session left from a failed attempt is reused; otherwise a read-only session is
            // taken from the pool.
            if (session_ == null) {
                session_ = tokenManager_.getSession(false);
            }
            // The null PIN leaves the choice of PIN to the login manager; this happens on every
            // start, not only the first.
            tokenManager_.makeAuthorizedSession(session_, null);
            // WRAP_MODE shares the encrypt path and UNWRAP_MODE the decrypt path, since wrapping
            // is encryption of the key's encoding.
            if (operationMode_ == Cipher.ENCRYPT_MODE || operationMode_ == Cipher.WRAP_MODE) {
                session_.encryptInit(mechanism_, keyObject_);
            } else {
                session_.decryptInit(mechanism_, keyObject_);
            }
            pkcs11OperationInitialized_ = true;
        } catch (TokenException ex) {
            // The init failed, so no operation runs and the session can go back to the pool.
            finalizePkcs11Operation(false);
            throw new IAIKPkcs11Exception("Could not initialize the PKCS#11 cipher: " + ex, ex);
        }
    }

    /** Releases the session; one with an operation still running is closed, not pooled. */
    protected void finalizePkcs11Operation(boolean operationRunning) {
        // Nothing is released when no session is held, yet the flag is still cleared.
        if (session_ != null) {
            if (operationRunning) {
                // Closing rather than pooling keeps a half-finished token operation from reaching
                // the next user of the pool.
                tokenManager_.closeSession(session_);
            } else {
                tokenManager_.disposeSession(session_);
            }
            session_ = null;
        }
        pkcs11OperationInitialized_ = false;
    }

    protected void finalize() throws Throwable {
        if (session_ != null) {
            // Passes the running flag so an object dropped mid-operation closes its session rather
            // than pooling it.
            finalizePkcs11Operation(pkcs11OperationInitialized_);
        }
        super.finalize();
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!isModeSupported(mode)) {
            throw new NoSuchAlgorithmException("Mode not supported: " + mode);
        }
        // equalsIgnoreCase(null) is false, so the first mode is always stored; setting "cbc" after
        // "CBC" leaves modeChanged_ untouched.
        if (mode != null && !mode.equalsIgnoreCase(mode_)) {
            mode_ = mode;
            modeChanged_ = true;
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!isPaddingSupported(padding)) {
            throw new NoSuchPaddingException("Padding not supported: " + padding);
        }
        if (padding != null && !padding.equalsIgnoreCase(padding_)) {
            padding_ = padding;
            paddingChanged_ = true;
        }
    }

    protected int engineGetBlockSize() {
        return pkcs11GetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return pkcs11GetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return pkcs11GetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        return pkcs11GetParameters();
    }

    protected int engineGetKeySize(java.security.Key key) throws InvalidKeyException {
        return pkcs11GetKeySize(key);
    }

    protected java.security.Key handleKey(int opmode, java.security.Key key) throws InvalidKeyException {
        return IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(getAlgorithmName(), opmode, key);
    }

    protected void engineInit(int opmode, java.security.Key key, SecureRandom random) throws InvalidKeyException {
        // Clears leftovers of an earlier operation so a retry-style call cannot return output from
        // before this init.
        pendingUpdateOutput_ = null;
        pendingFinalOutput_ = null;
        try {
            // The key passes through the global key handler with the algorithm name and mode
            // before the subclass sees it.
            pkcs11Init(opmode, handleKey(opmode, key), (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException ex) {
            // This JCE overload can only throw InvalidKeyException, so a cipher that needs
            // parameters reports it this way.
            throw new InvalidKeyException("The cipher needs parameters: " + ex.getMessage());
        }
    }

    protected void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        pendingUpdateOutput_ = null;
        pendingFinalOutput_ = null;
        pkcs11Init(opmode, handleKey(opmode, key), params, random);
    }

    protected void engineInit(int opmode, java.security.Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        pendingUpdateOutput_ = null;
        pendingFinalOutput_ = null;
        pkcs11Init(opmode, handleKey(opmode, key), params, random);
    }

    protected void checkState() {
        // key_ is set only by pkcs11Init, so calls before any init fail here.
        if (key_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        // Lazily starts the operation; after a doFinal this begins the next one with the stored
        // key and mechanism.
        if (!pkcs11OperationInitialized_) {
            initialize();
        }
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        checkState();
        // The token call takes a whole array, so the slice is copied into an exact-size array;
        // length 0 gives an empty array.
        byte[] data = new byte[inputLen];
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, 0, inputLen);
        }
        try {
            byte[] output;
            if (operationMode_ == Cipher.ENCRYPT_MODE || operationMode_ == Cipher.WRAP_MODE) {
                output = session_.encryptUpdate(data);
            } else {
                output = session_.decryptUpdate(data);
            }
            // A token that buffers the input without returning output yields an empty array, never
            // null.
            return (output != null) ? output : new byte[0];
        } catch (TokenException ex) {
            // The token operation is left unfinished, so the session is closed; the next call
            // starts over in checkState.
            finalizePkcs11Operation(true);
            throw new IAIKPkcs11Exception("PKCS#11 cipher update failed: " + ex, ex);
        }
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        // On a retry after ShortBufferException the saved result is used and the input of this
        // call is not processed again.
        byte[] result = (pendingUpdateOutput_ != null) ? pendingUpdateOutput_ : engineUpdate(input, inputOffset, inputLen);
        pendingUpdateOutput_ = null;
        // Only the free space from outputOffset counts; with a 10-byte buffer, offset 4 and 8
        // bytes of result, 6 < 8 throws and keeps the result.
        if (output.length - outputOffset < result.length) {
            pendingUpdateOutput_ = result;
            throw new ShortBufferException("Output buffer too short, need " + result.length + " bytes");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        checkState();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Input passes through the same update path, so its output comes first in the final
            // result.
            if (input != null && inputLen > 0) {
                out.write(engineUpdate(input, inputOffset, inputLen));
            }
            byte[] last;
            if (operationMode_ == Cipher.ENCRYPT_MODE || operationMode_ == Cipher.WRAP_MODE) {
                last = session_.encryptFinal();
            } else {
                last = session_.decryptFinal();
            }
            if (last != null) {
                out.write(last);
            }
            // the operation is over; the session goes back to the pool
            finalizePkcs11Operation(false);
        } catch (TokenException ex) {
            // A failed final may leave the token operation open, so the session is closed rather
            // than pooled.
            finalizePkcs11Operation(true);
            String message = ex.getMessage();
            // The PKCS#11 return code is found only in the message text; length errors map to
            // IllegalBlockSizeException and invalid encrypted data to BadPaddingException.
            if (message != null && message.indexOf("CKR_ENCRYPTED_DATA_LEN_RANGE") >= 0) {
                throw new IllegalBlockSizeException(message);
            }
            if (message != null && message.indexOf("CKR_ENCRYPTED_DATA_INVALID") >= 0) {
                throw new BadPaddingException(message);
            }
            if (message != null && message.indexOf("CKR_DATA_LEN_RANGE") >= 0) {
                throw new IllegalBlockSizeException(message);
            }
            // Any other token error, or a null message, becomes the provider's runtime exception.
            throw new IAIKPkcs11Exception("PKCS#11 cipher final failed: " + ex, ex);
        } catch (java.io.IOException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
        return out.toByteArray();
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        byte[] result = (pendingFinalOutput_ != null) ? pendingFinalOutput_ : engineDoFinal(input, inputOffset, inputLen);
        pendingFinalOutput_ = null;
        if (output.length - outputOffset < result.length) {
            pendingFinalOutput_ = result;
            throw new ShortBufferException("Output buffer too short, need " + result.length + " bytes");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    /** Encrypts the encoding of the key; keys that cannot be encoded cannot be wrapped. */
    protected byte[] engineWrap(java.security.Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // The key's encoding is what gets encrypted; a null encoding stops the wrap before the
        // token is used.
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("The key has no encoding and cannot be wrapped: " + key);
        }
        try {
            // Uses the full doFinal path, so the operation must be in WRAP_MODE for the encrypt
            // branch to run.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException ex) {
            // engineWrap cannot throw BadPaddingException, so it is reported as a block-size
            // error.
            throw new IllegalBlockSizeException(ex.toString());
        }
    }

    /** Decrypts a wrapped secret key; the result is a software key of the given algorithm. */
    protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        // Other key types are rejected before the token is used.
        if (wrappedKeyType != Cipher.SECRET_KEY) {
            throw new InvalidKeyException("Only secret keys can be unwrapped by this cipher");
        }
        try {
            // The decrypted bytes become a software SecretKeySpec and are not stored as a token
            // object.
            return new SecretKeySpec(engineDoFinal(wrappedKey, 0, wrappedKey.length), wrappedKeyAlgorithm);
        } catch (Exception ex) {
            // Every failure, including padding and token errors, is reported as
            // InvalidKeyException.
            throw new InvalidKeyException("Could not unwrap key: " + ex);
        }
    }
}
