package iaik.security.dh;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements the DHPrivateKey interface for ESDH keys,
 * encoded as PKCS#8 PrivateKeyInfo.
 */
public class ESDHPrivateKey extends PrivateKeyInfo
                            implements Serializable, javax.crypto.interfaces.DHPrivateKey {


  transient private ESDHParameterSpec params;
  
  private BigInteger privateValue;
  
  transient private ASN1 asn1;  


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
   * Returns a formatted string describing this Private Key.
   * 
   * @return a formatted string describing this Private Key.
   */
  public String toString() {
    StringBuffer buffy = new StringBuffer();
    buffy.append("ESDH private key");
    // params is null only if decoding never ran; the bit length reported is that of p.
    buffy.append(((params == null) ? (":\n") : (" (" + params.getP().bitLength() + " bits):\n")));
    // Prints the private value x in hex.
    buffy.append("x: " + privateValue.toString(16) + "\n");

    if (params != null) {
      buffy.append("key parameters:\n" + params.toString() + "\n");
    }

    return buffy.toString();
  }

  
  /**
   * Returns a hash code value for this object.
   * 
   * @return a hash code value for this object.
   */
  public int hashCode() {
    // Throws NullPointerException if params is null.
    return privateValue.hashCode() ^ params.hashCode();
  }
  

  /**
   * Returns the private value x.
   * 
   * @return the private value x.
   */
  public BigInteger getX() {
    return privateValue;
  }

  
  /**
   * Returns the key parameters.
   * 
   * @return the key parameters.
   */
  public DHParameterSpec getParams() {
    return params;
  }


  
  // -------------------------- begin: PrivateKeyInfo methods ---------------------------
  
  /**
   * Returns the algorithm of this private key.
   * 
   * @return the algorithm of this private key
   */
  public String getAlgorithm() {
    return "ESDH";
  }

  /**
   * Encodes the private value as an ASN.1 encoded byte array.
   *
   * @return the encoded private value.
   */
  public byte[] encode() {
    // asn1 holds only the INTEGER for x; the parameters travel in the algorithm identifier.
    return asn1.toByteArray();
  }


  /**
   * Decode a byte array into a Private Key Information Object.
   *
   * @param encoded The encoded Private Key Information Object.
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
      // The private key field is a single INTEGER; the parameters come from the algorithm ID that
      // the superclass has already parsed.
      privateValue = (BigInteger) asn1.toASN1Object().getValue();

      ASN1Object parameters = private_key_algorithm.getParameter();
      p = (BigInteger) parameters.getComponentAt(0).getValue();
      g = (BigInteger) parameters.getComponentAt(1).getValue();
      q = (BigInteger) parameters.getComponentAt(2).getValue();
      // Parsed like ESDHParameters.engineInit: optional fields are recognized by ASN.1 type, not
      // position.
      for (int i=0; i<(parameters.countComponents()-3); i++) {
         if (parameters.getComponentAt(i+3) instanceof iaik.asn1.INTEGER) {
            j = (BigInteger) parameters.getComponentAt(i+3).getValue();
         }
         if (parameters.getComponentAt(i+3) instanceof iaik.asn1.SEQUENCE) {
            iaik.asn1.SEQUENCE sequence = (iaik.asn1.SEQUENCE) parameters.getComponentAt(i+3);
            seed = (byte[]) sequence.getComponentAt(0).getValue();
            // Truncated to int, as in ESDHParameters.
            pGenCounter = ((BigInteger) sequence.getComponentAt(1).getValue()).intValue();         
         }  
      }
    params = new ESDHParameterSpec(p, g, q, j, seed, pGenCounter);
    } catch (Exception ex) {
      throw new InvalidKeyException("No ESDH Public Key: " + ex.toString());
    }
  }

  // -------------------------- end: PrivateKeyInfo methods ---------------------------


  /**
   * Encodes the key into ASN.1 structures.
   */
  private void encodeKey() {

    // asn1 must be built before createPrivateKeyInfo, which encodes through encode().
    try {
      // 1. encode private value
      asn1 = new ASN1(new INTEGER(privateValue));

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

      // Cloned so setting the parameter does not change the shared esdh AlgorithmID constant.
      private_key_algorithm = (AlgorithmID)AlgorithmID.esdh.clone();
      private_key_algorithm.setParameter(sequence);
    }
    catch (CodingException ex) { throw new InternalErrorException(ex); }

    createPrivateKeyInfo();
  }

  /**
   * Creates a new ESDHPrivateKey object from its encoding.
   *
   * @param encoded the DER encoded private key.
   *
   * @exception InvalidKeyException if the passed data could not be parsed into a key.
   *
   */
  public ESDHPrivateKey(byte[] encoded)
  throws InvalidKeyException
  {
    super(encoded);
  }

  /**
   * Creates a new ESDHPrivateKey object with it's private value and the key parameters.
   *
   * @param params the key parameters.
   * @param x the private value to be used.
   */
  public ESDHPrivateKey(BigInteger x, ESDHParameterSpec params) {
    // params is kept by reference rather than copied.
    privateValue = x;
    this.params = params;
    encodeKey();
  }


  /**
   * Creates a new ESDHPrivateKey object from an input stream.
   *
   * @param in the input stream, this ESDHPrivateKey should be decoded from.
   *
   * @exception InvalidKeyException if the passed data could not be parsed into a key.
   *
   */
  public ESDHPrivateKey(InputStream in)
  throws InvalidKeyException,
         IOException
  {
    super(in);
  }

  
  /**
   * Creates a new ESDHPrivateKey object with a given ESDHPrivateKeySpec.
   *
   * @param spec the given ESDHPrivateKeySpec.
   */
  public ESDHPrivateKey(ESDHPrivateKeySpec spec) {
    privateValue = spec.getX();
    this.params = new ESDHParameterSpec(spec.getP(), spec.getG(), spec.getQ(), spec.getJ(), spec.getSeed(), spec.getPGenCounter());
    encodeKey();
  }


  /**
   * Creates a new ESDHPrivateKey object from an ASN.1 object.
   *
   * @param encoded the private key as ASN1Object.
   *
   * @exception InvalidKeyException if the passed data could not be parsed into a key.
   *
   */
  public ESDHPrivateKey(ASN1Object encoded)
  throws InvalidKeyException
  {
    super(encoded);
  }


}
