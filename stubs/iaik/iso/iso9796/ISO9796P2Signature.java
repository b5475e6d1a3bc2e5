// Replacement of the absent toolkit class iaik.iso.iso9796.ISO9796P2Signature, written from its callers in this tree.
package iaik.iso.iso9796;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;

/**
 * Base class of the ISO/IEC 9796-2 signature scheme 1 (digital signature giving message
 * recovery, explicit trailer with the hash identifier). The message representative is built by
 * Bouncy Castle's ISO9796d2Signer; the asymmetric operation is left to the subclass
 * ({@link #produceSignature(byte[])}, {@link #openSignature(byte[])}), which calls
 * {@link #reset(BigInteger)} with the key modulus when initialized.
 */
public abstract class ISO9796P2Signature extends SignatureSpi {

    /** The hash engine. */
    protected MessageDigest hashEngine_;

    /** The random the subclass may use (e.g. for RSA blinding). */
    protected SecureRandom secureRandom_;

    private final String algorithmName;
    private final int hLen;
    private final byte hashID;

    private BigInteger modulus;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private byte[] recoveredMessage;

    /** Creates a signature engine with SHA-1 (hash identifier 0x33). */
    protected ISO9796P2Signature(String algorithmName) {
        this(algorithmName, 20, (byte) 0x33);
        try {
            hashEngine_ = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-1 not available: " + ex.getMessage());
        }
    }

    /**
     * Creates a signature engine for a hash of the given output length and ISO/IEC 10118 hash
     * identifier; the subclass sets {@link #hashEngine_}.
     */
    protected ISO9796P2Signature(String algorithmName, int hLen, byte hashID) {
        this.algorithmName = algorithmName;
        this.hLen = hLen;
        this.hashID = hashID;
    }

    /** Applies the private key operation to the message representative. */
    protected abstract byte[] produceSignature(byte[] representative) throws SignatureException;

    /** Applies the public key operation to the signature and returns the representative. */
    protected abstract byte[] openSignature(byte[] signature) throws SignatureException;

    /** Returns the random to be used. */
    protected SecureRandom getSecureRandom() {
        return secureRandom_;
    }

    /** Sets the random to be used. */
    public void setSecureRandom(SecureRandom random) {
        secureRandom_ = random;
    }

    /** Starts a new signing or verification with a key of the given modulus. */
    protected void reset(BigInteger modulus) {
        this.modulus = modulus;
        message.reset();
        recoveredMessage = null;
        if (hashEngine_ != null) {
            hashEngine_.reset();
        }
    }

    /** Checks whether the given name denotes the hash algorithm of this engine. */
    protected boolean checkHashEngineName(String hashEngineName) {
        return (hashEngine_ != null) && hashEngine_.getAlgorithm().equalsIgnoreCase(hashEngineName);
    }

    /** Returns the message recovered during the last verification, or null. */
    public byte[] getRecoveredMessage() {
        return (recoveredMessage == null) ? null : recoveredMessage.clone();
    }

    protected void engineUpdate(byte b) throws SignatureException {
        message.write(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        message.write(b, off, len);
    }

    private ISO9796d2Signer newSigner(boolean forSigning) throws SignatureException {
        if (modulus == null) {
            throw new SignatureException("Signature engine not initialized");
        }
        if (hashEngine_ == null) {
            throw new SignatureException("No hash engine set");
        }
        ISO9796d2Signer signer;
        try {
            signer = new ISO9796d2Signer(new Engine(), new HashAdapter(), false);
        } catch (IllegalArgumentException ex) {
            throw new SignatureException("No ISO 9796-2 trailer for hash identifier " + hashID);
        }
        signer.init(forSigning, new RSAKeyParameters(forSigning, modulus, BigInteger.ONE));
        byte[] data = message.toByteArray();
        message.reset();
        signer.update(data, 0, data.length);
        return signer;
    }

    protected byte[] engineSign() throws SignatureException {
        ISO9796d2Signer signer = newSigner(true);
        try {
            return signer.generateSignature();
        } catch (CryptoException ex) {
            throw new SignatureException(ex.getMessage());
        } catch (RuntimeException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof SignatureException) {
                throw (SignatureException) cause;
            }
            throw new SignatureException(ex.toString());
        }
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        ISO9796d2Signer signer = newSigner(false);
        try {
            boolean ok = signer.verifySignature(sigBytes);
            recoveredMessage = ok ? signer.getRecoveredMessage() : null;
            return ok;
        } catch (RuntimeException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof SignatureException) {
                throw (SignatureException) cause;
            }
            throw new SignatureException(ex.toString());
        }
    }

    /**
     * Accepts a MessageDigest as value of the parameter "hash" if its algorithm is the one of
     * this engine.
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        if ("hash".equalsIgnoreCase(param) && value instanceof MessageDigest
                && checkHashEngineName(((MessageDigest) value).getAlgorithm())) {
            hashEngine_ = (MessageDigest) value;
            return;
        }
        throw new InvalidParameterException("Unsupported parameter " + param);
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException {
        if ("hash".equalsIgnoreCase(param)) {
            return hashEngine_;
        }
        throw new InvalidParameterException("Unsupported parameter " + param);
    }

    public String toString() {
        return algorithmName;
    }

    /** The asymmetric operation of the subclass, with the block sizes of a raw RSA engine. */
    private class Engine implements AsymmetricBlockCipher {

        private boolean forSigning;

        public void init(boolean forEncryption, CipherParameters param) {
            this.forSigning = forEncryption;
        }

        public int getInputBlockSize() {
            int bits = modulus.bitLength();
            return forSigning ? (bits - 1) / 8 : (bits + 7) / 8;
        }

        public int getOutputBlockSize() {
            int bits = modulus.bitLength();
            return forSigning ? (bits + 7) / 8 : (bits - 1) / 8;
        }

        public byte[] processBlock(byte[] in, int inOff, int len) throws InvalidCipherTextException {
            byte[] block = new byte[len];
            System.arraycopy(in, inOff, block, 0, len);
            byte[] out;
            try {
                out = forSigning ? produceSignature(block) : openSignature(block);
            } catch (SignatureException ex) {
                throw new InvalidCipherTextException(ex.getMessage(), ex);
            }
            int size = getOutputBlockSize();
            int start = 0;
            while (out.length - start > size && out[start] == 0) {
                start++;
            }
            byte[] res = new byte[Math.max(size, out.length - start)];
            System.arraycopy(out, start, res, res.length - (out.length - start), out.length - start);
            return res;
        }
    }

    /** The hash engine as a Bouncy Castle digest named after the hash identifier. */
    private class HashAdapter implements Digest {

        public String getAlgorithmName() {
            switch (hashID) {
            case 0x31:
                return "RIPEMD160";
            case 0x32:
                return "RIPEMD128";
            case 0x33:
                return "SHA-1";
            case 0x34:
                return "SHA-256";
            case 0x35:
                return "SHA-512";
            case 0x36:
                return "SHA-384";
            case 0x37:
                return "Whirlpool";
            case 0x38:
                return "SHA-224";
            default:
                return hashEngine_.getAlgorithm();
            }
        }

        public int getDigestSize() {
            int len = hashEngine_.getDigestLength();
            return (len > 0) ? len : hLen;
        }

        public void update(byte in) {
            hashEngine_.update(in);
        }

        public void update(byte[] in, int inOff, int len) {
            hashEngine_.update(in, inOff, len);
        }

        public int doFinal(byte[] out, int outOff) {
            byte[] h = hashEngine_.digest();
            System.arraycopy(h, 0, out, outOff, h.length);
            return h.length;
        }

        public void reset() {
            hashEngine_.reset();
        }
    }
}
