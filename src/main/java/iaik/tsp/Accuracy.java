package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * This class implements the ASN.1 structure Accuracy used in the timestamping protocol defined
 * in RFC3161.
 *
 * <PRE>
 * Accuracy ::= SEQUENCE {
 *        seconds      INTEGER              OPTIONAL,
 *        millis   [0] INTEGER  (1..999)    OPTIONAL,
 *        micros   [1] INTEGER  (1..999)    OPTIONAL  }
 * </PRE>
 * Absent fields are reported as 0.
 */
public class Accuracy {

  private int seconds;
  private int millis;
  private int micros;

  static {
    Initializer.init();
  }

  /**
   * Parses the given ASN.1 object representing an Accuracy.
   */
  private void parse(ASN1Object asn1) throws CodingException {
    if (asn1 == null || asn1.isA(ASN.SEQUENCE) == false) {
      throw new CodingException("No Accuracy!");
    }
    int count = asn1.countComponents();
    if (count > 3) {
      throw new CodingException("Too many elements.");
    }
    int i = 0;
    if (i < count && asn1.getComponentAt(i).isA(ASN.INTEGER)) {
      seconds = ((BigInteger) asn1.getComponentAt(i++).getValue()).intValue();
    }
    while (i < count) {
      ASN1Object component = asn1.getComponentAt(i++);
      if (component.isA(ASN.CON_SPEC) == false) {
        throw new CodingException("Unexpected element in Accuracy: " + component);
      }
      CON_SPEC tagged = (CON_SPEC) component;
      int tag = tagged.getAsnType().getTag();
      int value = ((BigInteger) tagged.forceImplicitlyTagged(ASN.INTEGER).getValue()).intValue();
      if (value < 1 || value > 999) {
        throw new CodingException("Accuracy value out of range 1..999: " + value);
      }
      if (tag == 0) {
        millis = value;
      } else if (tag == 1) {
        micros = value;
      } else {
        throw new CodingException("Wrong Accuracy tag " + tag);
      }
    }
  }

  /**
   * Returns the seconds, 0 if absent.
   */
  public int getSeconds() {
    return seconds;
  }

  /**
   * Returns the milliseconds, 0 if absent.
   */
  public int getMillis() {
    return millis;
  }

  /**
   * Returns the microseconds, 0 if absent.
   */
  public int getMicros() {
    return micros;
  }

  /**
   * Get the ASN structure as <code>ASN1Object</code>.
   * @return the ASN1Object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (seconds > 0) {
      seq.addComponent(new INTEGER(seconds));
    }
    if (millis > 0) {
      seq.addComponent(new CON_SPEC(0, new INTEGER(millis), true));
    }
    if (micros > 0) {
      seq.addComponent(new CON_SPEC(1, new INTEGER(micros), true));
    }
    return seq;
  }

  /**
   * Returns a nice string representation of this class.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<Accuracy>\n");
    buffer.append("\t<Seconds>" + seconds + "</Seconds>\n");
    buffer.append("\t<Millis>" + millis + "</Millis>\n");
    buffer.append("\t<Micros>" + micros + "</Micros>\n");
    buffer.append("</Accuracy>");
    return buffer.toString();
  }

  /**
   * Creates a new instance from an ASN.1 structure of an Accuracy.
   * @param asn1 the ASN.1 object
   */
  public Accuracy(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }
}
