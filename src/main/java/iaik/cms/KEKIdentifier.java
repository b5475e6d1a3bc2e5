package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * This class represents a KEKIdentifier as needed in CMS.
 */
public class KEKIdentifier implements KeyIdentifier {
   
  /** The key identifier used for identification of the right KEK. */
  private byte[] keyIdentifier;

  /** 
   * Optional date field marking the creation time of the key.
   */
   private Date date;
  
  /** Optional other key attribute. */
  private OtherKeyAttribute otherKeyAttribute;



  /**
   * Get a String representation of this KEKIdentifier.
   *
   * @return A String representation of this KEKIdentifier.
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append("keyIdentifier: " + Util.toString(keyIdentifier));
    if (date != null) {
      ret.append("\ndate: " + date.toString());
    }
    if (otherKeyAttribute != null) {
      ret.append("\nother: " + otherKeyAttribute.toString());
    }
    return ret.toString();
  }


  /**
   * Returns the ASN.1 representation of this class instance.
   *
   * KEKIdentifiers are encoded as SEQUENCE of their components.
   *
   * @return The ASN.1 representation of this instance.
   */
    public ASN1Object toASN1Object() {
      ConstructedType sequence = new SEQUENCE();
      sequence.addComponent(new OCTET_STRING(keyIdentifier));
      ChoiceOfTime tmp;
      if (date != null) {
        tmp = new ChoiceOfTime(date);
        tmp.setEncodingType(ASN.GeneralizedTime);
        sequence.addComponent(tmp.toASN1Object());
      }
      if (otherKeyAttribute != null) {
        sequence.addComponent(otherKeyAttribute.toASN1Object());
      }
      return sequence;
    }


  // interface KeyIdentifier
  ///////////////////////////////////////////////

  public int hashCode() {
      return Util.calculateHashCode(keyIdentifier);
  }

  /**
   * Check if this KEKIdentifier has the given OtherKeyAttribute.
   *
   * @param otherKeyAttribute The OtherKeyAttribute to check.
   * @return true if the OtherKeyAttributes match, otherwise false.
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
      if ((this.otherKeyAttribute != null) && (otherKeyAttribute != null)) {
          return this.otherKeyAttribute.equals(otherKeyAttribute);
      }
      if ((this.otherKeyAttribute == null) && (otherKeyAttribute == null))
          return true;
      return false;
  }

  /**
   * Check if this KEKIdentifier has the given key identifier.
   *
   * @param keyIdentifier The keyIdentifier to check.
   * @return true if the KeyIdentifiers match, otherwise false.
   */
  public boolean hasKeyIdentifier(byte[] keyIdentifier) {
      return CryptoUtils.equalsBlock(this.keyIdentifier, keyIdentifier);
  }

  /**
   * Check if this KEKIdentifier has the given key date.
   *
   * @param dat The key date to check.
   * @return true if the key dates match, otherwise false.
   */
  public boolean hasDate(Date dat) {
      if ((this.date != null) && (dat != null)) {
          return this.date.equals(dat);
      }
      if ((this.date == null) && (dat == null))
          return true;
      return false;
  }

  /**
   * Get the other key attribute.
   *
   * @return The other key attribute if present, otherwise null.
   */
  public OtherKeyAttribute getOtherKeyAttribute() {
      return otherKeyAttribute;
  }

  /**
   * Get the encoded key identifier attribute.
   *
   * @return The encoded key identifier.
   */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }

  /**
   * Get the type name of this KeyIdentifier.
   * @return "KEKIdentifier"
   */
  public String getKeyIdTypeName() {
      return "KEKIdentifier";
  }

  /**
   * Get the type this KeyIdentifier.
   *
   * @return 3, the KEKIdentifier type
   */
  public int getKeyIdType() {
      return 3;
  }

  /**
   * Get the key date attribute.
   *
   * @return The key date if present, otherwise null.
   */
  public Date getDate() {
      return date;
  }

  /**
   * Check if this and the specified KEKIdentifier are equal.
   *
   * @param obj The KEKIdentifier to be compared with this KEKIdentifier.
   * @return true, if this and the given KEKIdentifier are equal, otherwise false.
   */
  public boolean equals(Object obj) {
      if (this == obj)
          return true;
      if (obj instanceof KEKIdentifier) {
          KEKIdentifier kekIdentifier = (KEKIdentifier)obj;
          if (!hasKeyIdentifier(kekIdentifier.getKeyIdentifier())) {
              return false;
          }
          if (!hasDate(kekIdentifier.getDate())) {
              return false;
          }
          return hasOtherKeyAttribute(kekIdentifier.getOtherKeyAttribute());
      }
      return false;
  }
  ///////////////////////////////////////////////

  /**
   * Parses the given KEKIdentifier.
   *
   * @param sequence The KEKIdentifier as ASN.1 structure.
   * @exception CodingException If an error occurs during decoding.
   */
   public void decode(ASN1Object sequence) throws CodingException {

    int length = sequence.countComponents();

    ASN1Object curElement = sequence.getComponentAt(0);

    keyIdentifier = (byte[])curElement.getValue();
    if (keyIdentifier == null)
       throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");

    if (length > 3)
      throw new CodingException("Cannot create KEKIdentifier. "+
                                "Invalid number of components: " + length);

    ChoiceOfTime tmpElement = null;
    for (int i = 1; i < length; i++) {
      curElement = sequence.getComponentAt(i);
      if (curElement.isA(ASN.GeneralizedTime)) {
        if (i != 1)
          throw new CodingException("Invalid KEKIdentifier. Date is not second component!");
        tmpElement = new ChoiceOfTime(curElement);
        date = tmpElement.getDate();
      }
      else {
        otherKeyAttribute = new OtherKeyAttribute(curElement);
      }
    }
  }

  /**
   * Creates a KEKIdentifier by parsing the given ASN.1 sequence according to
   * the following syntax:
   * <pre>
   * KEKIdentifier ::= SEQUENCE {
   *   keyIdentifier OCTET STRING,
   *   date GeneralizedTime OPTIONAL,
   *   other OtherKeyAttribute OPTIONAL 
   * }
   * </pre>
   * @param sequence The KEKIdentifier in ASN.1 encoding.
   * @exception CodingException if parsing errors occur.
   *
   */
  public KEKIdentifier(ASN1Object sequence) throws CodingException {
      
      decode(sequence);
  }
  
  public KEKIdentifier() {
    
  }
}
