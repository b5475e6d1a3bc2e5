package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.Utils;

import java.util.Date;

/**
 * This class implements the ASN.1 type MLData.
 *
 *
 * <pre>
 * MLData ::= SEQUENCE {
 *   mailListIdentifier    EntityIdentifier,
 *   expansionTime         GeneralizedTime,
 *   mlReceiptPolicy       MLReceiptPolicy OPTIONAL
 * }
 * </pre>
 *
 * @see MLExpansionHistory
 */
public class MLData implements ASN1Type {

  /**
   * the mlReceiptPolicy
   */
  private MLReceiptPolicy mlReceiptPolicy_;

  /**
   * the time the mail list was expanded for this receipt
   */
  private ChoiceOfTime expansionTime_;

  /**
   * the identifier of the mail list
   */
  private EntityIdentifier mailListIdentifier_;

  /**
   * Assumes mailListIdentifier_ is set; on an instance made by the no-argument constructor and
   * never decoded this throws NullPointerException.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("mailListIdentifier:\n");
    Utils.printIndented(mailListIdentifier_.toString(), true, "  ", sb);
    sb.append("\nexpansionTime: " + expansionTime_);
    if(mlReceiptPolicy_ != null) {
      sb.append("\nmlReceiptPolicy: " + mlReceiptPolicy_);  
    }
    return sb.toString();
  }

  /**
   * Returns the ASN.1 encoding of this MLData.
   *
   * @return the ASN.1 encoding of this MLData
   * @exception CodingException if some required attribute is missing
   * @see MLData
   */
  public ASN1Object toASN1Object() throws CodingException {
    // Both required fields are checked before any component is added, so no partial SEQUENCE is
    // ever returned.
    if(mailListIdentifier_ == null) {
      throw new CodingException("Invalid MLData. Missing mailListIdentifier!");
    }
    if(expansionTime_ == null) {
      throw new CodingException("Invalid MLData. Missing expansionTime!");
    }
    // Component order follows the ASN.1 definition: identifier, time, then the optional policy
    // last.
    ConstructedType data = new SEQUENCE();
    data.addComponent(mailListIdentifier_.toASN1Object());
    data.addComponent(expansionTime_.toASN1Object());
    // The optional policy is omitted entirely rather than encoded as an empty value.
    if(mlReceiptPolicy_ != null) {
      data.addComponent(mlReceiptPolicy_.toASN1Object());  
    }
    return data;
  }

  /**
   * Sets the MLReceiptPolicy to the specified value.
   *
   * @param mlReceiptPolicy the new MLReceiptPolicy value
   */
  public void setMLReceiptPolicy(MLReceiptPolicy mlReceiptPolicy) {
    mlReceiptPolicy_ = mlReceiptPolicy;
  }

  /**
   * Returns a hashcode for this MLData.
   *
   * @return a hashcode for this MLData
   */
  public int hashCode() {
    // Hashes only the identifier, which equals also compares, so equal objects keep equal hash
    // codes.
    return mailListIdentifier_.hashCode();
  }

  /**
   * Returns the mailListIdentifier.
   *
   * @return the mailListIdentifier
   */
  public EntityIdentifier getMailListIdentifier() {
    return mailListIdentifier_;
  }

  /**
   * Returns the MLReceiptPolicy.
   *
   * @return the MLReceiptPolicy, can be <code>null</code>
   */
  public MLReceiptPolicy getMLReceiptPolicy() {
    return mlReceiptPolicy_;
  }

  /**
   * Returns the expansionTime.
   *
   * @return the expansionTime
   */
  public Date getExpansionTime() {
     // Converts to a Date so callers see no ChoiceOfTime; yields null only before construction or
     // decoding.
     return expansionTime_ == null ? null : expansionTime_.getDate();
  }

  /**
   * Compares the specified object with this MLData for equality.
   *
   * @param o the object to compare with
   * @return true if the specified object is an other MLData with
   * the same identifying attributes, false otherwise
   */
  public boolean equals(Object o) {
    if(this == o) return true;
    if(!(o instanceof MLData)) return false;
    MLData other = (MLData)o;
    // Dereferences both identifiers and both times, so comparing an unset instance throws instead
    // of returning false.
    if(!mailListIdentifier_.equals(other.mailListIdentifier_)) {
      return false;
    }
    if(!expansionTime_.getDate().equals(other.expansionTime_.getDate())) {
      return false;
    }
    // Policies count as equal when both are absent, or both present and equal; one-sided presence
    // is unequal.
    if(mlReceiptPolicy_ != null && other.mlReceiptPolicy_ != null) {
      return mlReceiptPolicy_.equals(other.mlReceiptPolicy_);  
    }
    return mlReceiptPolicy_ == null && other.mlReceiptPolicy_ == null;
  }

  /**
   * Reads components by position; a third component, when present, is taken as the receipt policy.
   * A count other than two or three is not rejected here.
   */
  public void decode(ASN1Object data) throws CodingException {
    mailListIdentifier_ = new EntityIdentifier(data.getComponentAt(0));
    expansionTime_ = new ChoiceOfTime(data.getComponentAt(1));
    if(data.countComponents() == 3) {
      mlReceiptPolicy_ = new MLReceiptPolicy(data.getComponentAt(2));  
    }
  }
  
  /**
   * Checks if this MLData belongs to a mail list with the
   * specified EntityIdentifier.
   * 
   * @param mailListIdentifier a mail list EntityIdentifier
   * @return true if this MLData belongs to the mail list with the
   * specified EntityIdentifier, false otherwise
   */
  public boolean belongsTo(EntityIdentifier mailListIdentifier) {
    // A null argument gives false, since this side's identifier is the receiver.
    return mailListIdentifier_.equals(mailListIdentifier);
  }
  
  /**
   * Creates a new MLData instance with the specified value for
   * mailListIdentifier and expansionTime. A MLReceiptPolicy object can
   * be added by calling {@link #setMLReceiptPolicy}.
   *
   * @param mailListIdentifier a mail list identifier, must not be <code>null</code>
   * @param expansionTime the expansionTime, must not be <code>null</code>
   */
  public MLData(EntityIdentifier mailListIdentifier,
                Date expansionTime) {
    if(mailListIdentifier == null) {
      throw new IllegalArgumentException(
       "Cannot create MLData. Missing mailListIdentifier!");
    }
    if(expansionTime == null) {
      throw new IllegalArgumentException(
       "Cannot create MLData. Missing expansionTime!");
    }
    mailListIdentifier_ = mailListIdentifier;
    // The encoding type is forced to GeneralizedTime because the ASN.1 field allows no other time
    // form.
    expansionTime_ = new ChoiceOfTime(expansionTime);
    expansionTime_.setEncodingType(ASN.GeneralizedTime);
  }

  /**
   * Creates a new MLData instance with the specified ASN.1 encoding.
   *
   * @param data the ASN.1 encoding
   */
   public MLData(ASN1Object data) throws CodingException {
     decode(data);
   }

   /**
    * Creates a new MLData object.
    */
    public MLData() { }
   
}
