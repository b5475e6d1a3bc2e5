package iaik.security.dh;

import iaik.asn1.ObjectID;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class holds the parameters needed to derive a key encryption key from a Diffie-Hellman
 * shared secret: the CEK wrap algorithm, the counter, the optional PartyAInfo and the SuppPubInfo.
 */
public class ESDHKEKParameterSpec implements Cloneable,
    AlgorithmParameterSpec {

  private ObjectID cekWrapAlgorithm;

  private byte[] counter;

  private byte[] partyAInfo;

  private byte[] suppPubInfo;

  /**
   * @return Returns string description
   */
  public String toString() {
    StringBuffer retBuffer = new StringBuffer();
    retBuffer.append("CEK wrap algorithm: ").append(cekWrapAlgorithm.toString()).append("\n");
    retBuffer.append("counter: ").append(Util.toString(counter)).append("\n");
    if (partyAInfo != null) {
      retBuffer.append("partyAInfo: ").append(Util.toString(partyAInfo, 0, 10)).append("...\n");
    }
    retBuffer.append("suppPubInfo: ").append(Util.toString(suppPubInfo)).append("\n");

    return retBuffer.toString();

  }

  /**
   * Set the SuppPubInfo as 4-byte octet string.
   * 
   * @param suppPubInfo supplemental public info.
   */
  private void setSuppPubInfo(byte[] suppPubInfo) {
    if (suppPubInfo == null) {
      throw new IllegalArgumentException("Cannot create ESDHKEKParameterSpec. Missing SuppPubInfo!");
    }
    if (suppPubInfo.length != 4) {
      throw new IllegalArgumentException("SuppPubInfo must be 4 bytes long!");
    }
    this.suppPubInfo = suppPubInfo;
  }

  /**
   * Set the SuppPubInfo as key size in bits (integer).
   * 
   * @param suppPubInfo supplemental public info.
   */
  private void setSuppPubInfo(int suppPubInfo) {
    byte[] suppPubInfoB = new byte[4];
    CryptoUtils.spreadIntsToBytes(new int[] { suppPubInfo }, 0, suppPubInfoB, 0, 1);
    setSuppPubInfo(suppPubInfoB);
  }

  /**
   * Set the PartyAInfo attribute
   * 
   * @param partyAInfo Set "Party A's" (the KDF sender e.g. the sender of the EnvelopedData message)
   *          partyAInfo. Can be null. if available this must be 512 bits long
   */
  public void setPartyAInfo(byte[] partyAInfo) {
    if (partyAInfo != null && partyAInfo.length != 64) {
      throw new IllegalArgumentException("PartyAInfo must be 512 bits long!");
    }
    this.partyAInfo = partyAInfo;
  }

  /**
   * Set the counter attribute
   * 
   * @param counter the counter. Can be null. if available this must be 32 bits long.
   */
  public void setCounter(byte[] counter) {
    if (counter != null && counter.length != 4) {
      throw new IllegalArgumentException("Counter must be 4 bytes long!");
    }

    this.counter = counter;
  }

  /**
   * Set the counter with an integer value.
   * 
   * @param counter the counter value
   */
  public void setCounter(int counter) {
    this.counter = new byte[4];
    CryptoUtils.spreadIntsToBytes(new int[] { counter }, 0, this.counter, 0, 1);
  }

  /**
   * Sets the CEK wrap algorithm
   * @param algoOID algorithm object identifier
   */
  void setCekWrapAlgorithm(ObjectID algoOID) {
    if (algoOID == null) {
      throw new IllegalArgumentException("Cannot create ESDHKEKParameterSpec. Missing Cek wrap algorithm!");
    }
    this.cekWrapAlgorithm = algoOID;
  }

  /**
   * Resets the counter to 0000 0001
   */
  public void resetCounter() {
    if (counter == null) {
      counter = new byte[4];
    }
    counter[0] = 0;
    counter[1] = 0;
    counter[2] = 0;
    counter[3] = 1;
  }

  /**
   * Increments the counter.
   */
  public void incrementCounter() {

    int i = counter.length;
    for (; i > 0;) {
      counter[--i]++;
      if (counter[i] != 0) {
        return;
      }
    }
  }

  /**
   * @return the SuppPubInfo as integer
   */
  public int getSuppPubInfoAsInt() {
    int[] a = new int[1];
    CryptoUtils.squashBytesToInts(suppPubInfo, 0, a, 0, 1);
    return a[0];
  }

  /**
   * @return the SuppPubInfo as bytes
   */
  public byte[] getSuppPubInfo() {
    if (suppPubInfo == null) {
      return null;
    }
    return suppPubInfo.clone();
  }

  /**
   * @return the PartyAInfo attribute
   */
  public byte[] getPartyAInfo() {
    if (partyAInfo == null) {
      return null;
    }
    return partyAInfo.clone();
  }

  /**
   * @return the counter attribute as integer
   */
  public int getCounterAsInt() {
    int[] len = new int[1];
    CryptoUtils.squashBytesToInts(counter, 0, len, 0, 1);
    return len[0];
  }

  /**
   * @return the counter attribute
   */
  public byte[] getCounter() {
    if (counter == null) {
      return null;
    }
    return counter.clone();
  }

  /**
   * @return the CEK wrap algorithm
   */
  public ObjectID getCekWrapAlgorithm() {
    return cekWrapAlgorithm;
  }

  /**
   * Clone this parameter spec
   */
  public Object clone() {
    ESDHKEKParameterSpec result = null;
    try {
      result = (ESDHKEKParameterSpec) super.clone();
      if (cekWrapAlgorithm != null) {
        result.cekWrapAlgorithm = (ObjectID) cekWrapAlgorithm.clone();
      }
      if (counter != null) {
        result.counter = counter.clone();
      }
      if (partyAInfo != null) {
        result.partyAInfo = partyAInfo.clone();
      }
      if (suppPubInfo != null) {
        result.suppPubInfo = suppPubInfo.clone();
      }
    } catch (java.lang.CloneNotSupportedException ex) {
      // never occurs
    }
    return result;
  }

  /** Create a new instance of ESDHKEKParameterSpec
   * @param cekWrapAlgorithm The encryption algorithm, for which this key shall be generated.
   * @param suppPubInfo The length of the key to be generated, in bits, as bytes of an octet string.
   */
  public ESDHKEKParameterSpec(ObjectID cekWrapAlgorithm, byte[] suppPubInfo) {
    setCekWrapAlgorithm(cekWrapAlgorithm);
    setSuppPubInfo(suppPubInfo);
    resetCounter();
  }

  /** Create a new instance of ESDHKEKParameterSpec
   * @param cekWrapAlgorithm The encryption algorithm, for which this key shall be generated.
   * @param keySize the key size in bits.
   */
  public ESDHKEKParameterSpec(ObjectID cekWrapAlgorithm, int keySize) {
    setCekWrapAlgorithm(cekWrapAlgorithm);
    setSuppPubInfo(keySize);
    resetCounter();
  }

  ESDHKEKParameterSpec() {

  }

}
