package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This class implements the ESS security label attribute (RFC 2634, section 3.2).
 *
 * <pre>
 * ESSSecurityLabel ::= SET {
 *   security-policy-identifier SecurityPolicyIdentifier,
 *   security-classification SecurityClassification OPTIONAL,
 *   privacy-mark ESSPrivacyMark OPTIONAL,
 *   security-categories SecurityCategories OPTIONAL }
 *
 * SecurityPolicyIdentifier ::= OBJECT IDENTIFIER
 * SecurityClassification ::= INTEGER { unmarked (0), unclassified (1), restricted (2),
 *   confidential (3), secret (4), top-secret (5) } (0..ub-integer-options)
 * ESSPrivacyMark ::= CHOICE { pString PrintableString, utf8String SEQUENCE OF UTF8String }
 * SecurityCategories ::= SET SIZE (1..ub-security-categories) OF SecurityCategory
 * </pre>
 * Two labels are equal if their DER encodings are, as RFC 2634 requires for the labels of all
 * signers of a message.
 */
public class ESSSecurityLabel extends ESSAttributeValue {

  static Class selfClass;

  /**
   * The ObjectID of this attribute: id-aa-securityLabel.
   */
  public static final ObjectID oid =
      new ObjectID("1.2.840.113549.1.9.16.2.2", "securityLabel");

  static {
    Attribute.register(oid, selfClass != null ? selfClass
                                             : (selfClass = classForName("iaik.smime.ess.ESSSecurityLabel")));
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private ObjectID securityPolicyIdentifier;
  private int securityClassification = -1;
  private ASN1Object privacyMark;
  private ASN1Object securityCategories;
  private ASN1Object encoded;

  public ObjectID getAttributeType() {
    return oid;
  }

  public boolean multipleAllowed() {
    return false;
  }

  /**
   * Returns the security policy identifier.
   */
  public ObjectID getSecurityPolicyIdentifier() {
    return securityPolicyIdentifier;
  }

  /**
   * Returns the security classification, -1 if absent.
   */
  public int getSecurityClassification() {
    return securityClassification;
  }

  /**
   * Returns the security categories in their ASN.1 form, null if absent.
   */
  public ASN1Object getSecurityCategories() {
    return securityCategories;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SET)) {
      throw new CodingException("ESSSecurityLabel is no SET!");
    }
    ObjectID policy = null;
    int classification = -1;
    ASN1Object mark = null;
    ASN1Object categories = null;
    for (int i = 0; i < obj.countComponents(); i++) {
      ASN1Object c = obj.getComponentAt(i);
      if (c.isA(ASN.ObjectID)) {
        policy = (ObjectID) c;
      } else if (c.isA(ASN.INTEGER)) {
        classification = ((BigInteger) c.getValue()).intValue();
      } else if (c.isA(ASN.PrintableString) || c.isA(ASN.SEQUENCE)) {
        mark = c;
      } else if (c.isA(ASN.SET)) {
        categories = c;
      } else {
        throw new CodingException("Unexpected component in ESSSecurityLabel: " + c);
      }
    }
    if (policy == null) {
      throw new CodingException("ESSSecurityLabel without security-policy-identifier!");
    }
    securityPolicyIdentifier = policy;
    securityClassification = classification;
    privacyMark = mark;
    securityCategories = categories;
    encoded = obj;
  }

  public ASN1Object toASN1Object() {
    return encoded;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ESSSecurityLabel)) {
      return false;
    }
    return Arrays.equals(DerCoder.encode(encoded), DerCoder.encode(((ESSSecurityLabel) obj).encoded));
  }

  public int hashCode() {
    return Util.calculateHashCode(DerCoder.encode(encoded));
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Security policy: ").append(securityPolicyIdentifier);
    if (securityClassification >= 0) {
      sb.append("\nClassification: ").append(securityClassification);
    }
    if (privacyMark != null) {
      sb.append("\nPrivacy mark: ").append(privacyMark);
    }
    if (securityCategories != null) {
      sb.append("\nSecurity categories: ").append(securityCategories.countComponents());
    }
    return sb.toString();
  }

  /**
   * Creates an ESSSecurityLabel from its ASN.1 encoding.
   */
  public ESSSecurityLabel(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Creates an empty ESSSecurityLabel, to be filled by decode.
   */
  public ESSSecurityLabel() {
  }
}
