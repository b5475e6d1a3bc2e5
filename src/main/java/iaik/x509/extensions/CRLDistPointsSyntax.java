package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This extension indentifies how CRL information is obtained. It may contain separate values for each
 * different CRL. Each distribution point is represented by an instance of DistributionPoint.
 * Each distribution point for a particular CRL can identify a set of reasons for the CRL and a particular
 * scope for the CRL. If one or more of them are asserted in the distribution point represented
 * by this DistributionPoint, then by definition this is a CRL that only contains revocations for the given
 * reason codes, named relative to the distribution point.
 *
 * This abstract class is used for CRLDistributionPoints and FreshestCRL extensions.
 * Its getDistributionPoints() method returns a java.util.Enumeration with all DistributionPoints
 * contained in this extension.
 *
 * @see DistributionPoint
 * @see CRLDistributionPoints
 * @see FreshestCRL
 *
 */
public abstract class CRLDistPointsSyntax extends V3Extension {

  /**
   * The vector to store DistributionPoints in.
   */
  private Vector distributionPoints = new Vector();


  /**
   * Returns a string representation of this extension.
   *
   * @return String representation of this extension.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < distributionPoints.size(); i++) {
      buffer.append(
        (new StringBuffer(String.valueOf(
        distributionPoints.elementAt(i).toString()))).
        append("\n").toString());
    }

    // drop the trailing line break
    if (buffer.length() >= 1) {
      buffer.setLength(buffer.length() - 1);
    }

    return buffer.toString();
  }


  /**
   * Encodes this CRLDistPointsSyntax to an ASN1Object.
   *
   * @return This CRLDistPointsSyntax as an ASN1Object.
   * @throws X509ExtensionException If this CRLDistPointsSyntax cannot be encoded.
   */
  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      ConstructedType seq = new SEQUENCE();

      for (int i = 0; i < distributionPoints.size(); i++) {
        seq.addComponent(((DistributionPoint)distributionPoints.elementAt(i)).toASN1Object() );
      }

      return seq;
    }
    catch (CodingException e) {
      // this should in principle not happen.
      throw new X509ExtensionException(e.toString());
    }
  }


  /**
   * Initializes this Extensions data from the given ASN1 object.
   *
   * @param object the ASN1 object being the value of this extension.
   * @exception X509ExtensionException If the given ASN1Object is not a valid v3 CRLDistPointsSyntax extension.
   */
  public void init(ASN1Object object) throws X509ExtensionException {
    Object extensionObject = null;

    try {
      for (int i = 0; i < object.countComponents(); i++) {
        DistributionPoint dp = new DistributionPoint(object.getComponentAt(i));
        // label the attribute to retrieve a delta CRL
        // and indicate the kind of CRL to fetch for revocation info
        if (this instanceof FreshestCRL) {
          dp.setLdapAttributeDescription("deltaRevocationList;binary");
        }
        distributionPoints.addElement(dp);
      }
    }
    catch (Exception e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }


  /**
   * Contains information about the distribution points for the CRL
   * represented by this Extension object.
   *
   * @return An Enumaration with all DistributionPoints for this CRL.
   */
  public Enumeration getDistributionPoints() {
    return distributionPoints.elements();
  }

}
