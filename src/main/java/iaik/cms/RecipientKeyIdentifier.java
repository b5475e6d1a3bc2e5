package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * Identifies a recipient certificate (of a key agreement) by its subject key identifier,
 * optionally qualified by a date and other key attribute.
 * <pre>
 * RecipientKeyIdentifier ::= SEQUENCE {
 *   subjectKeyIdentifier SubjectKeyIdentifier,
 *   date GeneralizedTime OPTIONAL,
 *   other OtherKeyAttribute OPTIONAL }
 * </pre>
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {

  /** key id type of RecipientKeyIdentifier */
  private static final int KEY_ID_TYPE = 2;

  private SubjectKeyID subjectKeyID_;

  private Date date_;

  private OtherKeyAttribute other_;

  /**
   * Creates a RecipientKeyIdentifier for the given subject key identifier.
   *
   * @param subjectKeyID the subject key identifier
   */
  public RecipientKeyIdentifier(SubjectKeyID subjectKeyID) {
    if (subjectKeyID == null) {
      throw new NullPointerException("subjectKeyID must not be null!");
    }
    subjectKeyID_ = subjectKeyID;
  }

  /**
   * Creates a RecipientKeyIdentifier for the given subject key identifier, date and other key
   * attribute.
   *
   * @param subjectKeyID the subject key identifier
   * @param date the date, or null
   * @param other the other key attribute, or null
   */
  public RecipientKeyIdentifier(SubjectKeyID subjectKeyID, Date date, OtherKeyAttribute other) {
    this(subjectKeyID);
    date_ = date;
    other_ = other;
  }

  /**
   * Decodes a RecipientKeyIdentifier.
   *
   * @param obj the RecipientKeyIdentifier as ASN.1 SEQUENCE
   * @exception CodingException if the structure is invalid
   */
  public RecipientKeyIdentifier(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || obj.countComponents() > 3) {
      throw new CodingException("Invalid RecipientKeyIdentifier!");
    }
    subjectKeyID_ = new SubjectKeyID(obj.getComponentAt(0));
    date_ = null;
    other_ = null;
    for (int i = 1; i < obj.countComponents(); i++) {
      ASN1Object comp = obj.getComponentAt(i);
      if (comp instanceof GeneralizedTime) {
        date_ = ((GeneralizedTime) comp).getDate();
      } else if (comp.isA(ASN.SEQUENCE)) {
        other_ = new OtherKeyAttribute(comp);
      } else {
        throw new CodingException("Invalid component of RecipientKeyIdentifier: " + comp.getAsnType());
      }
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(subjectKeyID_.toASN1Object());
    if (date_ != null) {
      seq.addComponent(new GeneralizedTime(date_));
    }
    if (other_ != null) {
      seq.addComponent(other_.toASN1Object());
    }
    return seq;
  }

  public SubjectKeyID getSubjectKeyID() {
    return subjectKeyID_;
  }

  public Date getDate() {
    return date_;
  }

  public OtherKeyAttribute getOtherKeyAttribute() {
    return other_;
  }

  public int getKeyIdType() {
    return KEY_ID_TYPE;
  }

  public String getKeyIdTypeName() {
    return "RecipientKeyIdentifier";
  }

  public boolean identifiesCert(X509Certificate cert) {
    return subjectKeyID_.identifiesCert(cert);
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RecipientKeyIdentifier)) {
      return false;
    }
    RecipientKeyIdentifier other = (RecipientKeyIdentifier) o;
    if (!subjectKeyID_.equals(other.subjectKeyID_)) {
      return false;
    }
    if ((date_ == null) ? (other.date_ != null) : !date_.equals(other.date_)) {
      return false;
    }
    return (other_ == null) ? (other.other_ == null) : other_.equals(other.other_);
  }

  public int hashCode() {
    return subjectKeyID_.hashCode();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("subjectKeyIdentifier: ").append(subjectKeyID_);
    if (date_ != null) {
      sb.append("\ndate: ").append(date_);
    }
    if (other_ != null) {
      sb.append("\nother: ").append(other_);
    }
    return sb.toString();
  }
}
