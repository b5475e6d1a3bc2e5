package iaik.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * This extension indicates the access method and location of additional information and services
 * provided by the issuer of the certificate in which it appears. These might be on-line validation
 * services and CA policy data.
 *
 * The accessMethod field in the individual AccessDescription SEQUENCE indicates the type of access
 * information being presented and the accessLocation indicates where the information can be found.
 * The accessLocation value is specified as a general name.
 *
 * @see InfoAccess
 */
public class AuthorityInfoAccess extends InfoAccess {
  /**
   * The OID of this class.
   */
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");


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
