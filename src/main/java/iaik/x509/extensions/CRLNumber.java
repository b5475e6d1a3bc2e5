package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

/**
 * This extension conveys a monotonically increasing sequence number for each CRL issued
 * by a CA.
 *
 */
public class CRLNumber extends V3Extension {
  /**
   * The number for this CRL.
   */
  private BigInteger crlNumber = BigInteger.valueOf(0L);


  /**
   * The OID of this class.
   */
  public static final ObjectID oid = new ObjectID("2.5.29.20", "CRLNumber");

 /**
  * Returns a string representation of this extension.
  *
  * @return String representation of this extension.
  */
  public String toString() {
    // 0x for hex values
    return (new StringBuffer("0x")).append(crlNumber.toString(16)).toString();
  }


 /**
  * Encodes this CRLNumber to an ASN1Object.
  *
  * @return This CRLNumber as an ASN1Object.
  */
  public ASN1Object toASN1Object() {
    return new INTEGER(crlNumber);
  }


  /**
   * Initializes this Extensions data from the given ASN.1 object.
   *
   * @param object the ASN.1 object being the value of this extension.
   */
  public void init(ASN1Object object) {
    crlNumber = (BigInteger) object.getValue();
  }


  /**
   * Overwrites the hashCode() method in java.lang.Object.
   *
   * @return A value computed from the data of this extension.
   */
  public int hashCode() {
    return oid.hashCode();
  }

  /**
   * Returns the OID of this class.
   *
   * @return The OID of this class.
   */
  public ObjectID getObjectID() {
    return oid;
  }


  /**
   * Returns the number of this CRL.
   *
   * @return The number of this CRL.
   */
  public BigInteger getCRLNumber() {
    return crlNumber;
  }


}
