package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;

import java.math.BigInteger;

/**
 * This class implements the ASN.1 structure PKIStatus (RFC 3161, RFC 2510).
 *
 * <PRE>
 * PKIStatus ::= INTEGER {
 *    granted                (0),
 *    grantedWithMods        (1),
 *    rejection              (2),
 *    waiting                (3),
 *    revocationWarning      (4),
 *    revocationNotification (5) }
 * </PRE>
 */
public class PKIStatus {

  private static final String[] NAMES = {
    "granted", "grantedWithMods", "rejection", "waiting", "revocationWarning", "revocationNotification"
  };

  private int status;

  /**
   * Returns the status value.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Get the ASN structure as <code>ASN1Object</code>.
   */
  public ASN1Object toASN1Object() {
    return new INTEGER(status);
  }

  /**
   * Returns a nice string representation of this class.
   */
  public String toString() {
    String name = (status >= 0 && status < NAMES.length) ? NAMES[status] : "unknown";
    return status + " (" + name + ")";
  }

  /**
   * Creates a new instance from an ASN.1 INTEGER.
   */
  public PKIStatus(ASN1Object asn1) throws CodingException {
    if (asn1 == null || asn1.isA(ASN.INTEGER) == false) {
      throw new CodingException("PKIStatus is not an INTEGER!");
    }
    status = ((BigInteger) asn1.getValue()).intValue();
  }
}
