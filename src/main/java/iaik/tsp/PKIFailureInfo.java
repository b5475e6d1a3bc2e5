package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;

/**
 * This class implements the ASN.1 structure PKIFailureInfo (RFC 3161).
 *
 * <PRE>
 * PKIFailureInfo ::= BIT STRING {
 *    badAlg               (0),
 *    badRequest           (2),
 *    badDataFormat        (5),
 *    timeNotAvailable    (14),
 *    unacceptedPolicy    (15),
 *    unacceptedExtension (16),
 *    addInfoNotAvailable (17),
 *    systemFailure       (25)  }
 * </PRE>
 * The failure info is given as string of '0' and '1' characters, bit 0 first, up to the last
 * bit set; e.g. "001" for badRequest.
 */
public class PKIFailureInfo {

  private String failureInfo;

  /**
   * Returns the failure bits as string of '0' and '1', bit 0 first.
   */
  public String getFailureInfo() {
    return failureInfo;
  }

  /**
   * Get the ASN structure as <code>ASN1Object</code>.
   */
  public ASN1Object toASN1Object() {
    int bits = failureInfo.length();
    byte[] value = new byte[(bits + 7) / 8];
    for (int i = 0; i < bits; i++) {
      if (failureInfo.charAt(i) == '1') {
        value[i / 8] |= (byte) (0x80 >> (i % 8));
      }
    }
    int unused = (value.length * 8) - bits;
    return new BIT_STRING(value, unused);
  }

  /**
   * Returns a nice string representation of this class.
   */
  public String toString() {
    return failureInfo;
  }

  /**
   * Creates a new instance from an ASN.1 BIT STRING.
   */
  public PKIFailureInfo(ASN1Object asn1) throws CodingException {
    if (asn1 == null || asn1.isA(ASN.BIT_STRING) == false) {
      throw new CodingException("PKIFailureInfo is not a BIT STRING!");
    }
    BIT_STRING bitString = (BIT_STRING) asn1;
    byte[] value = (byte[]) bitString.getValue();
    int bits = value.length * 8 - bitString.getUnusedBits();
    StringBuffer buffer = new StringBuffer();
    int last = -1;
    for (int i = 0; i < bits; i++) {
      boolean set = (value[i / 8] & (0x80 >> (i % 8))) != 0;
      buffer.append(set ? '1' : '0');
      if (set) {
        last = i;
      }
    }
    // named bit lists carry no trailing zero bits in DER; drop any a sender included
    buffer.setLength(last + 1);
    failureInfo = buffer.toString();
  }
}
