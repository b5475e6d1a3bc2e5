package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * This extension indentifies how CRL information is obtained. It may contain separate values for each
 * different CRL.
 *
 * Each distribution point is represented by an instance of DistributionPoint. Each distribution
 * point for a particular CRL can identify a set of reasons for the CRL and a particular scope for
 * the CRL. If one or more of them are asserted in the distribution point represented by this
 * DistributionPoint, then by definition this is a CRL that only contains revocations for the given
 * reason codes, named relative to the distribution point.
 *
 * The getDistributionPoints() method of the superclass CRLDistPointsSyntax returns
 * a java.util.Enumeration with all DistributionPoints
 * contained in this extension.
 *
 * @see DistributionPoint
 * @see CRLDistPointsSyntax
 */
public class CRLDistributionPoints extends CRLDistPointsSyntax {
  /**
   * The OID of this class.
   */
  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");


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
