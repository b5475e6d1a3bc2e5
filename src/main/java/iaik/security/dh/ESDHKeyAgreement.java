package iaik.security.dh;

import iaik.security.cipher.DESKeyGenerator;
import iaik.security.md.SHA;
import iaik.utils.CriticalObject;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the <i>Enhanced Static Diffie-Hellman Key Agreement</i>. In addition to the plain
 * Diffie-Hellman Key Agreement, the resulting shared secret is hashed with <i>SHA-1</i> together with the encoded
 * OtherInfo data to derive key encryption key material.
 */
public class ESDHKeyAgreement extends KeyAgreementSpi {

    /**
     * The shared secret computed from the DH parameters.
     */
    private byte[] sharedSecret;

    /**
     * DH parameter.
     */
    private BigInteger generator;

    /**
     * DH parameter.
     */
    private BigInteger prime;

    /**
     * Our private key.
     */
    private ESDHPrivateKey privateKey;

    /**
     * Derived key-encryption key material; it stays null unless a KEK parameter spec was supplied
     * and the last phase has run.
     */
    private byte[] kekSecret;

    /**
     * Held by reference, so the counter reset and increments during derivation change the spec the
     * caller passed in.
     */
    private ESDHKEKParameterSpec kekParameterSpec;


    /**
     * Produces KM = SHA-1(ZZ || OtherInfo) for counter = 1, 2, ... and concatenates the results.
     * For example, a suppPubInfo of 192 bits gives 24 bytes, which needs 2 blocks (40 bytes), cut
     * down to 24.
     */
    private byte[] deriveKeyMaterial(byte[] kekSecret) {
        try {
            // The counter is reset first so that every derivation starts from the same counter
            // value and can be repeated.
            int secretSize = kekSecret.length;

            // prepare for key-derivation
            this.kekParameterSpec.resetCounter();
            ESDHKEKParameters kekParameters = new ESDHKEKParameters(this.kekParameterSpec);

            // suppPubInfo gives the key length in bits; any bits beyond a multiple of 8 are
            // dropped by the integer division.
            int kekBytes = (this.kekParameterSpec.getSuppPubInfoAsInt() / 8);
            // Rounds up to whole 20-byte SHA-1 outputs, so that at least kekBytes bytes are
            // produced.
            int blocks = (kekBytes + 19) / 20;

            byte[] kmm = new byte[blocks * 20];
            byte[] oi = kekParameters.engineGetEncoded();
            byte[] buf = new byte[secretSize + oi.length];
            MessageDigest sha = new SHA();
            for (int i = 0; i < blocks; i++) {
                // The first block uses the encoding made before the loop; each later block needs a
                // fresh counter value and a fresh encoding.
                if (i > 0) {
                    // increment counter and re-encode OtherInfo
                    kekParameters.incrementCounter();
                    oi = kekParameters.engineGetEncoded();
                }
                // buf is sized from the first encoding. A later encoding of a different length
                // would not fit, so the counter encoding has to keep a fixed length.
                System.arraycopy(kekSecret, 0, buf, 0, secretSize);
                System.arraycopy(oi, 0, buf, secretSize, oi.length);

                // sha1 buf and copy result to kmm
                System.arraycopy(sha.digest(buf), 0, kmm, i * 20, 20);
            }
            //clear buffer
            CriticalObject.destroy(buf);
            byte[] keyData = new byte[kekBytes];
            System.arraycopy(kmm, 0, keyData, 0, kekBytes);
            // Sensitive intermediate material is wiped before returning; only the truncated copy
            // survives.
            CriticalObject.destroy(kmm);
            return keyData;
        } catch (IOException ex) {
            // Encoding a spec this class built itself is not expected to fail, so a failure is
            // reported as an internal error.
            throw new InternalErrorException("Error encoding OtherInfo. " + ex.getMessage(), ex);
        }
    }


    /**
     * Configures and initializes this KeyAgreement.
     */
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
        // The DH group is taken from the private key. Later public keys must match it or carry no
        // parameters at all.
        if (key instanceof ESDHPrivateKey) {
            this.privateKey = (ESDHPrivateKey) key;
            this.prime = privateKey.getParams().getP();
            this.generator = privateKey.getParams().getG();
            // KEK parameters are optional. Without them, only the raw shared secret can be read,
            // and engineGenerateSecret(String) fails.
            this.kekParameterSpec = null;
            this.kekSecret = null;
            if (params != null) {
                if (params instanceof ESDHKEKParameterSpec) {
                    this.kekParameterSpec = (ESDHKEKParameterSpec) params;
                } else {
                    throw new InvalidKeyException("Params must be ESDHKEKParameterSpec!");
                }
            }
        } else {
            throw new InvalidKeyException("Only ESDH private keys are allowed.");
        }
    }


    /**
     * Configures and initializes this KeyAgreement.
     */
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        engineInit(key, null, random);
    }


    /**
     * Generates the shared secret and stores it in the specified buffer.
     */
    protected int engineGenerateSecret(byte[] out, int offset) throws ShortBufferException, IllegalStateException {
        // The whole secret must fit after offset; nothing is truncated.
        if (out.length - offset < this.sharedSecret.length) {
            throw new ShortBufferException("Output buffer is to small for holding the secret.");
        }
        System.arraycopy(this.sharedSecret, 0, out, offset, this.sharedSecret.length);
        return this.sharedSecret.length;
    }


    /**
     * Creates a secret key object, which can later be used for encryption.
     */
    protected SecretKey engineGenerateSecret(String type) throws InvalidKeyException, NoSuchAlgorithmException, IllegalStateException {

        // A typed key needs derived KEK material, which exists only when a KEK spec was given at
        // init.
        if (this.kekSecret == null) {
            throw new InvalidKeyException("Cannot create secret key. Please init this " +
                    "KeyAgreement with ESDHKEKParameterSpec!");
        }

        SecretKey secret = null;

        if (type.equals("DES")) {
            // for DES strip key-material
            if (this.kekSecret.length < 8) {
                throw new InvalidKeyException("Generated secret to short for a DES key!");
            }

            // Parity is set on a clone, so the stored material stays unchanged for later calls.
            byte[] kekSecretClone = this.kekSecret.clone();
            DESKeyGenerator.adjustParity(kekSecretClone, 0);

            secret = new iaik.security.cipher.SecretKey(kekSecretClone, 0, 8, "DES");
        } else if (type.equals("3DES") || type.equals("DESede")) {
            // for triple DES strip key-material
            if (this.kekSecret.length < 24) {
                throw new InvalidKeyException("Generated secret to short for a Triple DES key!");
            }

            byte[] kekSecretClone = this.kekSecret.clone();
            DESKeyGenerator.adjustParity(kekSecretClone, 0);
            // Each 8-byte DES subkey gets its own parity adjustment, at offsets 0, 8 and 16.
            DESKeyGenerator.adjustParity(kekSecretClone, 8);
            DESKeyGenerator.adjustParity(kekSecretClone, 16);

            secret = new iaik.security.cipher.SecretKey(kekSecretClone, 0, 24, "DESede");
        } else {
            // other algorithms
            SecretKeySpec secretKeySpec = null;
            // Without a factory for the type, the raw SecretKeySpec over all derived bytes is
            // returned.
            try {
                secretKeySpec = new SecretKeySpec(this.kekSecret, type);
                SecretKeyFactory skf = SecretKeyFactory.getInstance(type);
                secret = skf.generateSecret(secretKeySpec);
            } catch (InvalidKeySpecException ex) {
                throw new InvalidKeyException("Invalid key: " + ex.toString());
            } catch (NoSuchAlgorithmException ex) {
                // no secret key factory available: use the raw key spec
                secret = secretKeySpec;
            }
        }
        return secret;
    }


    /**
     * Generates the shared secret.
     */
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        return this.sharedSecret;
    }


    /**
     * Execute a single-phase key agreement.
     */
    protected Key engineDoPhase(Key key, boolean last) throws IllegalStateException, InvalidKeyException {
        Key ret = null;
        if (key instanceof ESDHPublicKey) {
            ESDHPublicKey pubKey = (ESDHPublicKey) key;
            ESDHParameterSpec pubParams = (ESDHParameterSpec) pubKey.getParams();
            // A public key without parameters is taken to use our group; otherwise p and g must
            // both match exactly.
            if ((pubParams == null) ? true : (this.prime.equals(pubParams.getP()) && this.generator.equals(pubParams
                    .getG()))) {
                BigInteger result = pubKey.getY().modPow(this.privateKey.getX(), this.prime);
                if (last) {
                    // BigInteger.toByteArray may prepend a zero sign byte, which is removed so
                    // that the secret is unsigned big-endian; it is then left-padded with zeros
                    // to the modulus length.
                    this.sharedSecret = result.toByteArray();
                    // strip a leading zero byte of the two's complement encoding
                    if (this.sharedSecret[0] == (byte) 0) {
                        byte[] tmp = new byte[this.sharedSecret.length - 1];
                        System.arraycopy(this.sharedSecret, 1, tmp, 0, this.sharedSecret.length - 1);
                        this.sharedSecret = tmp;
                    }
                    int primeLen = (this.prime.bitLength() + 7) / 8;
                    if (this.sharedSecret.length < primeLen) {
                        byte[] padded = new byte[primeLen];
                        System.arraycopy(this.sharedSecret, 0, padded, primeLen - this.sharedSecret.length,
                                this.sharedSecret.length);
                        this.sharedSecret = padded;
                    }
                } else {
                    // A non-final phase returns the intermediate value as a public key in our
                    // group, and the shared secret stays unset.
                    ret = new ESDHPublicKey(result, (ESDHParameterSpec) this.privateKey.getParams());
                }
                if (last && this.kekParameterSpec != null) {
                    this.kekSecret = deriveKeyMaterial(this.sharedSecret);
                }
            } else {
                throw new InvalidKeyException("ESDH parameters are not equal.");
            }
        } else {
            throw new InvalidKeyException("ESDH public key needed.");
        }
        return ret;
    }

}
