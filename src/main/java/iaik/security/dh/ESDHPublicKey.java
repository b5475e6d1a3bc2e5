package iaik.security.dh;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;
import iaik.x509.PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements the DHPublicKey interface for ESDH keys,
 * encoded as X.509 SubjectPublicKeyInfo.
 */
public class ESDHPublicKey extends PublicKeyInfo
                           implements Serializable, javax.crypto.interfaces.DHPublicKey {


  transient private ESDHParameterSpec params;
  
  private BigInteger publicValue;
  
  transient private ASN1 asn1;


  /**
   * Validates the given ESDHPublicKey key.
   * The following tests are made:<br>
   *  -# If y <= 2 or y >= (p-1), the key is not valid and is rejected
   *  -# If y^q mod p == 1, then the key is valid.
   * @param key the key to validate
   * @exception InvalidKeyException if the key is not valid
   */
  public static void validatePublicKey(ESDHPublicKey key) throws InvalidKeyException {
    BigInteger y = key.getY();
    // The cast assumes params is an ESDHParameterSpec; a key decoded without parameters has null
    // params and is rejected here.
    ESDHParameterSpec dhParams = (ESDHParameterSpec) key.getParams();
    if (dhParams == null) {
      throw new InvalidKeyException("The key is not valid (no key parameters)");
    }
    BigInteger p = dhParams.getP();
    BigInteger q = dhParams.getQ();
    BigInteger onePlus = BigInteger.valueOf(1);
    BigInteger p_1 = p.subtract(onePlus);
    // Requires 2 < y < p-1, so y = 2 or y = p-1 is rejected although the message says [2,p-1].
    // With p = 23: 3..21 pass.
    if ((y.compareTo(BigInteger.valueOf(2)) != 1) || (y.compareTo(p_1) != -1)) {
      throw new InvalidKeyException("The key is not valid (y is not in the interval [2,p-1])");
    }
    // y must lie in the order-q subgroup: y^q mod p == 1. With p = 23 and q = 11, y = 4 gives 4^11
    // mod 23 = 1 and passes.
    BigInteger ymodq = y.modPow(q, p);
    if (ymodq.compareTo(onePlus) != 0) {
       // Thrown when y^q mod p is not 1; the message shows the condition that was expected.
       throw new InvalidKeyException("The key is not valid (y^q mod p == 1)");
    }
  }


  // serialization reads nothing back
  private void readObject(ObjectInputStream stream) 
    throws ClassNotFoundException, IOException 
  {
  }

   
  /**
   * Serialization hook; writes nothing.
   *
   * @param stream the output stream this object gets serialized to.
   *
   * @exception IOException declared by the serialization contract.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {
  }
  
  /**
   * Returns a string version of this object.
   * 
   * @return a string version of this object.
   */
  public String toString() {
    StringBuffer buffy = new StringBuffer();
    buffy.append("ESDH public key");
    // Prints the bit length of p; params is null when the encoding carried no parameters.
    buffy.append(((params == null) ? (":\n") : (" (" + params.getP().bitLength() + " bits):\n")));
    buffy.append("y: " + publicValue.toString(16) + "\n");

    if (params != null) {
      buffy.append("key parameters:\n" + params.toString() + "\n");
    }

    return buffy.toString();
  }
  
  
  /**
   * Returns a hash value for this public key.
   * 
   * @return a hash value for this object.
   */
  public int hashCode() {
    // params is null after decoding a key without parameters; only y is hashed then.
    return publicValue.hashCode() ^ ((params == null) ? 0 : params.hashCode());
  }
  
  
  // -------------------------- begin: DHPublicKey methods ---------------------------

  /**
   * Returns the public value y.
   * 
   * @return the public value y.
   */
  public BigInteger getY() {
    return publicValue;
  }

  
  /**
   * Returns the key parameters.
   * 
   * @return the key parameters.
   */
  public DHParameterSpec getParams() {
    return params;
  }


  /**
   * Creates a fingerprint of this public key.
   *
   * @return the fingerprint of this public key.
   */
  public byte[] getFingerprint() {
    // The fingerprint covers only the encoded INTEGER y, not the parameters.
    return asn1.fingerprint();
  }
  
  // -------------------------- end: DHPublicKey methods ---------------------------
  
  
  
  // -------------------------- begin: PublicKeyInfo methods ---------------------------
  
  /**
   * Returns the algorithm of this public key.
   * 
   * @return the algorithm of this public key
   */
  public String getAlgorithm() {
    return "ESDH";
  }

  /**
   * Encodes the public value as an ASN.1 encoded byte array.
   *
   * @return the encoded public value.
   */
  public byte[] encode() {
    return asn1.toByteArray();
  }


  /**
   * Decode a byte array into a Public Key Information Object.
   *
   * @param encoded the encoded Public Key Information object.
   */
  protected void decode (byte[] encoded)
    throws InvalidKeyException
  {
    BigInteger p = null;
    BigInteger g = null;
    BigInteger q = null;
    BigInteger j = null;
    byte[] seed = null;
    int pGenCounter = 0;
    
    try {
      asn1 = new ASN1(encoded);
      publicValue = (BigInteger) asn1.toASN1Object().getValue();

      ASN1Object parameters = public_key_algorithm.getParameter();
      // Unlike the private key, the parameters are optional here; when absent, params stays null.
      if (parameters != null) {
        p = (BigInteger) parameters.getComponentAt(0).getValue();
        g = (BigInteger) parameters.getComponentAt(1).getValue();
        q = (BigInteger) parameters.getComponentAt(2).getValue();
        for (int i=0; i<(parameters.countComponents()-3); i++) {
           if (parameters.getComponentAt(i+3) instanceof iaik.asn1.INTEGER) {
              j = (BigInteger) parameters.getComponentAt(i+3).getValue();
           }
          if (parameters.getComponentAt(i+3) instanceof iaik.asn1.SEQUENCE) {
            iaik.asn1.SEQUENCE sequence = (iaik.asn1.SEQUENCE) parameters.getComponentAt(i+3);
            seed = (byte[]) sequence.getComponentAt(0).getValue();
            // The counter is truncated to int.
            pGenCounter = ((BigInteger) sequence.getComponentAt(1).getValue()).intValue();         
          }  
        }
        params = new ESDHParameterSpec(p, g, q, j, seed, pGenCounter);
      }
    } catch (Exception ex) {
      throw new InvalidKeyException("No ESDH Public Key: " + ex.toString());
    }
  }

  // -------------------------- end: PublicKeyInfo methods ---------------------------


  /**
   * Encodes the key into ASN.1 structures.
   */
  private void encodeKey() {

    try {
      // 1. encode public value
      asn1 = new ASN1(new INTEGER(publicValue));

      // 2. encode parameters
      SEQUENCE sequence = new SEQUENCE();
      sequence.addComponent(new INTEGER(params.getP()));
      sequence.addComponent(new INTEGER(params.getG()));
      sequence.addComponent(new INTEGER(params.getQ()));
      if (params.getJ() != null) sequence.addComponent(new INTEGER(params.getJ()));
      if (params.getSeed() != null) {
         SEQUENCE sequence2 = new SEQUENCE();
         sequence2.addComponent(new BIT_STRING(params.getSeed()));
         sequence2.addComponent(new INTEGER(params.getPGenCounter()));
         sequence.addComponent(sequence2);
      }

      // Cloned so setParameter leaves the shared esdh AlgorithmID untouched.
      public_key_algorithm = (AlgorithmID)AlgorithmID.esdh.clone();
      public_key_algorithm.setParameter(sequence);
    }
    catch (CodingException ex) { throw new InternalErrorException(ex); }

    // Runs last, because createPublicKeyInfo relies on asn1 and public_key_algorithm set above.
    createPublicKeyInfo();
  }

  /**
   * Creates a new ESDHPublicKey object from its encoding.
   *
   * @param encoded the DER encoded public key.
   *
   * @exception InvalidKeyException if the passed data could not be parsed into a key.
   *
   */
  public ESDHPublicKey(byte[] encoded)
  throws InvalidKeyException
  {
    super(encoded);
  }

  /**
   * Creates a new ESDHPublicKey object with it's public value and the key parameters.
   *
   * @param params the key parameters.
   * @param y the public value to be used.
   */
  public ESDHPublicKey(BigInteger y, ESDHParameterSpec params) {
    // params is stored by reference, not copied.
    publicValue = y;
    this.params = params;
    encodeKey();
  }


  /**
   * Creates a new ESDHPublicKey object from an input stream.
   *
   * @param in the input stream, this ESDHPublicKey should be decoded from.
   *
   * @exception InvalidKeyException if the passed data could not be parsed into a key.
   *
   */
  public ESDHPublicKey(InputStream in)
  throws InvalidKeyException,
         IOException
  {
    super(in);
  }

  
  /**
   * Creates a new ESDHPublicKey object with a given ESDHPublicKeySpec.
   *
   * @param spec the given ESDHPublicKeySpec.
   */
  public ESDHPublicKey(ESDHPublicKeySpec spec) {
    publicValue = spec.getY();
    this.params = new ESDHParameterSpec(spec.getP(), spec.getG(), spec.getQ(), spec.getJ(), spec.getSeed(), spec.getPGenCounter());
    encodeKey();
  }


  /**
   * Creates a new ESDHPublicKey object from an ASN.1 object.
   *
   * @param encoded the public key as ASN1Object.
   *
   * @exception InvalidKeyException if the passed data could not be parsed into a key.
   *
   */
  public ESDHPublicKey(ASN1Object encoded)
  throws InvalidKeyException
  {
    super(encoded);
  }


}
