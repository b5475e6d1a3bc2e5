package iaik.security.cipher;

import iaik.security.random.SecRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class CCMParameterSpec implements AlgorithmParameterSpec {
  private long inputLength;
  private int macLength;
  private byte[] nonce;
  private byte[] associatedData;

  public byte[] getNonce(){
    return nonce;
  }
  public int getMacLength(){
    return macLength;
  }
  public long getInputLength(){
    return inputLength;
  }
  public byte[] getAssociatedData(){
    return associatedData;
  }
  
  public CCMParameterSpec(byte[] associatedData, byte[] nonce, int macLength) throws Exception {
	this(-1, associatedData, nonce, macLength);
  }
  
  public CCMParameterSpec(long inputLength, byte[] associatedData, byte[] nonce, int macLength) throws InvalidAlgorithmParameterException {
    this.associatedData = associatedData;
    this.nonce = nonce;
    this.macLength = macLength;
    this.inputLength = inputLength;
    
    // create default nonce if null or empty buffer
    if (this.nonce == null || this.nonce.length == 0){
      if (this.inputLength > -1){
        this.nonce = this.inputLength < Integer.MAX_VALUE ? new byte[11] : new byte[7]; 
      } else {
        this.nonce = new byte[7];
      }
      
      // create random nonce
      SecRandom.getDefault().nextBytes(this.nonce);
      
    } else if (this.nonce.length < 7 || this.nonce.length > 13){
      throw new InvalidAlgorithmParameterException("nonce length not between 7 and 13");
    }
    
    // check if given input length invalid or does not fit nonce length
    if (this.inputLength != -1){
      if (this.inputLength < -1){
        throw new InvalidAlgorithmParameterException("invalid value for inputLength");
      }
      long maxInputLength = (long) (Math.pow(2, 8*(15 - this.nonce.length)) - 1);
      if (this.inputLength - this.macLength > maxInputLength){
        throw new InvalidAlgorithmParameterException("parameter inputLength or nonce too long");
      }
    }
    
    // if no mac length set use default 16 bytes
    if (this.macLength == -1){
      this.macLength = 16;
    }
  
    // check mac length
    else if (this.macLength < 4 || this.macLength > 16){
      throw new InvalidAlgorithmParameterException("Specified mac-length not between 4 and 16!");
    } else if (this.macLength % 2 != 0){
      throw new InvalidAlgorithmParameterException("Valid values for nonce length: 4,6,8,10,12,14 and 16 bytes");
    }
     
    
  }
  
  /**
   * 
   * @param inputLength the length of message to process. Has to be known beforehand.
   * @param associatedData the associated data, may be null
   * @param nonce the nonce; if null or empty a random one is created
   * @throws Exception if the parameters are invalid
   */
  public CCMParameterSpec(long inputLength, byte[] associatedData, byte[] nonce) throws Exception {
    this(inputLength, associatedData, nonce, -1);
  }
  
  /**
   * Create parameters without knowing the input length.
   * A random nonce is created and the default mac length of 16 bytes is used.
   * @throws Exception if the parameters are invalid
   */
  public CCMParameterSpec() throws Exception{
    this(-1, null, null, -1);
  }

}
