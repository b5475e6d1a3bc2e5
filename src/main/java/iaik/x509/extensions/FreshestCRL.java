package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * This extension indentifies how delta CRL information is obtained. It may contain separate values
 * for each different delta CRL.
 *
 * The getDistributionPoints() method of the superclass CRLDistPointsSyntax returns
 * a java.util.Enumeration with all DistributionPoints for the CRL contained in this extension.
 *
 * @see CRLDistPointsSyntax
 */
public class FreshestCRL extends CRLDistPointsSyntax {
  /**
   * The OID of this class.
   */
  public static final ObjectID oid = new ObjectID("2.5.29.46", "FreshestCRL");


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

}
