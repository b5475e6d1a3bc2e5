package pl.pelritec.procertum.provider;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.IaikProvider;
import iaik.cms.InvalidSignatureValueException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Routes each operation to the provider that owns the key: PKCS#11 token keys go to the token's
 * provider, CryptoAPI keys to MicrosoftCryptoAPIBridge, and SunMSCAPI RSA private keys to
 * SunMSCAPI. Any other key falls through to the IaikProvider behaviour.
 */
public class UniSecurityProvider extends IaikProvider {

    /**
     * This method is like the one of the super class, but this one permits to calculate a signature with
     * an IAIKPKCS11PrivateKey.
     *
     * @param signatureAlgorithmID the AlgorithmID of the signature algorithm.
     * @param digestAlgorithmID    the AlgorithmID of the digest algorithm.
     * @param key                  the IAIKPKCS11PrivateKey key to use for signing.
     * @param value                the value that is to be signed. In most cases this will be the SHA1
     *                             hash value of some original content.
     * @return the signature value.
     * @throws NoSuchAlgorithmException if the signature algorithm is not supported by this
     *                                  JCE provider.
     * @throws InvalidKeyException      if the specified key is not a valid IAIKPKCS11PrivateKey.
     * @throws SignatureException       if there any other errors during signing.
     */
    @Override
    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithmID, AlgorithmID digestAlgorithmID,
            PrivateKey key, byte[] value) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature;
        byte[] data;
        String algorithm;

        // check if key is from a PKCS#11 token
        if (key instanceof IAIKPKCS11PrivateKey) {
            // The provider comes from the key's own token manager, so the signature runs on the
            // token that holds the key rather than on any installed PKCS#11 provider.
            IAIKPkcs11 TokenProvider = ((IAIKPKCS11PrivateKey) key).getTokenManager().getProvider();

            algorithm = signatureAlgorithmID.getImplementationName();
            try {
                if (algorithm.equals("RSA")) {
                    // RawRSA/PKCS1 only pads the bytes it is given. The hash has to be wrapped in
                    // a DigestInfo first, or the signature would not carry the digest algorithm
                    // identifier and standard RSA verification would reject it.
                    DigestInfo di = new DigestInfo(digestAlgorithmID, value);
                    data = di.toByteArray();

                    signature = Signature.getInstance("RawRSA/PKCS1", TokenProvider.getName());
                } else if (algorithm.equals("DSA")) {

                    // DSA signs the bare hash; a DigestInfo wrapper would be signed as if it were
                    // the hash.
                    data = value;

                    signature = Signature.getInstance("RawDSA", TokenProvider.getName());
                } else if (algorithm.equals("ECDSA")) {

                    // ECDSA, like DSA, takes the bare hash.
                    data = value;

                    signature = Signature.getInstance("RawECDSA", TokenProvider.getName());

                } else {
                    // Only the RSA, DSA and ECDSA implementation names are handled for token keys;
                    // any other name fails here and is never passed to the super class.
                    throw new NoSuchAlgorithmException(
                            "Unable to calculate signature with signature algorithm: " + algorithm);
                }

            } catch (NoSuchProviderException ex) {
                // The method cannot declare NoSuchProviderException, so a missing token provider
                // is reported as a missing algorithm.
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed corerctly: " + ex);
            }

            // A key the token refuses raises InvalidKeyException here, after the engine has
            // already been chosen.
            signature.initSign(key);
            signature.update(data);
        } else {
            // use super class method
            return super.calculateSignatureFromHash(signatureAlgorithmID, digestAlgorithmID, key, value);
        }

        return signature.sign();
    }

    /**
     * This method is like the one of the super class, but this one permits to calculate a signature with
     * a CryptoAPI private key
     *
     * @param signatureAlgorithmID the AlgorithmID of the signature algorithm.
     * @param digestAlgorithmID    the AlgorithmID of the digest algorithm.
     * @param key                  the CryptoAPI private key to use for signing.
     * @param value                the value that is to be signed.
     * @return the signature value.
     * @throws NoSuchAlgorithmException if the signature algorithm or digest algorithm is not supported
     *                                  by the microsoft Crypto API, or by this
     *                                  JCA/JCE provider.
     * @throws InvalidKeyException      if the specified key is not a valid CryptoAPI private key.
     * @throws SignatureException       if there any other errors during signing.
     */
    @Override
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithmID, AlgorithmID digestAlgorithmID,
            PrivateKey key, byte[] value)
            throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

        Signature signature = null;
        byte[] data;
        String algorithm, digest;

        // check if key is from CryptoAPI
        if (hasSuperclassNamed(key.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {

            algorithm = signatureAlgorithmID.getImplementationName();
            digest = digestAlgorithmID.getImplementationName();

            try {
                if (algorithm.equals("RSA")) {
                    // Here "SHA" is the implementation name for SHA-1. The value is passed as is
                    // because these engines hash it themselves, so it must be the encoded signed
                    // attributes, not a digest.
                    if (digest.equals("SHA")) {
                        data = value;

                        signature = Signature.getInstance("SHA1withRSA", "MicrosoftCryptoAPIBridge");
                    } else if (digest.equals("SHA256") || digest.equals("SHA-256")) {
                        data = value;

                        signature = Signature.getInstance("SHA256withRSA", "MicrosoftCryptoAPIBridge");
                    } else if (digest.equals("MD5")) {
                        data = value;

                        signature = Signature.getInstance("MD5withRSA", "MicrosoftCryptoAPIBridge");

                    } else if (digest.equals("MD2")) {
                        data = value;

                        signature = Signature.getInstance("MD2withRSA", "MicrosoftCryptoAPIBridge");

                    } else {
                        throw new NoSuchAlgorithmException(
                                "Unable to calculate signature with signature algorithm: " + algorithm +
                                        " and diggest algorithm: " + digest);
                    }
                } else if (algorithm.equals("DSA")) {

                    // The DSA branch has no SHA-256 case, so a DSA key with SHA-256 ends in
                    // NoSuchAlgorithmException.
                    if (digest.equals("SHA")) {
                        data = value;

                        signature = Signature.getInstance("SHA1withDSA", "MicrosoftCryptoAPIBridge");
                    } else if (digest.equals("MD5")) {
                        data = value;

                        signature = Signature.getInstance("MD5withDSA", "MicrosoftCryptoAPIBridge");

                    } else if (digest.equals("MD2")) {
                        data = value;

                        signature = Signature.getInstance("MD2withDSA", "MicrosoftCryptoAPIBridge");

                    } else {
                        throw new NoSuchAlgorithmException(
                                "Unable to calculate signature with signature algorithm: " + algorithm +
                                        " and diggest algorithm: " + digest);
                    }
                } else {
                    throw new NoSuchAlgorithmException(
                            "Unable to calculate signature with signature algorithm: " + algorithm +
                                    " and diggest algorithm: " + digest);
                }

            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed corerctly: " + ex);
            }
            signature.initSign(key);
            signature.update(data);
        } else {
            // use super class method
            return super.calculateSignatureFromSignedAttributes(signatureAlgorithmID, digestAlgorithmID, key, value);
        }

        return signature.sign();
    }

    /**
     * This method is like the one of the super class, but this one permits to
     * get a signature engine for a IAIKPKCS11Key
     *
     * @param algorithmID The AlgorithmID of the signature algorithm.
     * @param mode        The mode for which the signature will be used (1 for signing, 2 for verifying).
     * @param key         The key (private or public) to use with this signature.
     * @return The Signature implementation.
     * @throws InvalidKeyException      If the key is not a valid key or the mode and key do not
     *                                  match.
     * @throws NoSuchAlgorithmException If the specified algorithm is not available by this security provider or by
     *                                  the native CryptoAPI.
     */
    @Override
    public Signature getSignature(String algorithmID, int mode, Key key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Signature signature;

        if (key instanceof IAIKPKCS11Key) {
            // Engine comes from the provider of the key's own token, as in
            // calculateSignatureFromHash.
            IAIKPkcs11 TokenProvider = ((IAIKPKCS11Key) key).getTokenManager().getProvider();
            try {
                signature = Signature.getInstance(algorithmID, TokenProvider.getName());
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException(
                        "PKCS#11 Provider has not been installed correctly " + ex.toString());
            }

            // Mode 1 initialises for signing and mode 2 for verifying. Any other mode returns the
            // engine uninitialised.
            if (mode == 1) {
                // sign with the private key
                signature.initSign((PrivateKey) key);
            } else if (mode == 2) {
                // verify with the public key
                signature.initVerify((PublicKey) key);
            }
        } else if (key.getClass().getName().equals("sun.security.mscapi.RSAPrivateKey")) {
            try {
                // The alias is rewritten, ignoring case, before the lookup, so "SHAwithRSA"
                // resolves to SunMSCAPI's "SHA1withRSA".
                if (algorithmID.equalsIgnoreCase("SHAwithRSA")) {
                    algorithmID = "SHA1withRSA";
                }
                signature = Signature.getInstance(algorithmID, "SunMSCAPI");
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException(ex);
            }

            if (mode == 1) {
                // sign with the private key
                signature.initSign((PrivateKey) key);
            } else if (mode == 2) {
                // verify with the public key
                signature.initVerify((PublicKey) key);
            }
        } else if (hasSuperclassNamed(key.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
            try {
                // The same alias rewrite is applied for the CryptoAPI bridge.
                if (algorithmID.equalsIgnoreCase("SHAwithRSA")) {
                    algorithmID = "SHA1withRSA";
                }
                signature = Signature.getInstance(algorithmID, "MicrosoftCryptoAPIBridge");
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException(ex);
            }

            if (mode == 1) {
                // sign with the private key
                signature.initSign((PrivateKey) key);
            } else if (mode == 2) {
                // verify with the public key
                signature.initVerify((PublicKey) key);
            }
        } else {
            // use super class method
            return super.getSignature(algorithmID, mode, key);
        }
        return signature;
    }

    /**
     * Checks if a class has a superclass (no matter how far back the hierarchy goes) with a
     * certain name.
     * <p>
     * This method is useful to check if a key or certificate originates from a specific CSP or KSP,
     * because each CSP and KSP provides different providerspecific subclasses for PrivateKey, PublicKeys
     * and X509Certificate.
     *
     * @param c             the class to check
     * @param superclasName The name of the superclass in question
     * @return true if the class or one of its superclasses has the name <code>superclassName</code>, false otherwise
     */
    private boolean hasSuperclassNamed(Class<?> c, String superclasName) {

        // The walk follows superclasses only, so interfaces are never checked. It ends at Object,
        // whose superclass is null, and then returns false.
        if (c.getName().equals(superclasName)) {
            return true;
        } else {
            Class superclass = c.getSuperclass();
            if (superclass != null) {
                return hasSuperclassNamed(superclass, superclasName);
            } else {
                return false;
            }
        }

    }

    /**
     * This method is like the one of the super class, but this one permits to
     * get a signature engine for a IAIKPKCS11Key
     *
     * @param algorithmID The AlgorithmID of the signature algorithm.
     * @param mode        The mode for which the signature will be used
     *                    (1 for signing, 2 for verifying).
     * @param key         The key (private or public) to use with this signature.
     * @return The Signature implementation.
     * @throws InvalidKeyException      If the key is not a valid key or the mode and key
     *                                  do not match.
     * @throws NoSuchAlgorithmException If the specified algorithm is not available by this
     *                                  security provider or by JCE.
     */
    @Override
    public Signature getSignature(AlgorithmID algorithmID, int mode, Key key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // Resolves by implementation name so that both overloads share the same key routing.
        return getSignature(algorithmID.getImplementationName(), mode, key);
    }

    /**
     * This method is like the one of the super class, but this one permits to
     * decrypt a key with a PrivateKey of the MS Crypto API or with a IAIKPKCS11PrivateKey
     *
     * @param encryptedKey The encrypted symmetric key.
     * @param keyAlgID     The AlgorithmID of the key encryption algorithm.
     * @param key          The key (PrivateKey) which is used for decryption.
     * @param algorithm    The name of the algorithm for which the decrypted key will be used.
     * @return The decrypted key.
     * @throws NoSuchAlgorithmException If the specified key encryption algorithm is not supported
     *                                  by this JCE provider or the specified algorithm for the key is not supported.
     * @throws InvalidKeyException      If the key is not a valid key or cannot be used for
     *                                  decryption.
     * @throws NoSuchPaddingException   If the specified algorithm requires a padding scheme not
     *                                  available by this JCE provider.
     * @throws BadPaddingException      If the key is not valid (e.g. wrong padding).
     */
    @Override
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyAlgID, PrivateKey key,
            String algorithm)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
        SecretKey k;
        // Only the PKCS#11 branch uses this name; the CryptoAPI branch always asks for "RSA".
        String impleName = keyAlgID.getImplementationName();

        if (key instanceof IAIKPKCS11PrivateKey) {
            IAIKPkcs11 TokenProvider = ((IAIKPKCS11PrivateKey) key).getTokenManager().getProvider();
            try {
                Cipher cipher = Cipher.getInstance(impleName, TokenProvider.getName());
                // Null parameters and a null random source leave the defaults to the token
                // provider.
                cipher.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) null, (SecureRandom) null);
                byte[] clear = cipher.doFinal(encryptedKey);
                // The decrypted bytes are wrapped under the caller's algorithm name. Their length
                // is not checked against that algorithm.
                k = new iaik.security.cipher.SecretKey(clear, algorithm);
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed correctly: " + ex);
            } catch (InvalidAlgorithmParameterException ex) {
                // Neither exception is declared by this method, so both are reported as
                // NoSuchAlgorithmException.
                throw new NoSuchAlgorithmException("Error initializing the cipher: " + ex);
            } catch (IllegalBlockSizeException ibse) {
                throw new NoSuchAlgorithmException("Error during cipher operation: " + ibse);
            }
        } else if (hasSuperclassNamed(key.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
            try {
                // The key encryption algorithm ID is ignored here; CryptoAPI keys always decrypt
                // with "RSA".
                Cipher cipher = Cipher.getInstance("RSA", "MicrosoftCryptoAPIBridge");
                cipher.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) null, (SecureRandom) null);
                byte[] clear = cipher.doFinal(encryptedKey);
                k = new iaik.security.cipher.SecretKey(clear, algorithm);
            } catch (NoSuchProviderException ex) {
                throw new NoSuchAlgorithmException("The CryptoAPI provider has not been installed correctly: " + ex);
            } catch (InvalidAlgorithmParameterException ex) {
                throw new NoSuchAlgorithmException("Error initializing the cipher: " + ex);
            } catch (IllegalBlockSizeException ibse) {
                throw new NoSuchAlgorithmException("Error during cipher operation: " + ibse);
            }
        } else {
            // use super class method
            return super.decryptKey(encryptedKey, keyAlgID, key, algorithm);
        }

        return k;
    }

    /**
     * This method is like the one of the super class, but if the super class does not accept the
     * signature, an RSA signature is verified once more against a DigestInfo built from the hash
     *
     * @param signatureAlgorithmID The AlgorithmID of the signature algorithm.
     * @param digestAlgorithmID    The AlgorithmID of the digest algorithm.
     * @param key                  The key (PublicKey) which is used for verification.
     * @param hash                 The hash value of the input over which the verification
     *                             is performed.
     * @param signature            The signature which will be verified.
     * @return true if the signature is valid, false otherwise.
     * @throws NoSuchAlgorithmException If the signature algorithm or digest algorithm is not
     *                                  supported by this JCE provider or the target security provider.
     * @throws InvalidKeyException      If the key is not a valid key.
     * @throws SignatureException       if there are other (not signature correctness related) problems with
     *                                  verifying the signature.
     */
    @Override
    public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithmID, AlgorithmID digestAlgorithmID,
            PublicKey key, byte[] hash, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {
        boolean valid = false;

        try {
            // A rejected value from the super class counts as invalid, so it still gets the RSA
            // retry below.
            valid = super.verifySignatureFromHash(signatureAlgorithmID, digestAlgorithmID, key, hash, signature);
        } catch (InvalidSignatureValueException e) {
            valid = false;
        }

        if (!valid) {
            String signatureAlgorithm = signatureAlgorithmID.getImplementationName();
            // Only RSA signatures get a second check. Other algorithms return the super class
            // result as is.
            if ("RSA".equals(signatureAlgorithm) || signatureAlgorithm.endsWith("/RSA")) {
                // in case the digestAlgorithmID's and the signatureAlgorithmID's parameters don't match
                AlgorithmID digestAlgoIDClone = (AlgorithmID) digestAlgorithmID.clone();
                // Works on a clone so the caller's AlgorithmID is not changed. The NULL parameter
                // encoding is switched on only when the digest ID has no parameters, so the second
                // DigestInfo differs in that one field, absent versus explicit NULL.
                digestAlgoIDClone
                .encodeAbsentParametersAsNull(digestAlgorithmID.getParameter() == null);
                byte[] digestInfoValue = new DigestInfo(digestAlgoIDClone, hash).toByteArray();
                // mode 2 = verify
                Signature verifier = getSignature("RawRSA", 2, key);
                verifier.update(digestInfoValue);
                try {
                    valid = verifier.verify(signature);
                } catch (SignatureException e) {
                    // At this point a SignatureException means the value itself failed, so it is
                    // reported as an invalid signature value.
                    throw new InvalidSignatureValueException(e.getMessage());
                }
            }
        }

        return valid;
    }

}
