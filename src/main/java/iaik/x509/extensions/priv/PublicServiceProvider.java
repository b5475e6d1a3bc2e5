package iaik.x509.extensions.priv;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * 
 * Describes whether this Certification Authority is providing publicly
 * available services in conjunction with his issued certificate. This watermark
 * is for info purpose only and confers no authority or trustworthiness to the
 * entity, whose certificate it is included in!
 * 
 * <code>
 * <pre>
 * publicServiceProvider EXTENSION ::=
 * { NULL IDENTIFIED BY 1.2.40.0.10.1.1.2 }
 * </pre>
 * </code>
 * 
 */
public class PublicServiceProvider extends V3Extension {

	  /**
	   * Public Service Provider extension.
	   */
	  final public static ObjectID oid = new ObjectID("1.2.40.0.10.1.1.2",
	      "PublicServiceProvider");

	  /**
	   * Default constructor.
	   */
	  public PublicServiceProvider() {
	  }

	  /**
	   * Get a string representation.
	   * 
	   * @return the contents of this extension.
	   */
	  public String toString() {
	    return "";
	  }

	  /***************************************************************************
	   * V3Extension implementations
	   **************************************************************************/

	  /**
	   * Get the ASN.1 encoded version suitable for internally storage. This
	   * method is internally called by the base convert method.
	   * 
	   * @return the DER encoded value of this extension.
	   */
	  public ASN1Object toASN1Object() {
	    return new NULL();
	  }

	  /**
	   * Reinitialize this extension from the given encoded representation.
	   * 
	   * @param value
	   *          the DER encoded extension value.
	   * @exception X509ExtensionException
	   *              if the decoding fails.
	   */
	  public void init(ASN1Object value) throws X509ExtensionException {
	    if (!value.isA(ASN.NULL)) {
	      throw new X509ExtensionException("Invalid value ("
	          + value.getAsnType().getName() + ") of PublicServiceProvider; must be NULL!");
	    }
	  }

	  /**
	   * The hash code of this PublicServiceProvider
	   * 
	   * @return the hash code as required by the V3Extension base class.
	   */
	  public int hashCode() {
	    return oid.hashCode();
	  }

	  /**
	   * Get the object id.
	   * 
	   * @return this extension's object id.
	   */
	  public ObjectID getObjectID() {
	    return oid;
	  }

	  /**
	   * Tests if two PublicServiceProvider extensions are equal.
	   * @param other the extension to compare to this one.
	   * @return true if the extensions are equal, false otherwise.
	   */
	  public boolean equals(Object other) {
	    if (other instanceof PublicServiceProvider) {
	      return true;
	    } 
	    return false;
	   
	  }
	  
	}
