/*
 * Holds a comment string for identifier 2.16.840.1.113730.1.13, read from an ASN.1 object's value
 * and written back as an IA5String.
 */
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class NetscapeComment extends V3Extension
{
	private String comment;

	public NetscapeComment()
	{
	}


	public String toString()
	{
		return "NetscapeComment: " + comment + "\n";
	}

	public ASN1Object toASN1Object()
	{
		return new IA5String(comment);
	}

	public void init(ASN1Object asn1)
	{
		// The cast assumes the parsed object's value is a String.
		comment=(String)asn1.getValue();
	}

	public int hashCode()
	{
		return oid.hashCode();
	}

	public ObjectID getObjectID()
	{
		return oid;
	}

	public static ObjectID oid = new ObjectID("2.16.840.1.113730.1.13", "NetscapeComment");
}
