package iaik.security.rsa;

import iaik.iso.iso9796.ISO9796P2Signature;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * This class implements the RSAISO9796.2 signature scheme.
 */
public class RSAISO9796P2Signature extends ISO9796P2Signature 
{
  
  // ---------------------FIELDS--------------------------------------------
  
  /**
   * The Rsa cipher to be used for encrypted/open sign mechanism.
   */
  private RSA rsaCipher;

  /**
   * Contains the bitsize of the modulus.
   */
  private int modulusBits;
  
  /**
   * Padding name for the RSA cipher; the signature scheme does its own padding.
   */
  private static final String NO_PADDING = "NoPadding";
  
  /**
   * Constant for ECB cipher mode.
   */
  private static final String MODE_ECB = "ECB";
  
  /**
   * Produces a signature for the verification of the given data.
   * This encrypts the hash value.
   *
   * @param hashValue The produced and padded hash value of the data to be signed.
   * @return The signature.
   * @exception SignatureException If the RSA operation fails.
   */
  protected byte[] produceSignature (byte[] hashValue) throws SignatureException {

    if (rsaCipher == null)
      throw new NullPointerException("RSA Cipher must not be null!");

    rsaCipher.setSecureRandom(getSecureRandom());

    try {
      return rsaCipher.doFinal(hashValue, 0, hashValue.length);
    } catch (Exception ex) {
      throw new SignatureException(ex.toString());
    }

  }

  /**
   * Open the supplied signature. Is used to reobtain the originally supplied to the
   * produceSignature message.
   * <B>Note:</B> The signature must have the bytesize of the modulus, otherwise
   * a SignatureException is thrown.
   *
   * @param signature The signature of the mechanism.
   * @return The message used to produce that signature.
   */
  protected byte[] openSignature (byte[] signature) throws SignatureException {

    if (rsaCipher == null)
      throw new NullPointerException("RSA Cipher must not be null!");

    if (((modulusBits + 7)/8) != signature.length)
      throw new SignatureException("Signature value must be k bits long.");


    try {
      return rsaCipher.doFinal(signature, 0, signature.length);
    } catch (Exception ex) {
      throw new SignatureException(ex.toString());
    }

  }

  /**
   * Init this engine for verification.
   *
   * @param publickey This is the public key which shall be used as verification key.
   * @exception InvalidKeyException If the supplied key is invalid or cannot be used with this algorithm.
   */
  protected void engineInitVerify(PublicKey publickey) throws InvalidKeyException {

    try {

      rsaCipher = RSA.createCipher();
     
      rsaCipher.setMode(MODE_ECB);
      rsaCipher.setPadding (NO_PADDING);

      rsaCipher.init(RSA.DECRYPT_MODE, publickey, null);

      BigInteger modulus = ((java.security.interfaces.RSAPublicKey)publickey).getModulus();
        modulusBits = modulus.bitLength();

        reset (modulus);
    } catch (InvalidKeyException iKE) {
      throw iKE;
    } catch (Exception e) {
      throw new InvalidKeyException("InitVerify error: " + e.toString());
    }

  }

  /**
   * Inits this engine and the RSA cipher.
   *
   * @param privatekey the key
   * @param random the random to be used while signing.
   * @exception InvalidKeyException if problems occur.
   */
  protected void engineInitSign (PrivateKey privatekey, SecureRandom random) throws InvalidKeyException {

    engineInitSign (privatekey);
    setSecureRandom (random);

  }


  /**
   * Init this engine for signing.
   *
   * @param privatekey This is the private key which shall be used as signing key.
   * @exception InvalidKeyException If the supplied key is invalid or cannot be used with this algorithm.
   */
  protected void engineInitSign (PrivateKey privatekey) throws InvalidKeyException {

    try {

      rsaCipher = RSA.createCipher();
      
      rsaCipher.setMode(MODE_ECB);
      rsaCipher.setPadding (NO_PADDING);

      rsaCipher.init (RSA.ENCRYPT_MODE, privatekey, null);

      BigInteger modulus = ((java.security.interfaces.RSAPrivateKey)privatekey).getModulus();
        modulusBits = modulus.bitLength();

        reset (modulus);
    } catch (InvalidKeyException iKE) {
      throw iKE;
    } catch (Exception e) {
      throw new InvalidKeyException("InitSign error: " + e.toString());
    }

  }

  /**
  * Protected constructor for implementation of other RSA ISO9796 hash mechanisms.
  */
  protected RSAISO9796P2Signature(String name, int hLen, byte hID) { super(name, hLen, hID); }


  /**
  * Public constructor for this algorithm.
  */
  public RSAISO9796P2Signature() {
    super ("RSA-ISO9796-2");
  }

}
