package iaik.security.cipher;

import iaik.utils.Util;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * CCMParameters stores the parameters used in the "Counter with CBC-MAC" cipher mode
 * for block ciphers. <br> 
 * The parameters are:
 * <ol>
 * <li>The nonce.</li>
 * <li>The associated data.</li>
 * <li>The number of octets in the authentication field (MAC length).</li>
 *</ol>
 *
 */
public class CCMParameters extends AlgorithmParametersSpi {

  /**
   * The associated data.
   */
  private byte[] associatedData;
  
  /**
   * The length of the authentication field.
   */
  private int macLength;

  /**
   * The nonce parameter.
   */
  private byte[] nonce;
  
  /**
   * By default the macLength is set to -1 indicating that no macLength has been
   * specified yet.
   */
  public CCMParameters() {
    super();
    macLength = -1;
  }
  
  /**
   * Constructor.
   * 
   * @param associatedData the associated data
   * @param nonce the nonce
   * @param macLength the MAC length
   */
  public CCMParameters(byte[] associatedData, byte[] nonce, int macLength) {
    super();
    this.nonce = nonce;
    this.macLength = macLength;
    this.associatedData = associatedData;
  }

  /**
   * Initialize this parameter object.
   * 
   * @param params the encoded parameters
   * @param format the name of the encoding format
   * @exception IOException always, since decoding is not implemented
   */
  protected void engineInit(byte[] params, String format)
      throws IOException {
    throw new IOException("Method init(byte[] params, String format) not yet implemented.");
  }

  /**
   * Initialize this parameter object.
   * 
   * @param params the encoded parameters
   * @exception IOException always, since decoding is not implemented
   */
  protected void engineInit(byte[] params)
      throws IOException {
    throw new IOException("Method init(byte[] params) not yet implemented.");
  }

  /**
   * Initialize this parameter object.
   * 
   * @param paramSpec the parameter specification
   * @exception InvalidParameterSpecException if paramSpec is not an instance of
   * CCMParameterSpec.
   */
  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    if (!(paramSpec instanceof CCMParameterSpec)) {
      throw new InvalidParameterSpecException("Can not initialize from class"
          + paramSpec.getClass().getName());
    }
    CCMParameterSpec ccmSpec = (CCMParameterSpec) paramSpec;
    this.nonce = ccmSpec.getNonce();
    this.macLength = ccmSpec.getMacLength();
    this.associatedData = ccmSpec.getAssociatedData();
  }

  /**
   * Returns a (transparent) specification for the parameters in this
   * CCMParameters object.
   * 
   * @param paramSpec the specification class; CCMParameterSpec.class 
   * must be specified for this CCM parameter implementation
   * @return the specification for these parameters.
   * @exception InvalidParameterSpecException if paramSpec is not CCMParameterSpec.class.
   */
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
      throws InvalidParameterSpecException {
    CCMParameterSpec result = null;
    try {
      result = new CCMParameterSpec(-1L, this.associatedData, this.nonce,
          this.macLength);
    } catch (Exception e) {
      throw new InvalidParameterSpecException(e.toString());
    }

    if (!result.getClass().isAssignableFrom(paramSpec)) {
      throw new InvalidParameterSpecException("Can not convert to class "
          + paramSpec.getName());
    } else {
      return result;
    }
  }

  /**
   * Encoding is not supported.
   * @param format the used encoding.
   * @return always null.
   * @exception IOException if an encoding error occurs.
   */
  protected byte[] engineGetEncoded(String format)
      throws IOException {
	  return null;
  }

  /**
   * Encoding is not supported.
   * @return always null.
   * @exception IOException if an encoding error occurs.
   */
  protected byte[] engineGetEncoded()
      throws IOException {
    return null;
  }

  /**
   * Returns a formatted string describing the parameters.
   * 
   * @return a formatted string describing the parameters.
   */
  protected String engineToString() {
    return "associatedData: "+ (this.associatedData == null 
        ? "null" : Util.toString(associatedData)) 
        + ", nonce: "
        + ((this.nonce == null) ? "null" : Util.toString(this.nonce))
        + ", macLength: " + this.macLength;
  }
  
}
