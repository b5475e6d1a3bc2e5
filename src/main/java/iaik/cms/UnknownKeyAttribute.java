/*
 * Holds an attribute value by its object ID: decode stores the ASN.1 object as is and toASN1Object
 * returns that same object, so it is written back unchanged.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownKeyAttribute extends KeyAttribute {

	private ObjectID objectId;
	private ASN1Object attributeValue;

	public void decode(ASN1Object value) { attributeValue = value; }

	public ASN1Object toASN1Object() { return attributeValue; }

	public UnknownKeyAttribute(ObjectID objectId) { this.objectId = objectId; }

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Unknown key attribute:\n");		
		result.append(attributeValue.toString());
		result.append("\n");
		return result.toString();
	}

	/**
	 * Never equal to anything, itself included, while hashCode still comes from the object ID.
	 */
	public boolean equals(Object obj) { return false; }

	public int hashCode() { return objectId.hashCode(); }
}
