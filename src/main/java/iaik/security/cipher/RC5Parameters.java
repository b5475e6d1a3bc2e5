package iaik.security.cipher;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
  * The RC5 parameters class.
  * This class manages the algorithm parameter spec for the RC5 cipher.
  *
  */
public class RC5Parameters extends IvParameters {
  private int version;
  private int rounds;
  private int wordSize;

  protected String engineToString() {
    StringBuffer buf = new StringBuffer();

    buf.append(new StringBuffer("version: ").append(version).append("\n").toString());
    buf.append(new StringBuffer("rounds: ").append(rounds).append("\n").toString());
    buf.append(new StringBuffer("wordsize: ").append(wordSize).append("\n").toString());
    buf.append(new StringBuffer("iv: ").append(Util.toString(iv)).append("\n").toString());

    return buf.toString();
  }

  protected void engineInit(byte[] input, String format) throws IOException {
    engineInit(input);
  }

  protected void engineInit(byte[] input) throws IOException {

    ASN1Object obj;
    try {
      obj = DerCoder.decode(input);

      if (!obj.isA(ASN.SEQUENCE)) {
      	// sequence expected
      	throw new IOException("Cannot decode RC5 params. Invalid ASN.1 type!");
      }

      // parse parameters
      version = ((BigInteger)obj.getComponentAt(0).getValue()).intValue();
      rounds = ((BigInteger)obj.getComponentAt(1).getValue()).intValue();
      if ((rounds < 8) || (rounds > 127))
        throw new IOException(new StringBuffer("Invalid number of rounds: ").append(rounds).toString());
      wordSize = ((BigInteger)obj.getComponentAt(2).getValue()).intValue() >> 1;
      if (wordSize != 32)
        throw new IOException("Invalid word size. Only 32 supported at this time.");

      if (obj.countComponents() == 4) {
        iv = (byte[])(obj.getComponentAt(3).getValue());
        if ((iv == null) || (iv.length != 8))
          throw new IOException("Cannot init RC5 params. Invalid IV; must be 8 octets long.");
      }
    } catch(CodingException ce) {
      throw new IOException(new StringBuffer("DER decoding error. ").append(ce.toString()).toString());
    }
  }

 /** Initialise the parameter spec with an algorithm-specific instance of
  * <code>AlgorithmParameterSpec</code>.
  *
  * @param parameterSpec the AlgorithmParameterSpec for this AlgorithmParameters
  * @exception InvalidParameterSpecException if the requested parameter set is invalid,
  * inappropriate or not supported.
  */
 protected void engineInit(AlgorithmParameterSpec parameterSpec) throws InvalidParameterSpecException {
   if (parameterSpec instanceof RC5ParameterSpec) {
     RC5ParameterSpec param = (RC5ParameterSpec)parameterSpec;
     version = param.getVersion();
     rounds = param.getRounds();
     if ((rounds < 8) || (rounds > 127))
       throw new InvalidParameterSpecException(new StringBuffer("Invalid number of rounds: ").append(rounds).toString());
     wordSize = param.getWordSize();
     if (wordSize != 32)
       throw new InvalidParameterSpecException("Invalid word size. Only 32 supported at this time.");
     iv = param.getIV();
   } else if (parameterSpec instanceof IvParameterSpec) {
     IvParameterSpec param = (IvParameterSpec)parameterSpec;
     version = 16;
     rounds = 12;
     wordSize = 32;
     iv = param.getIV();
   } else {  
     throw new InvalidParameterSpecException("Parameter must be RC5ParameterSpec.");
   }
   if ((iv != null) && (iv.length != 8))
     throw new InvalidParameterSpecException("Invalid IV; must be 8 octets long.");
 }

  /** Returns a (transparent) specification of this parameters object.
     * @param algParamSpecClass <code>AlgorithmParameterSpec</code> class to return the type of the
     * parameters specification.
     * @return the parameters specification.
     * @exception InvalidParameterSpecException if the requested parameter
     * specification cannot be returned
     * */
 protected AlgorithmParameterSpec engineGetParameterSpec(Class algParamSpecClass) throws InvalidParameterSpecException {
	RC5ParameterSpec param;
   	if (iv == null) {
      param = new RC5ParameterSpec(version, rounds, wordSize);
    } else {
      	param = new RC5ParameterSpec(version, rounds, wordSize, iv);
    }
    if (!(param.getClass()).isAssignableFrom(algParamSpecClass)) {
    	return super.engineGetParameterSpec(algParamSpecClass);
    } else {
	return param;
    }
  }

  /** Return the parameters in their primary encoding format. The primary
  * encoding format for parameters is ASN.1.
  *
  * @return byte[] the ASN.1 encoding of the parameter set
  * @exception IOException if an exception occurs during encoding
  */
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  /** Return the parameters in their transfer format. The transfer encoding format for parameters is ASN.1.
  *
  * @return byte[] the ASN.1 encoding of the parameter set
  * @exception IOException if an exception occurs during encoding
  */
  protected byte[] engineGetEncoded() throws IOException {
    ASN1Object obj;
    try {
      obj = new SEQUENCE();
      obj.addComponent(new INTEGER(version));
      obj.addComponent(new INTEGER(rounds));
      obj.addComponent(new INTEGER(wordSize << 1));
      if (iv != null)
        obj.addComponent(new OCTET_STRING(iv));

      return DerCoder.encode(obj);
    } catch(CodingException ce) {
      throw new IOException(new StringBuffer("Cannot encode RC5 parameters: ").append(ce.getMessage()).toString());
    }
  }

}
