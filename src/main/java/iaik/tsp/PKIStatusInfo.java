package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * This class implements the ASN.1 structure PKIStatusInfo used in the timestamping protocol
 * defined in RFC3161.
 *
 * <PRE>
 * PKIStatusInfo ::= SEQUENCE {
 *    status        PKIStatus,
 *    statusString  PKIFreeText     OPTIONAL,
 *    failInfo      PKIFailureInfo  OPTIONAL  }
 * </PRE>
 */
public class PKIStatusInfo {

  private PKIStatus pkiStatus;
  private PKIFreeText pkiFreeText;
  private PKIFailureInfo pkiFailureInfo;

  static {
    Initializer.init();
  }

  /**
   * Parses the given ASN.1 object representing a PKIStatusInfo.
   */
  private void parse(ASN1Object asn1) throws CodingException {
    if (asn1 == null || asn1.isA(ASN.SEQUENCE) == false) {
      throw new CodingException("No PKIStatusInfo!");
    }
    int count = asn1.countComponents();
    if (count < 1) {
      throw new CodingException("Too few elements.");
    }
    if (count > 3) {
      throw new CodingException("Too many elements.");
    }
    int i = 0;
    pkiStatus = new PKIStatus(asn1.getComponentAt(i++));
    if (i < count && asn1.getComponentAt(i).isA(ASN.SEQUENCE)) {
      pkiFreeText = new PKIFreeText(asn1.getComponentAt(i++));
    }
    if (i < count && asn1.getComponentAt(i).isA(ASN.BIT_STRING)) {
      pkiFailureInfo = new PKIFailureInfo(asn1.getComponentAt(i++));
    }
    if (i != count) {
      throw new CodingException("Unexpected element in PKIStatusInfo: " + asn1.getComponentAt(i));
    }
  }

  /**
   * Returns the status.
   */
  public PKIStatus getPKIStatus() {
    return pkiStatus;
  }

  /**
   * Returns the status string, or null if absent.
   */
  public PKIFreeText getPKIFreeText() {
    return pkiFreeText;
  }

  /**
   * Returns the failure info, or null if absent.
   */
  public PKIFailureInfo getPKIFailureInfo() {
    return pkiFailureInfo;
  }

  /**
   * Get the ASN structure as <code>ASN1Object</code>.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(pkiStatus.toASN1Object());
    if (pkiFreeText != null) {
      seq.addComponent(pkiFreeText.toASN1Object());
    }
    if (pkiFailureInfo != null) {
      seq.addComponent(pkiFailureInfo.toASN1Object());
    }
    return seq;
  }

  /**
   * Returns a nice string representation of this class.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<PKIStatusInfo>\n");
    buffer.append("<Status>\n");
    buffer.append("\t" + pkiStatus + "\n");
    buffer.append("</Status>\n");
    if (pkiFreeText != null) {
      buffer.append("<StatusString>\n");
      buffer.append("\t" + pkiFreeText + "\n");
      buffer.append("</StatusString>\n");
    }
    if (pkiFailureInfo != null) {
      buffer.append("<FailInfo>\n");
      buffer.append("\t" + pkiFailureInfo + "\n");
      buffer.append("</FailInfo>\n");
    }
    buffer.append("</PKIStatusInfo>");
    return buffer.toString();
  }

  /**
   * Creates a new instance from an ASN.1 structure of a PKIStatusInfo.
   * @param asn1 the ASN.1 object
   */
  public PKIStatusInfo(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }
}
