package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.util.Vector;

/**
 * This class implements the ASN.1 structure PKIFreeText (RFC 3161, RFC 2510).
 *
 * <PRE>
 * PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String
 * </PRE>
 */
public class PKIFreeText {

  private Vector texts = new Vector();

  /**
   * Returns the number of strings.
   */
  public int getSize() {
    return texts.size();
  }

  /**
   * Returns the string at the given index.
   */
  public String getStringAt(int index) {
    return (String) texts.elementAt(index);
  }

  /**
   * Get the ASN structure as <code>ASN1Object</code>.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < texts.size(); i++) {
      seq.addComponent(new UTF8String((String) texts.elementAt(i)));
    }
    return seq;
  }

  /**
   * Returns a nice string representation of this class.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < texts.size(); i++) {
      if (i > 0) {
        buffer.append("\n");
      }
      buffer.append(texts.elementAt(i));
    }
    return buffer.toString();
  }

  /**
   * Creates a new instance from an ASN.1 SEQUENCE OF UTF8String.
   */
  public PKIFreeText(ASN1Object asn1) throws CodingException {
    if (asn1 == null || asn1.isA(ASN.SEQUENCE) == false) {
      throw new CodingException("PKIFreeText is not a SEQUENCE!");
    }
    for (int i = 0; i < asn1.countComponents(); i++) {
      Object value = asn1.getComponentAt(i).getValue();
      if (!(value instanceof String)) {
        throw new CodingException("PKIFreeText element is not a string!");
      }
      texts.addElement(value);
    }
  }
}
