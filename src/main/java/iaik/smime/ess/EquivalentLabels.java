/*
 * Keeps the ESS equivalent labels attribute as an array of ESSSecurityLabel objects, read from and
 * written to an ASN.1 SEQUENCE. The static initializer passes oid and this class to
 * Attribute.register when the class loads. decode builds each label from its SEQUENCE element, and
 * equals compares the labels pairwise.
 */
package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

import java.util.Arrays;

/**
 * This class implements the ESS equivalent labels attribute (RFC 2634, section 3.4).
 *
 * <pre>
 * EquivalentLabels ::= SEQUENCE OF ESSSecurityLabel
 * </pre>
 */
public class EquivalentLabels extends ESSAttributeValue {

  static Class selfClass;

  /**
   * The ObjectID of this attribute: id-aa-equivalentLabels.
   */
  public static final ObjectID oid =
      new ObjectID("1.2.840.113549.1.9.16.2.9", "equivalentLabels");

  static {
    Attribute.register(oid, selfClass != null ? selfClass
                                             : (selfClass = classForName("iaik.smime.ess.EquivalentLabels")));
  }

  /**
   * Turns ClassNotFoundException into an error, since the static initializer cannot throw a
   * checked exception.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Starts as an empty array, not null, so toASN1Object gives an empty SEQUENCE and equals and
   * toString work before decode.
   */
  private ESSSecurityLabel[] labels = new ESSSecurityLabel[0];

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns the equivalent labels.
   */
  public ESSSecurityLabel[] getESSSecurityLabels() {
    return labels;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("EquivalentLabels is no SEQUENCE!");
    }
    // If any element fails to decode, ESSSecurityLabel throws before labels is assigned, so the
    // earlier labels are kept.
    ESSSecurityLabel[] decoded = new ESSSecurityLabel[obj.countComponents()];
    for (int i = 0; i < decoded.length; i++) {
      decoded[i] = new ESSSecurityLabel(obj.getComponentAt(i));
    }
    labels = decoded;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < labels.length; i++) {
      seq.addComponent(labels[i].toASN1Object());
    }
    return seq;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof EquivalentLabels)) {
      return false;
    }
    // Compares in order with ESSSecurityLabel.equals, that is by DER encoding, so the same labels
    // in a different order are unequal.
    return Arrays.equals(labels, ((EquivalentLabels) obj).labels);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < labels.length; i++) {
      sb.append("Label ").append(i + 1).append(":\n").append(labels[i]).append("\n");
    }
    return sb.toString();
  }

  /**
   * Creates an empty EquivalentLabels, to be filled by decode.
   */
  public EquivalentLabels() {
  }
}
