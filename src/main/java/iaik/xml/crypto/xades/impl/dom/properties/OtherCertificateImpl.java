/*
 * Binds the generic AnyType content handling to the OtherCertificate element name. It either reads
 * arbitrary content from a node or wraps a given list of objects.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OtherCertificate;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class represents the "OtherCertificate" element.
 */
public class OtherCertificateImpl extends AnyType implements OtherCertificate
{
	public String getLocalName()
	{
		return "OtherCertificate";
	}

	/**
	 * Creates a {@link OtherCertificateImpl} from a given XML structure. It can
	 * be passed the <code>OtherCertificate</code> element node.
	 * 
	 * @param context
	 *            the context for unmarshalling
	 * @param ocNode
	 *            the XML structure
	 * @throws MarshalException
	 *             if an error occurs during unmarshalling
	 */
	public OtherCertificateImpl (DOMCryptoContext context, Node ocNode) throws MarshalException
	{
		super(ocNode);
		// Unlike the sibling classes, no null check on context happens here, so a null context is
		// passed straight to unmarshal.
		unmarshal(context);
	}	
	
	/**
	 * Creates a {@link OtherCertificateImpl} from a given Java
	 * <code>List</code>.
	 * 
	 * @param content
	 *            the <code>List</code> of objects
	 */
	public OtherCertificateImpl (List content)
	{
		super(content);
	}	
}
