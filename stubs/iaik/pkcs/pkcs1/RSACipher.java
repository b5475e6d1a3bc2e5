// Replacement of the absent toolkit class iaik.pkcs.pkcs1.RSACipher, written from its callers in this tree.
package iaik.pkcs.pkcs1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * RSA cipher engine (PKCS#1 v1.5) in ECB mode with the paddings "NoPadding" and "PKCS1Padding".
 * The operation follows the key: a public key gives the public operation (encryption or
 * signature opening), a private key the private one (decryption or signing). With PKCS1Padding
 * block type 2 is used for public-key encryption and block type 1 for private-key encryption.
 * The private operation uses the CRT values if present and blinding when a random is set.
 */
public class RSACipher extends CipherSpi {

    private static final int NO_PADDING = 0;
    private static final int PKCS1_PADDING = 1;

    private int padding = PKCS1_PADDING;
    private int opmode;
    private RSAKey key;
    private SecureRandom random;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public RSACipher() {
    }

    /** Computes m^e mod n. */
    public static BigInteger rawPublicRSA(BigInteger message, RSAPublicKey key) {
        return message.modPow(key.getPublicExponent(), key.getModulus());
    }

    /**
     * Computes c^d mod n, with the CRT values of an {@link RSAPrivateCrtKey} and with blinding
     * when a random is given and the public exponent is known.
     */
    public static BigInteger rawPrivateRSA(BigInteger message, RSAPrivateKey key, SecureRandom random) {
        BigInteger n = key.getModulus();
        BigInteger e = (key instanceof RSAPrivateCrtKey) ? ((RSAPrivateCrtKey) key).getPublicExponent() : null;
        BigInteger input = message;
        BigInteger blind = null;
        if (random != null && e != null && e.signum() > 0) {
            do {
                blind = new BigInteger(n.bitLength() - 1, random);
            } while (blind.signum() == 0 || !blind.gcd(n).equals(BigInteger.ONE));
            input = input.multiply(blind.modPow(e, n)).mod(n);
        }
        BigInteger result;
        if (key instanceof RSAPrivateCrtKey && ((RSAPrivateCrtKey) key).getPrimeP() != null
                && ((RSAPrivateCrtKey) key).getPrimeP().signum() > 0) {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
            BigInteger p = crt.getPrimeP();
            BigInteger q = crt.getPrimeQ();
            BigInteger m1 = input.mod(p).modPow(crt.getPrimeExponentP(), p);
            BigInteger m2 = input.mod(q).modPow(crt.getPrimeExponentQ(), q);
            BigInteger h = m1.subtract(m2).multiply(crt.getCrtCoefficient()).mod(p);
            result = m2.add(h.multiply(q));
        } else {
            result = input.modPow(key.getPrivateExponent(), n);
        }
        if (blind != null) {
            result = result.multiply(blind.modInverse(n)).mod(n);
        }
        return result;
    }

    /** Sets the random used for padding and blinding. */
    public void setSecureRandom(SecureRandom random) {
        this.random = random;
    }

    /** Returns the random used for padding and blinding (may be null). */
    public SecureRandom getSecureRandom() {
        return random;
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!"ECB".equalsIgnoreCase(mode) && !"NONE".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("Unsupported RSA mode: " + mode);
        }
    }

    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        if ("NoPadding".equalsIgnoreCase(paddingName)) {
            padding = NO_PADDING;
        } else if ("PKCS1Padding".equalsIgnoreCase(paddingName) || "PKCS#1".equalsIgnoreCase(paddingName)) {
            padding = PKCS1_PADDING;
        } else {
            throw new NoSuchPaddingException("Unsupported RSA padding: " + paddingName);
        }
    }

    protected int engineGetBlockSize() {
        return 0;
    }

    protected int engineGetKeySize(Key k) throws InvalidKeyException {
        if (!(k instanceof RSAKey)) {
            throw new InvalidKeyException("Not an RSA key");
        }
        return ((RSAKey) k).getModulus().bitLength();
    }

    private int modulusLength() {
        return (key.getModulus().bitLength() + 7) / 8;
    }

    protected int engineGetOutputSize(int inputLen) {
        return (key == null) ? 0 : modulusLength();
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected void engineInit(int mode, Key k, SecureRandom rnd) throws InvalidKeyException {
        if (!(k instanceof RSAPublicKey) && !(k instanceof RSAPrivateKey)) {
            throw new InvalidKeyException("Not an RSA key: " + (k == null ? null : k.getClass().getName()));
        }
        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE
                && mode != Cipher.WRAP_MODE && mode != Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException("Unsupported cipher mode " + mode);
        }
        this.opmode = mode;
        this.key = (RSAKey) k;
        if (rnd != null) {
            this.random = rnd;
        }
        buffer.reset();
    }

    protected void engineInit(int mode, Key k, AlgorithmParameterSpec params, SecureRandom rnd)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RSA PKCS#1 v1.5 takes no parameters");
        }
        engineInit(mode, k, rnd);
    }

    protected void engineInit(int mode, Key k, AlgorithmParameters params, SecureRandom rnd)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RSA PKCS#1 v1.5 takes no parameters");
        }
        engineInit(mode, k, rnd);
    }

    protected byte[] engineUpdate(byte[] input, int offset, int len) {
        buffer.write(input, offset, len);
        return new byte[0];
    }

    protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) {
        buffer.write(input, offset, len);
        return 0;
    }

    protected byte[] engineDoFinal(byte[] input, int offset, int len)
            throws IllegalBlockSizeException, BadPaddingException {
        if (key == null) {
            throw new IllegalStateException("RSA cipher not initialized");
        }
        if (input != null) {
            buffer.write(input, offset, len);
        }
        byte[] data = buffer.toByteArray();
        buffer.reset();
        boolean encrypt = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
        int k = modulusLength();
        if (encrypt && padding == PKCS1_PADDING) {
            data = pad(data, k);
        }
        if (data.length > k) {
            throw new IllegalBlockSizeException("Data longer than the modulus");
        }
        BigInteger m = new BigInteger(1, data);
        if (m.compareTo(key.getModulus()) >= 0) {
            throw new BadPaddingException("Data value not smaller than the modulus");
        }
        BigInteger c = (key instanceof RSAPrivateKey)
            ? rawPrivateRSA(m, (RSAPrivateKey) key, random)
            : rawPublicRSA(m, (RSAPublicKey) key);
        byte[] out = toFixed(c, k);
        if (!encrypt && padding == PKCS1_PADDING) {
            out = unpad(out);
        }
        return out;
    }

    protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        byte[] out = engineDoFinal(input, offset, len);
        if (output.length - outputOffset < out.length) {
            throw new ShortBufferException("Output buffer too short");
        }
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    private static byte[] toFixed(BigInteger value, int length) {
        byte[] b = value.toByteArray();
        if (b.length == length) {
            return b;
        }
        byte[] out = new byte[length];
        if (b.length > length) {
            System.arraycopy(b, b.length - length, out, 0, length);
        } else {
            System.arraycopy(b, 0, out, length - b.length, b.length);
        }
        return out;
    }

    /** PKCS#1 v1.5 padding: 00 BT PS 00 D, BT 2 (random PS) for public keys, BT 1 (FF PS) for private keys. */
    private byte[] pad(byte[] data, int k) throws IllegalBlockSizeException {
        if (data.length > k - 11) {
            throw new IllegalBlockSizeException("Data too long for PKCS#1 padding");
        }
        byte[] block = new byte[k];
        int psLen = k - 3 - data.length;
        if (key instanceof RSAPrivateKey) {
            block[1] = 1;
            for (int i = 0; i < psLen; i++) {
                block[2 + i] = (byte) 0xFF;
            }
        } else {
            block[1] = 2;
            SecureRandom rnd = (random != null) ? random : new SecureRandom();
            byte[] one = new byte[1];
            for (int i = 0; i < psLen; i++) {
                do {
                    rnd.nextBytes(one);
                } while (one[0] == 0);
                block[2 + i] = one[0];
            }
        }
        System.arraycopy(data, 0, block, 3 + psLen, data.length);
        return block;
    }

    private byte[] unpad(byte[] block) throws BadPaddingException {
        int expectedType = (key instanceof RSAPrivateKey) ? 2 : 1;
        if (block.length < 11 || block[0] != 0 || block[1] != expectedType) {
            throw new BadPaddingException("Invalid PKCS#1 block");
        }
        int i = 2;
        while (i < block.length && block[i] != 0) {
            if (expectedType == 1 && block[i] != (byte) 0xFF) {
                throw new BadPaddingException("Invalid PKCS#1 block type 1 padding");
            }
            i++;
        }
        if (i >= block.length || i < 10) {
            throw new BadPaddingException("Invalid PKCS#1 padding");
        }
        byte[] out = new byte[block.length - i - 1];
        System.arraycopy(block, i + 1, out, 0, out.length);
        return out;
    }
}
