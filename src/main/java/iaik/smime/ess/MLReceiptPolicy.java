package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;

import java.util.Arrays;

/**
 * This class implements the ASN.1 type MLReceiptPolicy.
 * 
 * <pre>
 * MLReceiptPolicy ::= CHOICE {
 *   none                  [0]     NULL,
 *   insteadOf             [1]     SEQUENCE OF GeneralNames,
 *   inAdditionTo          [2]     SEQUENCE OF GeneralNames
 * }
 * </pre>
 * 
 * @see MLData
 */
public class MLReceiptPolicy implements Cloneable {

  /**
   * This means that receipts should not be returned.
   */
  public final static int NONE = 0;

  /**
   * This means that receipts should be returned to the listed recipients
   * instead of the originator.
   */
  public final static int INSTEAD_OF = 1;

  /**
   * This means that receipts should be returned to the listed recipients in
   * addition to the originator.
   */
  public final static int IN_ADDITION_TO = 2;

  /**
   * The value that selects one of the possible MLReceiptPolicy options.
   */
  private int value;

  /**
   * This MLReceiptPolicy's recipients to return receipts to.
   */
  private GeneralNames[] recipientList;

  /**
   * Static class variable used to encapsulate the type GeneralNames.
   */
  static Class generalNamesClass;

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Returns a string representation of this MLReceiptPolicy.
   * 
   * @return a string representation of this MLReceiptPolicy
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Any value other than NONE prints as "should".
    sb.append("Receipts " + (value == NONE ? "must not" : "should") + " be returned");
    // The recipient list is printed only for INSTEAD_OF or IN_ADDITION_TO and only when non-empty.
    if((value > NONE) && (recipientList != null) && (recipientList.length > 0)) {
      sb.append(" to the following list of recipients " + (value == INSTEAD_OF ? "instead of" : "in addition to")
          + " the originator:");
      for(int i = 0; i < recipientList.length; i++) {
        sb.append("\nrecipient " + (i + 1) + ": " + recipientList[i]);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the ASN.1 encoding of this MLReceiptPolicy.
   * 
   * @return the ASN.1 encoding of this MLReceiptPolicy
   * @exception CodingException
   *              if a problem occurred on encoding
   * @see MLReceiptPolicy
   */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object obj;
    if(value == NONE) {
      obj = new NULL();
    } else {
      // A non-NONE policy must name at least one recipient; an empty or absent list fails encoding
      // here rather than producing an invalid CHOICE.
      if((recipientList == null) || (recipientList.length == 0)) {
        throw new CodingException("Missing recipient list to return to a receipt "
            + (value == INSTEAD_OF ? "instead of" : "in addition to") + " the originator!");
      }
      obj = ASN.createSequenceOf(recipientList);
    }
    // The choice value doubles as the context-specific tag number, e.g. INSTEAD_OF encodes as [1].
    return new CON_SPEC(value, obj, true);
  }

  /**
   * Sets the recipientList to the specified list of EmailAddresses.
   * 
   * @param rfc822Recipients
   *          the new recipient list
   */
  public void setRecipientList(String[] rfc822Recipients) {
    // NONE takes no recipients, so setting a list on it is rejected outright.
    if(value == NONE) {
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }
    // Each address becomes its own GeneralNames entry, so three addresses give a three-element
    // list.
    this.recipientList = new GeneralNames[rfc822Recipients.length];
    for(int i = 0; i < rfc822Recipients.length; i++) {
      this.recipientList[i] = ESSUtil.createGeneralNames(rfc822Recipients[i]);
    }
  }

  /**
   * Sets the recipientList to the specified list of GeneralNames.
   * 
   * @param recipientList
   *          the new recipient list
   */
  public void setRecipientList(GeneralNames[] recipientList) {
    if(value == NONE) {
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }
    // The array is stored as given; changes the caller later makes to it show through here.
    this.recipientList = recipientList;
  }

  /**
   * Returns a hashcode for this MLReceiptPolicy.
   * 
   * @return a hashcode for this MLReceiptPolicy
   */
  public int hashCode() {
    // Hashes only the choice value, which equals always compares, so equal policies share a hash.
    return value;
  }

  /**
   * Returns the value of this MLReceiptPolicy.
   * 
   * @return the value of this MLReceiptPolicy
   */
  public int getValue() {
    return value;
  }

  /**
   * Returns the recipientList.
   * 
   * @return the recipientList, if value != NONE
   */
  public GeneralNames[] getRecipientList() {
    return recipientList;
  }

  /**
   * Compares the specified object with this MLReceiptPolicy for equality.
   * 
   * @param o
   *          the object to compare with
   * @return true if the specified object is an other MLReceiptPolicy with the
   *         same attributes, false otherwise
   */
  public boolean equals(Object o) {
    if(this == o) return true;
    if(!(o instanceof MLReceiptPolicy)) return false;
    MLReceiptPolicy other = (MLReceiptPolicy)o;
    if(value != other.value) {
      return false;
    }
    // With NONE the recipient lists are ignored; otherwise arrays must match element by element in
    // order.
    return (value != NONE ? Arrays.equals(recipientList, other.recipientList) : true);
  }

  private void decode(ASN1Object mlReceiptPolicy) throws CodingException {
    if(!mlReceiptPolicy.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid MLReceiptPolicy encoding. Expected a context specific!");
    }
    CON_SPEC obj = (CON_SPEC)mlReceiptPolicy;
    // The tag number is the choice value; anything outside 0 to 2 is rejected.
    value = obj.getAsnType().getTag();
    if(value < NONE || value > IN_ADDITION_TO) {
      throw new CodingException("Invalid tag: " + value + ". Must be 0, 1, or 2");
    }
    if(value > NONE) {
      // Tagging is implicit, so the content must be reinterpreted as a SEQUENCE before it can be
      // parsed as SEQUENCE OF GeneralNames.
      obj.forceImplicitlyTagged(ASN.SEQUENCE);
      recipientList = (GeneralNames[])ASN.parseSequenceOf((ASN1Object)obj.getValue(),
                                                          (generalNamesClass != null) ? generalNamesClass :
                                                                                        (generalNamesClass = classForName("iaik.asn1.structures.GeneralNames")));
    }
  }

  /**
   * Clones this ESS object by reencoding all GeneralNames.
   *
   * @return the reencoded MLReceiptPolicy value
   */
  public Object clone() {
    MLReceiptPolicy mlReceiptPolicy = null;
    try {
      // Starts from a shallow copy, so recipientList is shared unless replaced below.
      mlReceiptPolicy = (MLReceiptPolicy) super.clone();
      mlReceiptPolicy.value = value;
      if ((value > NONE) && (recipientList != null) && (recipientList.length > 0)) {
        mlReceiptPolicy.recipientList = new GeneralNames[recipientList.length];
        // Each GeneralNames is copied by encoding and decoding it, so the clone shares no mutable
        // name objects with this one.
        for(int i = 0; i < recipientList.length; i++) {
          // deep clone recipientList
          mlReceiptPolicy.recipientList[i] =
                  new GeneralNames(DerCoder.decode(DerCoder.encode(recipientList[i].toASN1Object())));
        }
      }
    } catch(CloneNotSupportedException ex) {
    } catch(CodingException ex) {
      // An encoding failure is turned into an unchecked exception, since clone declares no checked
      // exceptions.
      throw new ESSRuntimeException("Error cloning recipientList: " + ex.toString());
    }
    return mlReceiptPolicy;
  }
  /**
   * Creates a new MLReceiptPolicy instance with the specified ASN.1 encoding.
   * 
   * @param mlReceiptPolicy
   *          the ASN.1 encoding
   */
  public MLReceiptPolicy(ASN1Object mlReceiptPolicy) throws CodingException {
    decode(mlReceiptPolicy);
  }

  /**
   * Creates a new MLReceiptPolicy instance with the specified value
   * (NONE/INSTEAD_OF/IN_ADDITION_TO). You can set a list of recipients of the
   * MLReceiptPolicy in case the value is INSTEAD_OF or IN_ADDITION_TO by
   * calling setRecipientList().
   * 
   * @param value
   *          the value that selects one of the possible MLReceiptPolicy options
   *          (NONE/INSTEAD_OF/IN_ADDITION_TO)
   */
  public MLReceiptPolicy(int value) {
    if(value < NONE || value > IN_ADDITION_TO) {
      throw new IllegalArgumentException("Invalid value: " + value + ". Must be 0, 1, or 2");
    }
    this.value = value;
  }
}
