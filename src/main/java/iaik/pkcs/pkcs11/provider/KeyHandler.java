package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * A key handler interface for the various PKCS#11-specific Java Security
 * engine classes to query for different Token-specific aspects of key
 * objects.
 *
 */
public interface KeyHandler {

    /**
     * Handle the key specified for a SignatureSpi.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key parameter or a
     * non-private-key return value signals an invalid key and must throw
     * an exception.
     *
     * @param algorithm The string specifying the signature algorithm.
     * @param key Private key object. Must not be null.
     * @return A private key object. Must not be null.
     * @exception InvalidKeyException If the key specified as an argument
     * is not acceptable for a SignatureSpi.
     */
    public PrivateKey handleSignatureKey(String algorithm,
					 PrivateKey key)
	throws InvalidKeyException;

    /**
     * Handle the key specified for a SignatureSpi.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key parameter or a
     * non-public-key return value signals an invalid key and must throw
     * an exception.
     *
     * @param algorithm The string specifying the signature algorithm.
     * @param key Public key object. Must not be null.
     * @return A public key object. Must not be null.
     * @exception InvalidKeyException If the key specified as an argument
     * is not acceptable for a SignatureSpi.
     */
    public PublicKey handleVerificationKey(String algorithm,
					   PublicKey key)
	throws InvalidKeyException;

    /**
     * Handle the key specified for a CipherSpi.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key parameter or a
     * non-Key return value signals an invalid key and must throw
     * an exception.
     *
     * @param algorithm The string specifying the cipher algorithm.
     * @param opmode One of Cipher.WRAP_MODE, Cipher.UNWRAP_MODE,
     * Cipher.ENCRYPT_MODE, or Cipher.DECRYPT_MODE.
     * @throws InvalidKeyException If the key specified as an argument
     * is not acceptable for the <code>CipherSpi</code>.
     */
    public Key handleCipherKey(String algorithm,
				  int opmode,
				  Key key)
	throws InvalidKeyException;

    /**
     * Handle the key specified for a MacSpi.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key parameter or a
     * non-Key return value signals an invalid key and must throw
     * an exception.
     *
     * @param algorithm The string specifying the MAC algorithm.
     * @throws InvalidKeyException If the key specified as an argument
     * is not acceptable for the <code>MacSpi</code>.
     */
    public Key handleMacKey(String algorithm, Key key)
	throws InvalidKeyException;

    /**
     * Handle the key specified for the initialization of a
     * KeyAgreementSpi.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key parameter or a
     * non-Key return value signals an invalid key and must throw an
     * exception.
     *
     * @param algorithm The string specifying the KeyAgreement algorithm.
     * @param key Key object. Must not be null.
     * @param params The parameters for the algorithm.
     * @return A key object. Must not be null.
     * @exception InvalidKeyException If the key specified as an argument
     * is not acceptable for a KeyAgreementSpi.
     */
    public Key handleKeyAgreementKey(String algorithm,
				     Key key,
				     AlgorithmParameterSpec params)
	throws InvalidKeyException;

    /**
     * Handle the key specified for a key phase of a KeyAgreementSpi.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key parameter or a
     * non-Key return value signals an invalid key and must throw an
     * exception.
     *
     * @param algorithm The string specifying the algorithm.
     * @param key Key object. Must not be null.
     * @return A key object. Must not be null.
     * @exception InvalidKeyException If the key specified as an argument
     * is not acceptable for any key agreement phase of a
     * KeyAgreementSpi.
     */
    public Key handleKeyAgreementPhaseKey(String algorithm, Key key)
	throws InvalidKeyException;

    /**
     * Handle the key specified for a key generator (i.e. the template
     * (pre-key) for a newly generated key.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception.
     *
     * @param algorithm The string specifying the KeyGeneratorSpi
     * algorithm.
     * @param keysize The size of the key to be generated.
     * @exception InvalidParameterException If the key size specified as
     * an argument is not acceptable for a KeyGeneratorSpi.
     */
    public SecretKey getKeyGeneratorTemplate(String algorithm,
					     int keysize)
	throws InvalidParameterException;

    /**
     * Handle the key specified for a key generator (i.e. the template
     * (pre-key) for a newly generated key.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception.
     *
     * @param algorithm The string specifying the KeyGeneratorSpi
     * algorithm.
     * @param params The parameter set of the algorithm.
     * @exception InvalidAlgorithmParameterException If the algorithm
     * parameters specified as an argument are not acceptable for a key
     * generator.
     */
    public SecretKey getKeyGeneratorTemplate(String algorithm,
					     AlgorithmParameterSpec params)
	throws InvalidAlgorithmParameterException;

    /**
     * Handle the key pair specified for a key pair generator (i.e. the
     * template (pre-key) for a newly generated key pair.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception.
     *
     * @param algorithm The string specifying the KeyGeneratorSpi
     * algorithm.
     * @param keysize The size of the key to be generated.
     * @exception InvalidParameterException If the key size specified as
     * an argument is not acceptable for a key pair generator.
     */
    public KeyPair getKeyPairGeneratorTemplate(String algorithm,
					       int keysize)
	throws InvalidParameterException;

    /**
     * Handle the key pair specified for a key pair generator (i.e. the
     * template (pre-key) for a newly generated key pair.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception.
     *
     * @param algorithm The string specifying the KeyGeneratorSpi
     * algorithm.
     * @param params The parameter set of the algorithm.
     * @exception InvalidAlgorithmParameterException If the algorithm
     * parameters specified as an argument are not acceptable for a key
     * generator.
     */
    public KeyPair getKeyPairGeneratorTemplate(String algorithm,
					       AlgorithmParameterSpec params)
	throws InvalidAlgorithmParameterException;

    /**
     * Handle the key specified for a KeyFactory.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key parameter or a
     * non-Key return value signals an invalid key and must throw an
     * exception.
     *
     * @param algorithm The string specifying the KeyFactory algorithm.
     * @param key The Key to translate.
     * @exception InvalidKeyException If the key specified as an argument
     * is not acceptable for a KeyFactory.
     */
    public Key handleKeyFactoryTranslateKey(String algorithm,
					    Key key)
	throws InvalidKeyException;

    /**
     * Handle the key specified for a KeyFactory's
     * <code>generatePrivate(KeySpec)</code>.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key specifier signals an
     * invalid key specifier and must throw an exception.
     *
     * @param algorithm The string specifying the KeyFactory algorithm.
     * @param keyspec The key specifier.
     * @exception InvalidKeySpecException If the key specifier specified
     * as an argument is not acceptable for a KeyFactory.
     */
    public KeySpec handleKeyFactoryGeneratePrivate(String algorithm,
						   KeySpec keyspec)
	throws InvalidKeySpecException;

    /**
     * Handle the key specified for a KeyFactory's
     * <code>generatePublic(KeySpec)</code>.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key specifier signals an
     * invalid key specifier and must throw an exception.
     *
     * @param algorithm The string specifying the KeyFactory algorithm.
     * @param keyspec The key specifier.
     * @exception InvalidKeySpecException If the key specifier specified
     * as an argument is not acceptable for a KeyFactory.
     */
    public KeySpec handleKeyFactoryGeneratePublic(String algorithm,
						  KeySpec keyspec)
	throws InvalidKeySpecException;
    
    /**
     * Handle the key specified for a SecretKeyFactory.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key parameter or a
     * non-SecretKey return value signals an invalid key and must throw
     * an exception.
     *
     * @param algorithm The string specifying the SecretKeyFactory
     * algorithm.
     * @param key The key to translate.
     * @exception InvalidKeyException If the key specified as an argument
     * is not acceptable for a SecretKeyFactory.
     */
    public javax.crypto.SecretKey handleSecretKeyFactoryTranslateKey(
	String algorithm,
	javax.crypto.SecretKey key)
	throws InvalidKeyException;

    /**
     * Handle the key specified for a SecretKeyFactory's
     * <code>generateSecret(KeySpec)</code>.
     *
     * Implementors of this method must do nothing but either complete
     * normally or throw an exception. A null key specifier signals an
     * invalid key specifier and must throw an exception.
     *
     * @param algorithm The string specifying the SecretKeyFactory
     * algorithm.
     * @param keyspec The key specifier.
     * @exception InvalidKeySpecException If the key specifier specified
     * as an argument is not acceptable for a SecretKeyFactory.
     */
    public KeySpec handleSecretKeyFactoryGenerateSecret(
	String algorithm,
	KeySpec keyspec)
	throws InvalidKeySpecException;

}
