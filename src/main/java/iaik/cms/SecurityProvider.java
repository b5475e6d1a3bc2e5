package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class acts as a security provider, managing the separation of the Cryptographic Message Syntax implementation
 * and the access to cryptographic objects.
 * <p>
 * It performs all such operations using the JCE. It can
 * be overwritten to let the IaikCms use other cryptographic implementations.<br>
 * A default instance of this provider is returned by the public
 * static <code>getSecurityProvider</code> method. This method tries to load
 * the <code>iaik.cms.IaikProvider</code> class and falls back to this class.<br>
 * In order to change the default instance, a new instance has to be set by the
 * <code>setSecurityProvider</code> method.
 * <p>
 * Every operation returns a new instance of the corresponding class to ensure
 * concurrent access to this provider.
 * <p>
 * The main SecurityProvider methods are as follows:<br>
 * <code>wrapKey</code> and <code>unwrapKey</code> will perform a key
 * wrapping and unwrapping of an ordinary secret key with a secret key brought by the caller.<br>
 * <code>generateKey</code> generates a new encryption key for the given
 * algorithm with the given key length.<br>
 * <code>encryptKey</code> encrypts an encryption key with a key encryption
 * key.<br>
 * <code>decryptKey</code> decrypts an encryption key with a key encryption
 * key.<br>
 * <code>createSharedKeyEncryptionKey</code> will create a key encryption key
 * using the key agreement scheme.<br>
 * There is also a set of get methods for accessing objects of the JCE of the
 * currently used provider<br>
 */

public class SecurityProvider {

  /**
   * Returns a new instance of the Cipher as wrapping Cipher and wraps the
   * wrappedKey with it.
   *
   * @param wrappedKey
   *            the key that should be wrapped.
   * @param wrappingKeyAlgId
   *            the algorithm identifier for the cipher that should be used.
   * @param wrappingKey
   *            the secret key.
   * @param params
   *            the algorithm parameters for the given algorithm.
   *
   * @return the wrapped key.
   *
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   * @exception IllegalBlockSizeException
   *                if this cipher is a block cipher, no padding has been
   *                requested (only in encryption mode), and the total input
   *                length of the data processed by this cipher is not a
   *                multiple of block size.
   * @exception BadPaddingException
   *                if this cipher is in unwrapping mode, the unwrapped key does
   *                not match the specified key type.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   */
  public byte[] wrapKey(SecretKey wrappedKey, AlgorithmID wrappingKeyAlgId,
      Key wrappingKey, AlgorithmParameters params) throws BadPaddingException,
      IllegalBlockSizeException, InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {

    // The cipher is built and initialised in WRAP_MODE from the identifier, so if the identifier
    // carried no parameters, the ones the cipher generates (such as an IV) are written back into
    // it. The caller must encode the updated identifier or the recipient cannot unwrap.
    Cipher wrappingCipher = getCipher(wrappingKeyAlgId, Cipher.WRAP_MODE,
        wrappingKey, params);

    return wrappingCipher.wrap(wrappedKey);
  }

  /**
   * Create a Signature object for verifying the signature of a signed
   * attribute set.<br>
   * The standards document (RFC 2630) states to use the following data to verify a signature:<br>
   * - If the signed attributes are present, a hash of the DER encoded signed
   * attributes is used.<br>
   * - If the signed attributes are missing, a hash of the data is taken and
   * used directly.
   *
   * @param sigAlgId
   *          The Algorithm identifier of the signature algorithm to verify.
   * @param digestAlgId
   *          The corresponding digest Algorithm identifier used to calculate the hash.
   * @param publicKey
   *          The public key to verify.
   * @param encodedSignedAttributes
   *          The encoded signed attributes.
   * @param signature
   *          The signature to verify.
   * @return true if the signature has verified successfully, false otherwise.
   *
   * @exception SignatureException
   *              if this signature object is not initialized properly, the
   *              passed-in signature is improperly encoded or of the wrong
   *              type, if this signature algorithm is unable to process the
   *              input data provided, etc.
   * @exception InvalidKeyException
   *              if the specified key is not a valid public key.
   * @exception NoSuchAlgorithmException
   *              if there is no Signature implementation for the specified
   *              algorithm.
   * @see iaik.x509.X509Certificate
   */
  public boolean verifySignatureFromSignedAttributes(AlgorithmID sigAlgId, AlgorithmID digestAlgId,
      PublicKey publicKey, byte[] encodedSignedAttributes, byte[] signature)
      throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

    // RSA identifiers ("RSA" or anything ending in "/RSA") are not verified through a Signature
    // engine. The signed attributes are hashed here, and the hash goes to verifySignatureFromHash,
    // which checks it against the PKCS#1 DigestInfo.
    boolean doDirectHash = false;
    String algID = sigAlgId.getImplementationName();
    if (algID == "RSA"
        || algID.endsWith("/RSA")) {
      doDirectHash = true;
    }

    if (doDirectHash) {
      // hash the signed attributes and verify the hash
      return verifySignatureFromHash(sigAlgId, digestAlgId, publicKey,
          getHash(digestAlgId, encodedSignedAttributes), signature);
    }

    // Mode 2 initialises the engine for verification, so publicKey must be a PublicKey or the cast
    // inside getSignature fails.
    Signature sig = getSignature(sigAlgId, 2, publicKey);

    try {
      AlgorithmParameterSpec aps = null;
      // The base class always returns null here. Parameters are only set on the engine when a
      // subclass derives a spec from the identifier, for example for PSS.
      aps = getAlgorithmParameterSpec(sigAlgId);
      if (aps != null) {
        sig.setParameter("", aps);
      }
    } catch (InvalidParameterSpecException ex) {
      // A spec that cannot be derived is reported as a missing algorithm, so callers see one
      // exception type for every "cannot set up this algorithm" case.
      throw new NoSuchAlgorithmException(
          "Error getting parameters from algorithm ID: " + ex.toString());
    }

    // The whole DER encoding of the signed attributes is fed to the engine, which hashes it
    // itself. Do not pass a precomputed hash on this path.
    sig.update(encodedSignedAttributes);
    return sig.verify(signature);
  }

  /**
   * Create a Signature object for verifying the signature of a signed
   * attribute set or a raw hash value.
   *
   * @param sigAlgId
   *          The  Algorithm identifier of the signature algorithm to verify.
   * @param digestAlgId
   *          The corresponding digest Algorithm identifier used to calculate the hash.
   * @param publicKey
   *          The public key to verify.
   * @param messageDigest
   *          The hash value.
   * @param signature
   *          The signature to verify.
   * @return true if the signature has verified successfully, false otherwise.
   *
   * @exception SignatureException
   *              if this signature object is not initialized properly, the
   *              passed-in signature is improperly encoded or of the wrong
   *              type, if this signature algorithm is unable to process the
   *              input data provided, etc.
   * @exception InvalidKeyException
   *              if the specified key is not a valid public key.
   * @exception NoSuchAlgorithmException
   *              if there is no Signature implementation for the specified
   *              algorithm.
   * @see iaik.x509.X509Certificate
   */
  public boolean verifySignatureFromHash(AlgorithmID sigAlgId,
      AlgorithmID digestAlgId, PublicKey publicKey, byte[] messageDigest,
      byte[] signature) throws SignatureException, InvalidKeyException,
      NoSuchAlgorithmException {

    boolean verifyResult = false;
    String algID = sigAlgId.getImplementationName();
    // For RSA the signature is opened with the public key and the result is compared with a
    // DigestInfo built locally. The digest algorithm identifier must therefore encode exactly as
    // the signer encoded it.
    if (algID == "RSA"
        || algID.endsWith("/RSA")) {
      Cipher verifyCipher = null;
      byte[] decryptedSignature = null;
      try {
        // The "/Verify" suffix is stripped by getCipher, so this becomes a plain
        // RSA/ECB/PKCS1Padding cipher in decrypt mode with the public key. Decrypting with the
        // public key recovers the block the signer encrypted with its private key.
        verifyCipher = getCipher("RSA/ECB/PKCS1Padding/Verify", Cipher.DECRYPT_MODE,
            publicKey, null);
        decryptedSignature = verifyCipher.doFinal(signature);
      } catch (Exception ex) {
        // Any failure while opening the signature (wrong key type, bad padding, wrong length) is
        // reported as a SignatureException and is never returned as false.
        throw new SignatureException("Cannot verify RSA signature: "
            + ex.toString());
      }
      // RawRSA verification: compare against the encoded DigestInfo
      AlgorithmID digestInfoAlgId = (AlgorithmID) digestAlgId.clone();
      if (digestInfoAlgId.getParameter() == null) {
        // A copy of the passed digest identifier is used. Absent parameters may be encoded as NULL
        // or omitted inside the signature, so both encodings are compared.
        digestInfoAlgId.encodeAbsentParametersAsNull(true);
        verifyResult = CryptoUtils.equalsBlock((new DigestInfo(digestInfoAlgId, messageDigest)).toByteArray(), decryptedSignature);
        digestInfoAlgId.encodeAbsentParametersAsNull(false);
      }
      byte[] encodedDigestInfo = (new DigestInfo(digestInfoAlgId, messageDigest)).toByteArray();
      // Exact byte comparison: any difference in the digest value, the algorithm OID or the
      // parameter encoding yields false, not an exception.
      verifyResult = verifyResult || CryptoUtils.equalsBlock(encodedDigestInfo, decryptedSignature);
    } else if (algID.equals("RSASSA-PSS")) {
      // PSS uses the raw engine: it receives the finished hash, not the data, so messageDigest
      // must already be computed with the digest named by the PSS parameters.
      Signature verifyEngine = getSignature("RawRSASSA-PSS",
          2, publicKey);
      Object alg = null;
      try {
        AlgorithmParameterSpec aps = null;
        aps = getAlgorithmParameterSpec(sigAlgId);
        if (aps != null) {
          verifyEngine.setParameter("", aps);
        }
      } catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException(
            "Error getting PSS parameters from algorithm ID: " + ex.toString());
      }
      verifyEngine.update(messageDigest);
      verifyResult = verifyEngine.verify(signature);
    } else if (algID.equals("SHA-1/DSA") || algID.equals("SHA/DSA")
        || algID.equals("DSA")) {
      // RawDSA takes the precomputed hash directly. The three accepted names map to the same raw
      // engine, so the hash length must suit the key.
      Signature verifyEngine = getSignature("RawDSA", 2,
          publicKey);
      verifyEngine.update(messageDigest);
      verifyResult = verifyEngine.verify(signature);
    } else {
      // Any implementation name containing "ECDSA" is accepted. Names that also contain
      // "ECDSAPlain" use the plain (r||s) signature format; all others use the raw engine with the
      // default encoding.
      if (algID.indexOf("ECDSA") != -1) {
        // ECDSA
        Signature verifyEngine = null;
        if (algID.indexOf("ECDSAPlain") == -1) {
          verifyEngine = getSignature("RawECDSA", 2, publicKey);
        } else {
          verifyEngine = getSignature("RawECDSAPlain", 2, publicKey);
        }
        verifyEngine.update(messageDigest);
        verifyResult = verifyEngine.verify(signature);
      } else {
        // Unrecognised signature algorithms fail here instead of falling back to a generic engine,
        // because every branch above expects a raw hash as input.
        throw new NoSuchAlgorithmException("Algorithm "
            + sigAlgId.getAlgorithm().getName() + " not supported!");
      }
    }
    return verifyResult;
  }

  /**
   * Returns the decrypted secret symmetric encryption key contained in the
   * given input data. The parameters are used to initialize the used key
   * decryption method, e.g. the key decryption key.
   *
   * @param wrappedKey
   *            the wrapped key.
   * @param wrappingKeyAlgId
   *            the algorithm identifier for the cipher that should be used.
   * @param wrappingKey
   *            the secret key.
   * @param params
   *            the algorithm parameters for the given algorithm.
   * @param encryptionAlgName
   *            the algorithm name for the encryption key
   *            stored in the input data.
   * @return the decrypted encryption key.
   *
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   */
  public SecretKey unwrapKey(byte[] wrappedKey,
      AlgorithmID wrappingKeyAlgId, Key wrappingKey, AlgorithmParameters params,
      String encryptionAlgName) throws InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {

    // The cipher is initialised in UNWRAP_MODE. If params is null, parameters are taken from the
    // identifier; an OCTET STRING parameter is then used as an IV.
    Cipher wrappingCipher = getCipher(wrappingKeyAlgId, Cipher.UNWRAP_MODE,
        wrappingKey, params);

    // The unwrapped key is typed with encryptionAlgName, so that name must match the
    // content-encryption algorithm the key will be used with.
    return (SecretKey) wrappingCipher.unwrap(wrappedKey, encryptionAlgName,
        Cipher.SECRET_KEY);
  }

  /**
   * The default security provider instance.
   */
  private static SecurityProvider instance;

  /**
   * Sets a new instance of this class.
   * @param provider the security provider implementation to be used.
   */
  public static void setSecurityProvider(SecurityProvider provider) {
    // Replaces the shared default for every later getSecurityProvider call. Passing null makes the
    // next call look up the default again.
    instance = provider;
  }

  /**
   * The random number generator, if set.
   */
  protected SecureRandom random_;

  /**
   * The name of the JCE provider to use, if any.
   */
  protected String providerName_;

  /**
   * indicates if debug info is to be output
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && SecurityProvider.debugMode;

  /**
   * Try to return a new instance of java.security.Signature from the Jce.
   *
   * @param name the name of the signature algorithm.
   * @param mode indicates if a signature object for signing (1) or verification (2) is to create.
   * @param key the public (if mode is <code>verify</code>) or private (if mode is <code>sign</code>) key.
   * @return the new instance of the signature object.
   * @exception NoSuchAlgorithmException if there is no Signature implementation for the specified algorithm.
   * @exception InvalidKeyException if the given key is invalid.
   */
  public Signature getSignature(String name, int mode, Key key)
      throws NoSuchAlgorithmException, InvalidKeyException {

    Signature signature = null;
    // When a provider name is set, it is tried first. Any failure there, including an unknown
    // provider or algorithm, is swallowed and the lookup repeats without a provider name.
    if (providerName_ != null) {
      try {
        signature = Signature.getInstance(name, providerName_);
      }
      catch (Exception ex) {
      }
    }

    if (signature == null) {
      signature = Signature.getInstance(name);
    }

    // Mode 1 signs with a private key and mode 2 verifies with a public key. Any other value
    // returns an uninitialised engine.
    if (mode == 1) {
      signature.initSign((PrivateKey) key);
    }
    else if (mode == 2) {
      signature.initVerify((PublicKey) key);
    }
    return signature;
  }

  /**
   * Try to return a new instance of java.security.Signature from the Jce.
   * @param algID The algorithm identifier of the signature algorithm.
   * @param mode indicates if a signature object for signing (1) or verification (2) is to create.
   * @param key Key for performing this operation.
   * @return the new instance of the signature object.
   * @exception NoSuchAlgorithmException if there is no Signature implementation for the specified algorithm.
   * @exception InvalidKeyException if the given key is invalid.
   */
  public Signature getSignature(AlgorithmID algID, int mode, Key key)
      throws NoSuchAlgorithmException, InvalidKeyException {

    Signature signature = null;
    // Same order as the name-based overload: the named provider first, then any installed
    // provider. Errors from the first attempt are discarded.
    if (providerName_ != null) {
      try {
        signature = algID.getSignatureInstance(providerName_);
      }
      catch (Exception ex) {
      }
    }

    if (signature == null) {
      signature = algID.getSignatureInstance();
    }

    if (mode == 1) {
      signature.initSign((PrivateKey) key);
    }
    else if (mode == 2) {
      signature.initVerify((PublicKey) key);
    }
    return signature;
  }

  /**
   * Get the default security provider instance.
   * @return default <code>SecurityProvider</code> instance.
   */
  public static SecurityProvider getSecurityProvider() {
    // The first call tries to load iaik.cms.IaikProvider by reflection. Any Throwable, such as a
    // missing class or failed construction, leaves instance null, and the base implementation is
    // used instead.
    if (instance == null) {
      try {
        instance = (SecurityProvider) (Class.forName("iaik.cms.IaikProvider"))
            .newInstance();
      }
      catch (Throwable t) {
        // fall back to the default implementation below
      }
      if (instance == null) {
        instance = new SecurityProvider();
      }
    }
    return instance;
  }

  /**
   * Returns the random number generator.
   *
   * @return the default secure random.
   */
  public SecureRandom getSecureRandom() {
    // Without a configured generator, each call creates a new SecureRandom rather than caching
    // one.
    SecureRandom rnd = random_;
    if (rnd == null) {
      rnd = new SecureRandom();
    }
    return rnd;
  }

  /**
   * Constructs a new output stream for a certain hash algorithm which is
   * connected to the specified output stream.
   *
   * @param algorithm
   *            the algorithm used in this hash engine.
   * @param os
   *            the underlying output stream.
   *
   * @exception NoSuchAlgorithmException
   *                if there is no MessageDigest service implementation
   *                available for the specified name.
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(AlgorithmID algorithm, OutputStream os)
      throws NoSuchAlgorithmException {

    // Each call gets its own digest instance, so concurrent hash engines never share state.
    MessageDigest digestEngine = getMessageDigest(algorithm);

    return new DefaultOutputStreamHashEngine(os, digestEngine);
  }

  /**
   * Returns the shared public key contained in a key agreement originator info
   * object (parameterSpec).
   *
   * @param parameterSpec
   *            the parameters as an encoded ASN1Object.
   *
   * @return the decoded public key.
   * @exception CMSException
   *                if the key parameters cannot be decoded or the algorithm of
   *                the public key is not supported.
   */
  public PublicKey getOriginatorPublicKey(ASN1Object parameterSpec)
      throws CMSException {

    AlgorithmID pubkeyAlgId = null;
    try {

      // parameterSpec must be a complete SubjectPublicKeyInfo structure: it is re-encoded in full
      // for the key spec, and its first component is read as the key algorithm.
      X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(DerCoder
          .encode(parameterSpec));

      pubkeyAlgId = new AlgorithmID(parameterSpec.getComponentAt(0));

      // The key factory is chosen from the algorithm in the encoding itself, not from any
      // algorithm the caller expects.
      KeyFactory kf = getKeyFactory(pubkeyAlgId);

      return kf.generatePublic(x509KeySpec);
    }
    catch (CodingException ex) {
      throw new CMSException("Cannot decode public key: " + ex.toString());
    }
    catch (NoSuchAlgorithmException ex) {
      throw new CMSException("No KeyFactory for "
          + pubkeyAlgId.getAlgorithm().getName());
    }
    catch (InvalidKeySpecException ex) {
      // A structurally valid encoding that the factory rejects is reported with the factory's
      // message, unlike the lookup failures above.
      throw new CMSException("Invalid key encoding: " + ex.getMessage());
    }
  }

  /**
   * Returns an array of AlgorithmIDs from the given comma separated list of names.
   * The names "MD5", "SHA", "SHA-1", "SHA1", "RSA-MD5", "RSA-SHA1" are mapped
   * directly; other names are looked up by <code>AlgorithmID.getAlgorithmID</code>.
   *
   * @param micalgs a list of names of AlgorithmID algorithms.
   * @return an array of AlgorithmIDs.
   */
  public AlgorithmID[] getMicAlgs(String micalgs) {
    Vector algorithms = new Vector();
    AlgorithmID current = null;
    // A null list yields an empty array. Names are split on commas and trimmed; unknown names are
    // skipped and duplicates are kept in order. For example, "sha1, md5, foo" gives two entries.
    if (micalgs != null) {
      StringTokenizer tokenizer = new StringTokenizer(micalgs, ",");
      String token = null;
      while (tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken().trim();
        current = parseAlgorithmName(token);
        if (current != null) {
          algorithms.addElement(current);
        }
      }
    }
    AlgorithmID[] ret = new AlgorithmID[algorithms.size()];
    algorithms.copyInto(ret);
    return ret;
  }

  /**
   * Returns an algorithm identifier which corresponds to the given name.
   *
   * @param name
   *            the name of the algorithm.
   * @return The corresponding algorithm identifier.
   */
  private static AlgorithmID parseAlgorithmName(String name) {
    AlgorithmID algID = null;
    if (name != null) {
      // These aliases are compared ignoring case, so "RSA-SHA1" selects the digest SHA-1 and not a
      // signature algorithm.
      if (name.equalsIgnoreCase("SHA") || name.equalsIgnoreCase("SHA-1")
          || name.equalsIgnoreCase("SHA1")
          || name.equalsIgnoreCase("RSA-SHA1")) {
        // The constants are cloned so that callers who set parameters on the result do not change
        // the shared static identifiers.
        algID = (AlgorithmID) AlgorithmID.sha1.clone();
      }
      else if (name.equalsIgnoreCase("MD5") || name.equalsIgnoreCase("RSA-MD5")) {
        algID = (AlgorithmID) AlgorithmID.md5.clone();
      }
      else {
        // Other names are upper-cased with Locale.US so the lookup does not depend on the default
        // locale's case rules.
        algID = AlgorithmID.getAlgorithmID(name.toUpperCase(Locale.US));
        if (algID != null) {
          algID = (AlgorithmID) algID.clone();
        }
      }
    }
    return algID;
  }

  /**
   * Returns a message digest object with a certain hash algorithm.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @return the corresponding message digest for the given algorithm.
   *
   * @exception NoSuchAlgorithmException
   *                if there is no MessageDigest service implementation
   *                available for the specified name.
   */
  public MessageDigest getMessageDigest(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    // The named provider is tried first, and its failures are discarded; lookup then falls back to
    // any installed provider.
    if (providerName_ != null) {
      try {
        return algorithm.getMessageDigestInstance(providerName_);
      }
      catch (Exception ex) {
      }
    }
    return algorithm.getMessageDigestInstance();
  }

  /**
   * Returns a keypair generator for a certain key encryption algorithm.
   *
   * @param algorithm
   *            The algorithm for generating the keypair.
   * @return the KeyPairGenerator object for the given algorithm.
   * @exception NoSuchAlgorithmException
   *                if there is no KeyPairGenerator implementation available for
   *                the specified name.
   */
  public KeyPairGenerator getKeyPairGenerator(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    if (providerName_ != null) {
      try {
        return algorithm.getKeyPairGeneratorInstance(providerName_);
      }
      catch (Exception ex) {
      }
    }
    return algorithm.getKeyPairGeneratorInstance();
  }

  /**
   * Returns a key generator for a certain algorithm.
   *
   * @param algorithm
   *            The algorithm for generating the key.
   * @param keyLength
   *            the length of the key in bits, or -1 for the default.
   * @return the KeyGenerator object for the given algorithm initialized with
   *         the given key length.
   * @exception NoSuchAlgorithmException
   *                if there is no KeyGenerator implementation available for the
   *                specified name.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithm, int keyLength)
      throws NoSuchAlgorithmException {

    KeyGenerator keyGen = null;
    if (providerName_ != null) {
      try {
        keyGen = algorithm.getKeyGeneratorInstance(providerName_);
      }
      catch (Exception ex) {
      }
    }
    if (keyGen == null) {
      keyGen = algorithm.getKeyGeneratorInstance();
    }
    // -1 means "use the default". For the three AES-CBC identifiers the default is the AES key
    // size: 256, 192 or 128 bits. Other algorithms keep -1, and the generator picks its own size.
    if (keyLength == -1) { // check, if we know this common algorithm
      if (algorithm.equals(AlgorithmID.aes256_CBC)) {
        keyLength = 256;
      }
      else if (algorithm.equals(AlgorithmID.aes192_CBC)) {
        keyLength = 192;
      }
      else if (algorithm.equals(AlgorithmID.aes128_CBC)) {
        keyLength = 128;
      }
    }
    if (keyLength == -1) {
      // Only the random source is given here, so the key size is whatever the generator defaults
      // to.
      keyGen.init(getSecureRandom());
    }
    else {
      // Explicit sizes are passed through unchecked; an unsupported size fails inside the
      // generator.
      keyGen.init(keyLength, getSecureRandom());
    }

    return keyGen;
  }

  /**
   * Returns a key factory object from the JCE for a certain algorithm.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @return the key factory for the given algorithm.
   * @exception NoSuchAlgorithmException
   *                if there is no KeyFactory implementation for the
   *                specified algorithm.
   */
  public KeyFactory getKeyFactory(AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    if (providerName_ != null) {
      try {
        return algorithm.getKeyFactoryInstance(providerName_);
      }
      catch (Exception ex) {
      }
    }
    return algorithm.getKeyFactoryInstance();
  }

  /**
   * Returns a key agreement object from the JCE for a certain algorithm.
   *
   * @param algId
   *          the key agreement algorithm identifier.
   * @param privateKey
   *          localKey for performing this operation.
   * @return a KeyAgreement object for the given algorithm.
   * @param parameterSpec
   *          optional parameters for the key agreement algorithm.
   *
   * @exception NoSuchAlgorithmException
   *              if there is no KeyAgreement implementation for the specified
   *              algorithm.
   * @exception InvalidKeyException
   *              if the given key is invalid.
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are not valid for the
   *              specified algorithm.
   */
  public KeyAgreement getKeyAgreement(AlgorithmID algId, Key privateKey,
      AlgorithmParameterSpec parameterSpec) throws NoSuchAlgorithmException,
      InvalidAlgorithmParameterException, InvalidKeyException {

    KeyAgreement agreement = null;
    if (providerName_ != null) {
      try {
        agreement = algId.getKeyAgreementInstance(providerName_);
      }
      catch (Exception ex) {
      }
    }
    if (agreement == null) {
      agreement = algId.getKeyAgreementInstance();
    }
    // The agreement is fully initialised with the local private key, the optional spec and the
    // random source. Callers only need to run doPhase and generate the secret.
    agreement.init(privateKey, parameterSpec, getSecureRandom());
    return agreement;
  }

  /**
   * Constructs a new input stream for computing a certain hash algorithm. The
   * data to be read is connected to the specified input stream.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @param is
   *            the underlying input stream.
   * @return the corresponding hash engine.
   * @exception NoSuchAlgorithmException
   *                if there is no MessageDigest service implementation
   *                available for the specified name.
   */
  public InputStreamHashEngine getInputStreamHashEngine(AlgorithmID algorithm, InputStream is)
      throws NoSuchAlgorithmException {

    MessageDigest digestEngine = getMessageDigest(algorithm);

    return new DefaultInputStreamHashEngine(is, digestEngine);
  }

  /**
   * Constructs a new input stream for compressing the input data.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @param in
   *            the underlying input stream
   * @param mode
   *            0 for compressing or 1 for decompressing
   * @param bufferSize
   *            the size of the buffer to be used
   * @return the corresponding compress engine.
   * @exception NoSuchAlgorithmException
   *                if the compression algorithm is not supported.
   */
  public InputStreamCompressEngine getInputStreamCompressEngine(
      AlgorithmID algorithm, InputStream in, int mode, int bufferSize)
      throws NoSuchAlgorithmException {
    // Only zlib compression is supported. Any other identifier fails before a stream is created.
    if (algorithm.equals(CMSAlgorithmID.zlib_compress)) {
      return new DefaultInputStreamCompressEngine(in, mode, bufferSize);
    }
    else {
      throw new NoSuchAlgorithmException("Algorithm "
          + algorithm.getAlgorithm().getName() + " not available!");
    }
  }

  /**
   * Constructs a new input stream, which will encrypt/decrypt the underlying
   * input stream.
   *
   * @param algorithm
   *            the encryption algorithm.
   * @param mode
   *            the opmode where Cipher.ENCRYPT_MODE for encrypting and
   *            Cipher.DECRYPT_MODE for decrypting.
   * @param key
   *            the encryption key.
   * @param parameterSpec
   *            the parameters for the used algorithm.
   *
   * @return the corresponding cipher engine.
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID algorithm, int mode,
      Key key, AlgorithmParameterSpec parameterSpec)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {

    DefaultInputStreamCipherEngine streamCipher = new DefaultInputStreamCipherEngine();
    // The engine is initialised before the parameter check below, because the parameters it
    // generates (such as a random IV) only exist after initialisation.
    streamCipher.initCipher(algorithm, mode, key, parameterSpec);

    // check, if we need to update the algorithm identifier
    if ((mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE) && algorithm.getParameter() == null){
      AlgorithmParameters algParams = streamCipher.getParameters();
      if (algParams != null){
        algorithm.setAlgorithmParameters(algParams);
      }
    }
    return streamCipher;
  }

  /**
   * Constructs a new input stream, which will encrypt/decrypt the underlying
   * input stream.
   *
   * @param algorithm
   *            the encryption algorithm.
   * @param mode
   *            the opmode where Cipher.ENCRYPT_MODE for encrypting and
   *            Cipher.DECRYPT_MODE for decrypting.
   * @param key
   *            the encryption key.
   * @param parameters
   *            the parameters for the used algorithm.
   *
   * @return the corresponding cipher engine.
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(AlgorithmID algorithm, int mode,
      Key key, AlgorithmParameters parameters)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {

    DefaultInputStreamCipherEngine streamCipher = new DefaultInputStreamCipherEngine();
    // Same order as the spec-based overload: initialise first, then fill in generated parameters
    // for encryption or wrapping.
    streamCipher.initCipher(algorithm, mode, key, parameters);

    // check, if we need to update the algorithm identifier
    if ((mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE) && algorithm.getParameter() == null){
      AlgorithmParameters algParams = streamCipher.getParameters();
      if (algParams != null){
        algorithm.setAlgorithmParameters(algParams);
      }
    }

    return streamCipher;
  }

  /**
   * Calculates the hash of an entire byte array.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @param input
   *            the input data.
   * @return the hashed input data.
   * @exception NoSuchAlgorithmException
   *                if there is no MessageDigest service implementation
   *                available for the specified name.
   */
  public byte[] getHash(AlgorithmID algorithm, byte[] input)
      throws NoSuchAlgorithmException {

    // A new digest instance is used per call, so the hash covers exactly input and nothing else.
    return getMessageDigest(algorithm).digest(input);
  }

  /**
   * Returns a new instance of a Cipher.
   *
   * @param algorithm
   *            the algorithmname.
   * @param mode
   *            the opmode where Cipher.ENCRYPT_MODE for encrypting and
   *            Cipher.DECRYPT_MODE for decrypting; 0 for not initializing.
   * @param key
   *            the encryption key.
   * @param parameters
   *            the parameters for the used algorithm.
   * @return the corresponding Cipher.
   *
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   */
  public Cipher getCipher(String algorithm, int mode, Key key,
      AlgorithmParameters parameters) throws InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {

    // strip operation suffixes such as /Encrypt, /Decrypt, /Sign, /Verify
    if (algorithm.startsWith("RSA/ECB/PKCS1Padding")) {
      algorithm = "RSA/ECB/PKCS1Padding";
    }
    Cipher cipher = null;

    if (providerName_ != null) {
      try {
        cipher = Cipher.getInstance(algorithm, providerName_);
      }
      catch (Exception ex) {
      }
    }
    if (cipher == null) {
      try {
        cipher = Cipher.getInstance(algorithm);
      }
      catch (NoSuchPaddingException nspe) {
        // A missing padding scheme is reported as a missing algorithm to match the declared
        // exceptions. A padding failure with the named provider has already been swallowed above.
        throw new NoSuchAlgorithmException(nspe.toString());
      }
    }

    // Mode 0 returns the cipher uninitialised. Any other mode goes through convertCipherMode,
    // which maps unknown values to -1, and init then rejects -1.
    if (mode != 0) {
      mode = convertCipherMode(mode);
      if (parameters == null) {
        cipher.init(mode, key, getSecureRandom());
      }
      else {
        cipher.init(mode, key, parameters, getSecureRandom());
      }
    }
    return cipher;
  }

  /**
   * Returns a new instance of a Cipher. If the given parameters are null, they
   * are fetched from the given algorithm identifier if needed.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @param mode
   *            the opmode where Cipher.ENCRYPT_MODE for encrypting and
   *            Cipher.DECRYPT_MODE for decrypting; 0 for not initializing.
   * @param key
   *            the encryption key.
   * @param parameterSpec
   *            the parameters for the used algorithm.
   * @return the corresponding Cipher.
   *
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   */
  public Cipher getCipher(AlgorithmID algorithm, int mode, Key key,
      AlgorithmParameterSpec parameterSpec)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {

    // The converted mode is only used for init. The raw mode is still compared against the Cipher
    // constants below.
    int cipherMode = convertCipherMode(mode);

    Cipher cipher = null;

    if (providerName_ != null) {
      try {
        cipher = algorithm.getCipherInstance(providerName_);
      }
      catch (Exception ex) {
      }
    }
    if (cipher == null) {
      cipher = algorithm.getCipherInstance();
    }

    // Mode 0 skips all parameter handling and returns an uninitialised cipher.
    if (mode != 0) {
      if (parameterSpec == null) {
        try {
          // In the base class this always yields null, so parameters come either from the caller
          // or from the OCTET STRING fallback below.
          parameterSpec = getAlgorithmParameterSpec(algorithm);
        }
        catch (InvalidParameterSpecException ex) {
          throw new InvalidAlgorithmParameterException(
              "Error getting parameters from AlgorithmID: " + ex.getMessage());
        }
      }

      // Decryption and unwrapping must reuse the sender's parameters. An OCTET STRING parameter is
      // taken as the IV, an ASN.1 NULL or absent parameter means none, and any other type is
      // rejected instead of guessed.
      if ((mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE)
          && parameterSpec == null) {

        ASN1Object param = algorithm.getParameter();
        if (param != null) {
          if (param.isA(ASN.OCTET_STRING)) {
            parameterSpec = new IvParameterSpec((byte[]) param.getValue());
          }
          else if (!param.isA(ASN.NULL)) {
            throw new InvalidAlgorithmParameterException(
                "Cannot initialize cipher with unknown parameters from AlgorithmID!");
          }
        }
      }

      // Encryption may run with a null spec, in which case the cipher generates its own parameters
      // (for example a random IV), and these are written back below.
      cipher.init(cipherMode, key, parameterSpec, getSecureRandom());

      // After encryption or wrapping, the identifier is updated so the encoded message carries the
      // parameters the recipient needs. Full AlgorithmParameters are preferred; otherwise the bare
      // IV is stored as an OCTET STRING.
      if ((mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE)) {

        AlgorithmParameters algParams = cipher.getParameters();
        if (algParams != null) {
          algorithm.setAlgorithmParameters(algParams);
        }
        else if (algorithm.getParameter() == null){
          byte[] iv = cipher.getIV();
          if (iv != null){
            // update with iv
            algorithm.setParameter(new OCTET_STRING(iv));
          }
        }
      }
    }
    return cipher;
  }

  /**
   * Returns a new instance of a Cipher. If the given parameters are null, they
   * are fetched from the given algorithm identifier if needed.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @param mode
   *            the opmode where Cipher.ENCRYPT_MODE for encrypting and
   *            Cipher.DECRYPT_MODE for decrypting; 0 for not initializing.
   * @param key
   *            the encryption key.
   * @param parameters
   *            the parameters for the used algorithm.
   * @return the corresponding Cipher.
   *
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   */
  public Cipher getCipher(AlgorithmID algorithm, int mode, Key key,
      AlgorithmParameters parameters) throws InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {

    Cipher cipher = null;

    // get parameters
    if (parameters == null) {
      // Missing parameters are looked up from the identifier. If that also yields null, the
      // spec-based overload handles the OCTET STRING IV case.
      parameters = getAlgorithmParameters(algorithm);
    }

    if (parameters == null) {
      // returns engine initialized with null parameters
      cipher = getCipher(algorithm, mode, key, (AlgorithmParameterSpec) null);
    }
    else {

      if (providerName_ != null) {
        try {
          cipher = algorithm.getCipherInstance(providerName_);
        }
        catch (Exception ex) {
        }
      }
      if (cipher == null) {
        cipher = algorithm.getCipherInstance();
      }

      if (mode != 0) {
        // Init always receives the non-null parameters resolved above.
        cipher.init(convertCipherMode(mode), key, parameters, getSecureRandom());

        // Parameters generated or used during encryption are written back into the identifier so
        // they are encoded with the message.
        if ((mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE)) {

          AlgorithmParameters algParams = cipher.getParameters();
          if (algParams != null) {
            algorithm.setAlgorithmParameters(algParams);
          }
          else if (algorithm.getParameter() == null){
            if (parameters != null){
              algorithm.setAlgorithmParameters(parameters);
            }
            else {
              byte[] iv = cipher.getIV();
              if (iv != null) {
                // update with iv
                algorithm.setParameter(new OCTET_STRING(iv));
              }
            }
          }
        }
      }
    }

    return cipher;
  }

  /**
   * Returns a new instance of a ByteArrayCipherEngine.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @param mode
   *            the opmode where Cipher.ENCRYPT_MODE for encrypting and
   *            Cipher.DECRYPT_MODE for decrypting.
   * @param key
   *            the encryption key.
   * @param parameterSpec
   *            the parameters for the used algorithm.
   * @return the corresponding ByteArrayCipherEngine.
   *
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(AlgorithmID algorithm, int mode, Key key,
      AlgorithmParameterSpec parameterSpec)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {

    DefaultByteArrayCipherEngine cipherEngine = new DefaultByteArrayCipherEngine();
    // The engine is initialised first, so any IV it generates is available for the check below.
    cipherEngine.initCipher(algorithm, mode, key, parameterSpec);

    // check, if we need to update the algorithm identifier
    if ((mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE) && algorithm.getParameter() == null){
      AlgorithmParameters algParams = cipherEngine.getParameters();
      if (algParams != null){
        algorithm.setAlgorithmParameters(algParams);
      }

    }
    return cipherEngine;
  }

  /**
   * Returns a new instance of a ByteArrayCipherEngine.
   *
   * @param algorithm
   *            the algorithm identifier.
   * @param mode
   *            the opmode where Cipher.ENCRYPT_MODE for encrypting and
   *            Cipher.DECRYPT_MODE for decrypting.
   * @param key
   *            the encryption key.
   * @param parameters
   *            the parameters for the used algorithm.
   * @return the corresponding ByteArrayCipherEngine.
   *
   * @exception NoSuchAlgorithmException
   *                if there is no Cipher service implementation available for
   *                the specified name.
   * @exception InvalidKeyException
   *                if the given secret key is invalid.
   * @exception InvalidAlgorithmParameterException
   *                if the given algorithm parameters are not valid for the
   *                specified algorithm.
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(AlgorithmID algorithm, int mode, Key key,
      AlgorithmParameters parameters) throws InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException {

    DefaultByteArrayCipherEngine cipherEngine = new DefaultByteArrayCipherEngine();
    // Initialisation comes first, so generated parameters exist before they are copied into the
    // identifier.
    cipherEngine.initCipher(algorithm, mode, key, parameters);

    // check, if we need to update the algorithm identifier
    if ((mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE) && algorithm.getParameter() == null){
      AlgorithmParameters algParams = cipherEngine.getParameters();
      if (algParams != null){
        algorithm.setAlgorithmParameters(algParams);
      }
    }

    return cipherEngine;
  }

  /**
   * Returns an AlgorithmParameters object.
   *
   * @param algorithm
   *            the name of the algorithm that will be used in the object
   * @return the AlgorithmParameters object for the given algorithm, or null
   *         if no provider name is set.
   * @exception NoSuchAlgorithmException
   *                if the given algorithm is not available.
   */
  public AlgorithmParameters getAlgorithmParameters(String algorithm)
      throws NoSuchAlgorithmException {

    AlgorithmParameters params = null;

    // The result depends on whether a provider name is set, so callers must handle a null return.
    if (providerName_ != null) {
      try {
        params = AlgorithmParameters.getInstance(algorithm, providerName_);
      }
      catch (Exception ex) {
        // If the named provider fails, any installed provider is used instead.
        params = AlgorithmParameters.getInstance(algorithm);
      }
    }

    return params;
  }

  /**
   * Returns an AlgorithmParameters object from an algorithm identifier.
   *
   * @param algorithmId
   *            the algorithmId.
   * @param algorithm
   *            the name of the algorithm that will be used in the object
   * @return the AlgorithmParameters object for the given algorithm. or null
   *         if the given algorithm is unknown.
   * @exception NoSuchAlgorithmException
   *                if the given algorithm does not match.
   */
  public AlgorithmParameters getAlgorithmParameters(
      AlgorithmID algorithmId, String algorithm) throws NoSuchAlgorithmException {

    // providerName_ may be null here; the identifier then selects the provider itself.
    return algorithmId.getAlgorithmParameters(algorithm, providerName_);

  }

  /**
   * Returns an AlgorithmParameters object from an algorithm identifier.
   *
   * @param algid  the algorithmId.
   * @return the AlgorithmParameters object for the given algorithm. or null if the given algorithm is unknown.
   * @exception NoSuchAlgorithmException if the given algorithm does not match.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algid) throws NoSuchAlgorithmException {
    // The named provider is tried first and its errors are discarded. The fallback may return null
    // for identifiers it does not know.
    if (providerName_ != null) {
      try {
        return algid.getAlgorithmParameters(null, providerName_);
      }
      catch (Exception ex) {
      }
    }
    return algid.getAlgorithmParameters();
  }

  /**
   * Returns an AlgorithmParameterSpec object from an algorithm identifier.
   *
   * @param algId
   *          the algorithmId.
   * @return the AlgorithmParameterSpec object for the given algorithm.
   * @exception InvalidParameterSpecException
   *              if the given algorithm does not match.
   */

  public AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID algId) throws InvalidParameterSpecException {
    // the default implementation derives no parameter spec
    return null;
  }

  /**
   * Returns an ASN1Object representing the encoded publickey.
   *
   * @param pub
   *            the publickey which should be encoded.
   * @return the encoded public key.
   * @exception CMSException
   *                if a DERCoding exception occurs.
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey pub) throws CMSException {

    try {
      // The X.509 encoding of the key is decoded into its SubjectPublicKeyInfo structure, the
      // inverse of getOriginatorPublicKey.
      return DerCoder.decode(pub.getEncoded());
    }
    catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
  }

  /**
   * Generates a Keypair used for Keyagreement.
   *
   * @param algId
   *            the used algorithm.
   * @param senderPublicKey
   *            the public key of the sender.
   * @exception InvalidAlgorithmParameterException
   *                if no algorithm parameters particular to the given key can
   *                be derived.
   * @exception InvalidKeyException
   *                if the algorithm not corresponds to the parameters.
   * @exception NoSuchAlgorithmException
   *                if this provider doesn't supply this algorithm.
   * @return the generated keyPair which is used for agreement.
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID algId, PublicKey senderPublicKey)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {

    // The base class cannot derive key generation parameters from a public key in a
    // provider-neutral way, so this always fails. A subclass must override it for key agreement.
    throw new NoSuchAlgorithmException(
        "Cannot provider independently init key agreement key pair generator with parameters from public key!");
  }

  /**
   * Generates a new encryption key.
   *
   * @param algId
   *            the algorithm id, representing this algorithm.
   * @param keySize
   *            the size of the key.
   * @exception NoSuchAlgorithmException
   *                if the algorithm specified by the given AlgorithmID is not
   *                supported by any of the installed security providers.
   * @return the generated encryption key.
   */
  public SecretKey generateKey(AlgorithmID algId, int keySize)
      throws NoSuchAlgorithmException {

    return getKeyGenerator(algId, keySize).generateKey();
  }

  /**
   * Encrypts the encryption key with the key encryption key.
   *
   * @param encryptionKey
   *            the encryption key.
   * @param algId
   *            the algorithm.
   * @param keyEncryptionKey
   *            the key encryption key.
   * @return the encrypted encryption key.
   *
   * @exception NoSuchPaddingException
   *                if cipher padding is not supported by this security
   *                provider.
   * @exception NoSuchAlgorithmException
   *                if this provider doesn't supply this algorithm.
   * @exception InvalidKeyException
   *                if the key is not valid any more or if parameters are
   *                invalid.
   * @exception BadPaddingException
   *                if the padding of the input data is not valid.
   */
  public byte[] encryptKey(SecretKey encryptionKey, AlgorithmID algId,
      PublicKey keyEncryptionKey) throws BadPaddingException,
      NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException {

    Cipher keyEncryptionCipher = null;

    byte[] encryptedKey = null;

    // Any implementation name other than "RSA" is handed to the identifier-based overload, which
    // also writes generated parameters back into algId.
    String name_id = algId.getImplementationName();

    try {
      if (name_id == "RSA") {
        // RSA key transport uses PKCS#1 v1.5 encryption with the recipient's public key. The
        // "/Encrypt" suffix is stripped in getCipher.
        keyEncryptionCipher = getCipher("RSA/ECB/PKCS1Padding/Encrypt", Cipher.ENCRYPT_MODE, keyEncryptionKey, null);
      }
      else {
        keyEncryptionCipher = getCipher(algId, Cipher.ENCRYPT_MODE, keyEncryptionKey, (AlgorithmParameters) null);
      }

      // The raw encoded bytes of the content key are encrypted, so the key must support
      // getEncoded.
      encryptedKey = keyEncryptionCipher.doFinal(encryptionKey.getEncoded());
    }
    catch (InvalidAlgorithmParameterException ex) {
      // Parameter and block size failures are reported as InvalidKeyException so the method keeps
      // its declared exceptions.
      throw new InvalidKeyException("Invalid parameters: " + ex.getMessage());
    }
    catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException("Illegal block size: " + ex.getMessage());
    }

    return encryptedKey;
  }

  /**
   * Decrypts the encryption key with the key encryption key.
   *
   * @param encryptedEncryptionKey
   *            the encrypted key.
   * @param algId
   *            the algorithm.
   * @param decryptionKey
   *            the decryption key, i.e. the private key of the receiver.
   * @param algorithmName
   *            the name of the algorithm to create the new Key object.
   * @return the decrypted encryption key.
   *
   * @exception NoSuchPaddingException
   *                if cipher padding is not supported by this security
   *                provider.
   * @exception NoSuchAlgorithmException
   *                if this provider doesn't supply this algorithm.
   * @exception InvalidKeyException
   *                if the key is not valid any more or if parameters are
   *                invalid.
   * @exception BadPaddingException
   *                if the padding of the input data is not valid.
   */
  public SecretKey decryptKey(byte[] encryptedEncryptionKey, AlgorithmID algId,
      PrivateKey decryptionKey, String algorithmName)
      throws BadPaddingException, NoSuchPaddingException, InvalidKeyException,
      NoSuchAlgorithmException {

    Cipher encryptionKeyCipher = null;

    String name_id = algId.getImplementationName();

    byte[] symmetricKey = null;

    try {
      if (name_id == "RSA") {
        // This mirrors encryptKey: RSA key transport is opened with the recipient's private key
        // under PKCS#1 v1.5.
        encryptionKeyCipher = getCipher("RSA/ECB/PKCS1Padding/Decrypt", Cipher.DECRYPT_MODE, decryptionKey, null);
      }
      else {
        encryptionKeyCipher = getCipher(algId, Cipher.DECRYPT_MODE,
            decryptionKey, (AlgorithmParameters) null);
      }

      symmetricKey = encryptionKeyCipher.doFinal(encryptedEncryptionKey);

    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException("Invalid parameters: " + ex.getMessage());
    }
    catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException("Illegal block size: " + ex.getMessage());
    }

    // The decrypted bytes are wrapped without a length check, so a wrong-length result only fails
    // later when the key is used.
    return new SecretKeySpec(symmetricKey, algorithmName);
  }

  /**
   * Creates a shared key encryption key which can be used for encrypting the
   * encryption key.
   *
   * @param algId
   *          the algorithm.
   * @param originatorPrivateKey
   *          the private key of the originator.
   * @param recipientPublicKey
   *          the public key of the recipient.
   * @param keyEncryptionAlgId
   *          the identifier of the key encryption algorithm used.
   * @param seedKeyLength
   *          the length of the seedkey.
   * @param userKeyingMaterial
   *          the userKeyingMaterial.
   * @param algorithmName
   *          the name of the algorithm to create the new Key object.
   * @exception InvalidAlgorithmParameterException
   *              if the recipient's public key contains no DH or DSA
   *              parameters.
   * @exception InvalidKeyException
   *              if the encoded key is invalid.
   * @exception NoSuchAlgorithmException
   *              if this provider doesn't supply this algorithm.
   * @return the shared key encryption key.
   */
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID algId,
      PrivateKey originatorPrivateKey, PublicKey recipientPublicKey,
      AlgorithmID keyEncryptionAlgId, int seedKeyLength, byte[] userKeyingMaterial, String algorithmName)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException {

    // ESDH needs KEK parameters that cannot be built in a provider-neutral way. The base class
    // therefore rejects it here with a specific message.
    if (algId.equals(AlgorithmID.esdhKeyAgreement)) {
      throw new NoSuchAlgorithmException(
          "Cannot provider independently init ESDH key agreement ESDHKEKParameterSpec! You may use the IaikProvider");
    }

    // The base class supports no key agreement method at all, so every other identifier fails here
    // too.
    throw new NoSuchAlgorithmException("Key Agreement method " + algId.getAlgorithm().getName()
        + " not supported!");
  }

  /**
   * Converts the 'secure wrapper' definition of a Cipher mode to the JCE
   * definition.
   *
   * @param mode
   *            the mode.
   * @return if the mode is not supported, -1 will be returned.
   */
  public static int convertCipherMode(int mode) {

    // Each supported JCE mode is returned unchanged, and any other value, including 0, becomes -1.
    // Callers must not pass -1 on to Cipher.init.
    switch (mode) {
    case Cipher.ENCRYPT_MODE:
      mode = Cipher.ENCRYPT_MODE;
      break;
    case Cipher.DECRYPT_MODE:
      mode = Cipher.DECRYPT_MODE;
      break;
    case Cipher.WRAP_MODE:
      mode = Cipher.WRAP_MODE;
      break;
    case Cipher.UNWRAP_MODE:
      mode = Cipher.UNWRAP_MODE;
      break;
    default:
      mode = -1;
    }
    return mode;
  }

  /**
   * Checks the consistence of the domain parameters of the given key pair.
   * @param privateKey the private key.
   * @param publicKey the public key.
   * @throws InvalidParameterException
   *          if the domain parameters are not of the same group.
   */
  public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey)
      throws InvalidParameterException {

    // For DH keys the group is compared directly. p and g must match, and if either key lacks
    // parameters the check is skipped.
    if (privateKey.getAlgorithm().equalsIgnoreCase("DH")) {

      // These casts fail with ClassCastException, not InvalidParameterException, if a key named
      // "DH" does not implement the JCE DH interfaces.
      DHKey jcePrivateKey = (DHPrivateKey) privateKey;
      DHKey jcePublicKey = (DHPublicKey) publicKey;

      DHParameterSpec privateKeyParams = jcePrivateKey.getParams();
      DHParameterSpec publicKeyParams = jcePublicKey.getParams();
      if (privateKeyParams != null && publicKeyParams != null) {
        if (!(privateKeyParams.getP().equals(publicKeyParams.getP()))
            || !(privateKeyParams.getG().equals(publicKeyParams.getG()))) {
          throw new InvalidParameterException(
              "Different domain parameters for DH!");
        }
      }
    }
    else { // try with DOM-parameter component
      // For other algorithms the domain parameters are compared as DER encodings from the standard
      // key encodings. Any decoding problem is reported as a mismatch.
      try {

        ASN1Object oneAndOnlyDsaKey = DerCoder.decode(privateKey.getEncoded()); // privateKeyInfo encoding
        // In a PrivateKeyInfo the algorithm is component 1 (after the version), while in a
        // SubjectPublicKeyInfo it is component 0.
        AlgorithmID algID = new AlgorithmID(oneAndOnlyDsaKey.getComponentAt(1)); // the algorithm object
        ASN1Object domainSpec1 = algID.getParameter();

        // If either key carries no parameters, nothing is compared and the keys are accepted.
        if (domainSpec1 != null) {
          oneAndOnlyDsaKey = DerCoder.decode(publicKey.getEncoded()); // subjectPublicKeyInfo encoding
          algID = new AlgorithmID(oneAndOnlyDsaKey.getComponentAt(0));
          ASN1Object domainSpec2 = algID.getParameter();
          if (domainSpec2 != null){
            // Byte comparison of the DER encodings: equal groups encoded differently would be
            // reported as different.
            if (!CryptoUtils.equalsBlock(DerCoder.encode(domainSpec1), DerCoder
                .encode(domainSpec2))) {
              throw new InvalidParameterException(
                  "Different domain parameters for "
                      + privateKey.getAlgorithm());
            }
          }
        }
      }
      catch (Exception ex) {
        throw new InvalidParameterException(
            "Different domain parameters for " + privateKey.getAlgorithm());
      }

    }
  }

  /**
   * Create a Signature object for creating the signature of a signed
   * attribute set.<br>
   * That is, creates a Signature object using the <code>PrivateKey</code> key
   * passed as argument.<br>
   * The standards document (RFC 2630) states to use the following data to verify a signature:<br>
   * - If the signed attributes are present, a hash of the DER encoded signed
   * attributes is used.<br>
   * - If the signed attributes are missing, a hash of the data is taken and
   * used directly.
   *
   * @param sigAlgId
   *          The Algorithm identifier of the signature algorithm.
   * @param digestAlgId
   *          The corresponding digest Algorithm identifier used to calculate the hash.
   * @param privateKey
   *          The private key for signing.
   * @param encodedSignedAttributes
   *          The encoded signed attributes.
   * @return the calculated signature value.
   *
   * @exception SignatureException
   *              if this signature object is not initialized properly, the
   *              passed-in signature is improperly encoded or of the wrong
   *              type, if this signature algorithm is unable to process the
   *              input data provided, etc.
   * @exception InvalidKeyException
   *              if the specified key is not a valid private key.
   * @exception NoSuchAlgorithmException
   *              if there is no Signature implementation for the specified
   *              algorithm.
   */
  public byte[] calculateSignatureFromSignedAttributes(AlgorithmID sigAlgId, AlgorithmID digestAlgId,
      PrivateKey privateKey, byte[] encodedSignedAttributes)
      throws SignatureException,
      InvalidKeyException, NoSuchAlgorithmException {

    byte[] signature = null;
    boolean doDirectHash = false;
    // RSA identifiers are signed by hashing the attributes here and encrypting the DigestInfo,
    // matching the verify path so both sides build identical DigestInfo bytes.
    String algID = sigAlgId.getImplementationName();
    if (algID == "RSA"
        || algID.endsWith("/RSA")) {
      doDirectHash = true;
    }

    if (doDirectHash) {
      // hash the signed attributes and sign the hash
      return calculateSignatureFromHash(sigAlgId, digestAlgId, privateKey,
          getHash(digestAlgId, encodedSignedAttributes));
    }

    // Mode 1 initialises the engine for signing, so privateKey must be a PrivateKey.
    Signature sigEngine = getSignature(sigAlgId, 1, privateKey);

    AlgorithmParameterSpec aps = null;
    try {
      aps = getAlgorithmParameterSpec(sigAlgId);
      if (aps != null) {
        sigEngine.setParameter("", aps);
      }
    } catch (InvalidParameterSpecException ex) {
      throw new NoSuchAlgorithmException(
          "Error getting parameters from algorithm ID: " + ex.toString());
    }

    // If no spec was set, parameters chosen by the engine itself (such as the PSS salt length) are
    // copied into sigAlgId. The encoded identifier then tells the verifier which values were used.
    // Failures here are only printed in debug mode and do not stop signing.
    if (aps == null) {
      // if no parameters set, check, if the signature engine derives any parameters
      // (e.g. salt length and trailer field for RSASSA-PSS) that should be added to the parameters
      try {
        Object algParams = sigEngine.getParameter("");
        if (algParams != null && (algParams instanceof AlgorithmParameters)) {
          sigAlgId.setAlgorithmParameters((AlgorithmParameters)algParams);
        }
      } catch (Exception ex){
        if (debugMode){
          System.out.println("Error getting and setting signature algorithm parameters: ");
          ex.printStackTrace();
        }
      }
    }


    // The engine hashes the encoded attributes itself; signedAttributes must be the exact DER
    // bytes the verifier will re-encode.
    sigEngine.update(encodedSignedAttributes);
    signature = sigEngine.sign();

    return signature;
  }

  /**
   * Create a Signature object for creating the signature of the hash of a signed
   * attribute set.
   *
   * @param sigAlgId
   *          The  Algorithm identifier of the signature algorithm.
   * @param digestAlgId
   *          The corresponding digest Algorithm identifier used to calculate the hash.
   * @param privateKey
   *          The private key for signing.
   * @param messageDigest
   *          The hash value to be signed.
   * @return the calculated signature value.
   *
   * @exception SignatureException
   *              if this signature object is not initialized properly, the
   *              passed-in signature is improperly encoded or of the wrong
   *              type, if this signature algorithm is unable to process the
   *              input data provided, etc.
   * @exception InvalidKeyException
   *              if the specified key is not a valid private key.
   * @exception NoSuchAlgorithmException
   *              if there is no Signature implementation for the specified
   *              algorithm.
   * @see iaik.x509.X509Certificate
   */
  public byte[] calculateSignatureFromHash(AlgorithmID sigAlgId,
      AlgorithmID digestAlgId, PrivateKey privateKey, byte[] messageDigest)
      throws SignatureException, InvalidKeyException,
      NoSuchAlgorithmException {

    byte[] signature = null;
    String algID = sigAlgId.getImplementationName();
    if (algID == "RSA"
        || algID.endsWith("/RSA")) {

      // An RSA PKCS#1 v1.5 signature is the DigestInfo (digest OID and hash) encrypted with the
      // private key. The digest identifier's encoding must match what verifiers rebuild.
      byte[] encodedDigestInfo = (new DigestInfo(digestAlgId, messageDigest)).toByteArray();

      Cipher sigCipher = null;
      try {
        // The "/Sign" suffix is stripped in getCipher. Encrypt mode with the private key produces
        // the signature block.
        sigCipher = getCipher("RSA/ECB/PKCS1Padding/Sign",
            Cipher.ENCRYPT_MODE, privateKey, null);
        signature = sigCipher.doFinal(encodedDigestInfo);
      } catch (Exception ex) {
        // Any cipher failure is reported as a SignatureException, so callers see one exception
        // type for signing errors.
        throw new SignatureException("Cannot calculate RSA siganture: " + ex.toString());
      }
    }
    else if (algID.equals("RSASSA-PSS")) {

      // The raw PSS engine signs the given hash, so messageDigest must use the digest named in the
      // PSS parameters.
      Signature sigEngine = getSignature("RawRSASSA-PSS", 1, privateKey);
      Object alg = null;
      AlgorithmParameterSpec aps = null;
      try {
        aps = getAlgorithmParameterSpec(sigAlgId);
        if (aps != null) {
          sigEngine.setParameter("", aps);
        }
      } catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException("Error getting PSS parameters from algorithm ID: " + ex.toString());
      }

      // Parameters the engine chose itself are written back into sigAlgId so the verifier can
      // rebuild the same PSS settings. A failure here is only logged in debug mode.
      if (aps == null) {
        // if no parameters set, check, if the signature engine derives any parameters
        // (e.g. salt length and trailer field for RSASSA-PSS) that should be added to the parameters
        try {
          Object algParams = sigEngine.getParameter("");
          if (algParams != null && (algParams instanceof AlgorithmParameters)) {
            sigAlgId.setAlgorithmParameters((AlgorithmParameters)algParams);
          }
        } catch (Exception ex){
          if (debugMode){
            System.out.println("Error getting and setting PSS algorithm parameters: ");
            ex.printStackTrace();
          }
        }
      }

      sigEngine.update(messageDigest);
      signature = sigEngine.sign();
    } else if (algID.equals("SHA-1/DSA") || algID.equals("SHA/DSA")
        || algID.equals("DSA")) {

      // RawDSA signs the precomputed hash as given, for all three accepted DSA names.
      Signature sigEngine = getSignature("RawDSA", 1, privateKey);
      sigEngine.update(messageDigest);
      signature = sigEngine.sign();
    } else {
      // Names containing "ECDSAPlain" produce the plain (r||s) format; any other name containing
      // "ECDSA" uses the raw engine with the default encoding.
      if (algID.indexOf("ECDSA") != -1) {
        // ECDSA
        Signature sigEngine = null;
        if (algID.indexOf("ECDSAPlain") == -1) {
          sigEngine = getSignature("RawECDSA", 1, privateKey);
        } else {
          sigEngine = getSignature("RawECDSAPlain", 1, privateKey);
        }
        sigEngine.update(messageDigest);
        signature = sigEngine.sign();
      } else {
        throw new NoSuchAlgorithmException("Algorithm "
            + sigAlgId.getAlgorithm().getName() + " not supported!");
      }
    }
    return signature;
  }


  /**
   * A null name means the default JCE provider order is used for every lookup. A non-null name is
   * tried first, and each lookup falls back to the default order when the named provider fails.
   */
  public SecurityProvider(String iaikProviderName) {
    providerName_ = iaikProviderName;
  }

  public SecurityProvider() {
    this(null);
  }

}
