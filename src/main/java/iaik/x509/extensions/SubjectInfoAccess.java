/*
 * Reuses InfoAccess behaviour under identifier 1.3.6.1.5.5.7.1.11, hashing on that identifier
 * alone.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class SubjectInfoAccess extends InfoAccess
{
	public final static ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.11", "SubjectInfoAccess");

	public int hashCode()
	{
		return oid.hashCode();
	}

	public ObjectID getObjectID()
	{
		return oid;
	}
}
