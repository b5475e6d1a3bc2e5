/*
 * Wraps a GeneralNames value as the X.509 extension with identifier 2.5.29.17. init parses it from
 * an ASN.1 object and toASN1Object encodes it back; either way a CodingException becomes an
 * X509ExtensionException with the same message.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class SubjectAltName extends V3Extension
{
	private GeneralNames generalNames;

	public final static ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

	public String toString()
	{
		String s;
		// Before init has run the field is null, so an empty string is returned.
		if (generalNames != null)
			s = generalNames.toString();
		else
			s = "";

		return s;
	}

	public ASN1Object toASN1Object() throws X509ExtensionException
	{
		try {
			return generalNames.toASN1Object();
		}
		catch (CodingException e) {
			throw new X509ExtensionException(e.getMessage());
		}
	}

	public void init(ASN1Object asn1) throws X509ExtensionException
	{
		try {
			generalNames = new GeneralNames(asn1);
		}
		catch (CodingException e) {
			throw new X509ExtensionException(e.getMessage());
		}
	}

	/**
	 * The hash depends only on the identifier, so all instances hash alike.
	 */
	public int hashCode()
	{
		return oid.hashCode();
	}

	public ObjectID getObjectID()
	{
		return oid;
	}
	public GeneralNames getGeneralNames()
	{
		return generalNames;
	}
}
