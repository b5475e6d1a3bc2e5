package iaik.security.dsa;

import iaik.security.md.SHA;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
* The "SHAwithDSA" signature scheme. The input data are hashed with SHA and the
* resulting digest is handed to the raw DSA signature algorithm for signing or
* verification.
* @see RawDSA
*/
public final class DSA extends Signature {

  /** 
  * The raw DSS which will be used as underlying signature algorithm. 
  */
  private RawDSA rawDsa;

  /** 
  * The message digest that hashes the input data; its result is the input
  * to the raw DSA.
  */
  private MessageDigest digest = new SHA();

  /** 
  * Verify the signature.
  * @param signature The signature to be verified.
  * @return true if signature is verified positively.
  * @throws SignatureException When signature object is in not correctly initialized
  *   or has not enough input data.
  */
  @Override
  protected boolean engineVerify(byte[] signature) throws SignatureException
  {
    rawDsa.update(digest.digest());
    return rawDsa.verify(signature);
  }

  /** 
  * Update the signature.
  * @param buffer The buffer the data.
  * @param offset The offset in buffer where the data start.
  * @param length The length of the data.
  * @throws SignatureException When signature object is in not correctly initialized.
  */
  @Override
  protected void engineUpdate(byte[] buffer, int offset, int length)
      throws SignatureException
  {
    digest.update(buffer, offset, length);
  }

  /** 
  * Update the signature.
  * @param b The byte of data.
  * @throws SignatureException When signature object is in not correctly initialized.
  */
  @Override
  protected void engineUpdate(byte b) throws SignatureException
  {
    digest.update(b);
  }


  /** 
  * Sign the data that has been input.
  * @return The signature.
  * @throws SignatureException If Object is in not correctly initializedSign mode or
  *   failed to create the signature.
  */
  @Override
  protected byte[] engineSign() throws SignatureException
  {
    rawDsa.update(digest.digest());
    return rawDsa.sign();
  }

  /** 
  * Set the algorithm parameters.
  * @param params The algorithm parameters.
  * @throws InvalidAlgorithmParameterException If algorithm parameters are invalid.
  */
  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException
  {
    rawDsa.engineSetParameter(params);
  }


  /**
  * Initialize this object for signature verification.
  * @param key The public key.
  * @throws InvalidKeyException If the key is invalid.
  */
  @Override
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException
  {
    rawDsa.initVerify(key);
    digest.reset();
  }

  /** 
  * Initialize this object for creating signatures.
  * @param key The private key.
  * @param random The source of randomness for signature generation.
  * @throws InvalidKeyException If the key is invalid.
  */
  @Override
  protected void engineInitSign(PrivateKey key, SecureRandom random)
      throws InvalidKeyException
  {
    rawDsa.setRandom(random);
    engineInitSign(key);
  }

  /** 
  * Initialize this object for creating signatures.
  * @param key The private key.
  * @throws InvalidKeyException If the key is invalid.
  */
  @Override
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException
  {
    rawDsa.initSign(key);
    digest.reset();
  }

  /** 
  * Return the algorithm parameters.
  * @return The algorithm parameters.
  */
  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    return rawDsa.engineGetParameters();
  }

  /** 
  * This is used for setting algorithm parameters.
  * @param param The name of the parameter.
  * @param value The value of the parameter.
  * @throws InvalidParameterException If an invalid/unsupported parameter is set.
  */
  @Override
  protected void engineSetParameter(String param, Object value)
      throws InvalidParameterException
  {
    rawDsa.setParameter(param, value);
  }

  /** 
  * This is used for getting algorithm parameters.
  * @param param The name of the parameter whose value is to be returned.
  * @return The value of the parameter.
  * @throws InvalidParameterException If an invalid/unsupported parameter is required.
  */
  @Override
  protected Object engineGetParameter(String param)
      throws InvalidParameterException
  {
    return rawDsa.getParameter(param);
  }

  /**
  * Default Constructor. 
  * We want an DSA instance with a SHA MessageDigest.
  */
  public DSA()
  {
    super("SHAwithDSA");
    rawDsa = new RawDSA();
  }

}
