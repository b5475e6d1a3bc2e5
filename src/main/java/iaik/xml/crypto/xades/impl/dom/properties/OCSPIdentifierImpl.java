/*
 * Holds the identity of an OCSP response: a responder identifier, the time the response was
 * produced and an optional URI locating it. It is built either from a DOM element, whose
 * ResponderID and ProducedAt children and URI attribute are read during unmarshal, or from a
 * responder name or public key hash plus a date. Marshalling sets the URI attribute on the root
 * element and appends ResponderID followed by ProducedAt. Through getURI and getHere it also
 * serves as the URIReference that OCSPRefImpl dereferences to fetch response bytes for digesting.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.ResponderID;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.text.ParseException;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the "OCSPIdentifier" element.
 */
public class OCSPIdentifierImpl extends XadesDOMStructure implements OCSPIdentifier, DOMURIReference
{
	/**
	 * Optional; when null no URI attribute is written and getURI returns null.
	 */
	private String uri;
	private ResponderIDImpl responderId;
	private Date producedAt;

	/**
	 * Unmarshal all child structures.
	 * 
	 * @param structureNodes
	 *            the child nodes
	 * @param context
	 *            the context for unmarshalling
	 * @throws MarshalException
	 *             if an error occurs during unmarshalling
	 */
	protected void unmarshalStructures (NodeList structureNodes, DOMCryptoContext context) throws MarshalException
	{
	  if (structureNodes == null)
	  {
	    return;
	  }
	  // Only XAdES-namespace element children are considered and other names are skipped silently.
	  // A repeated ResponderID or ProducedAt overwrites the earlier value.
	  for (int i = 0; i < structureNodes.getLength(); i++)
	  {
	    Node childNode = structureNodes.item(i);
	    if (childNode.getNodeType() != Node.ELEMENT_NODE)
	    {
	      // ignore
	      continue;
	    }      
	    if (!"http://uri.etsi.org/01903/v1.3.2#".equals(childNode.getNamespaceURI()))
	    {
	      // ignore
	      continue;
	    }
	    if (childNode.getLocalName().equals("ResponderID"))
	    {
	      // The factory result must be a ResponderIDImpl; any other type raises a
	      // ClassCastException here rather than a MarshalException.
	      responderId = (ResponderIDImpl)iaik.xml.crypto.dom.DOMStructure.getInstance(childNode, context);
	    }
	    else if (childNode.getLocalName().equals("ProducedAt"))
	    {
	      try
	      {
	        producedAt =  iaik.xml.crypto.utils.DOMUtils.getDateTimeFromElementChildren((Element)childNode);
	      }
	      catch (ParseException e)
	      {
	        // Parse failures are rethrown as MarshalException with the original exception as
	        // cause, so callers see one exception type for bad content.
	        throw new MarshalException("Failed to parse ProducedAt, " + e.getMessage(), e);
	      }
	    }
	  }
	}	

	/**
	 * Unmarshal all contained attributes.
	 * 
	 * @param attrMap
	 *            the map of element attributes
	 * @param context
	 *            the context for unmarshalling
	 * @throws MarshalException
	 *            if an error occurs during unmarshalling
	 */
	protected void unmarshalAttributes (NamedNodeMap attrMap, DOMCryptoContext context) throws MarshalException
	{
	  // Looks the attribute up with no namespace, matching how marshalAttributes writes it; the
	  // superclass then reads its own attributes from the same map.
	  Attr a = (Attr)attrMap.getNamedItemNS(null, "URI");	  
	  uri = (a != null) ? a.getValue() : null;    
	  super.unmarshalAttributes(attrMap, context);
	}
	
	public String toString()
	{
	  StringBuffer sb = new StringBuffer();
	  sb.append("    ResponderId : '" + responderId + "'\n");
	  sb.append("    ProducedAt : " + producedAt + "'\n");
	  sb.append("    URI : " + uri + "'\n");
	  return sb.toString();
	}
	
	protected void marshalAttributes (DOMCryptoContext context, Element rootElem) throws MarshalException
	{
	  // Superclass attributes are set first; URI is added only when non-null.
	  super.marshalAttributes(context, rootElem);
	  if (uri != null)
	  {
	    Document document = iaik.xml.crypto.utils.DOMUtils.getOwnerDocument(rootElem);
	    Attr uriAttr = document.createAttributeNS("", "URI");
	    uriAttr.setValue(uri);
	    rootElem.setAttributeNodeNS(uriAttr);
	  }
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
	{
	  Node root = super.marshal(context, parent, nextSibling);    
	  Document document = iaik.xml.crypto.utils.DOMUtils.getOwnerDocument(parent);
	  String xadesPrefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
	      context.getDefaultNamespacePrefix());
	  
	  // Both children are built first and then appended ResponderID before ProducedAt. responderId
	  // is non-null on every object, because each constructor rejects a missing responder.
	  Node responderIdNode = responderId.marshal(context, parent, nextSibling);

	  Element producedAtElem = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
	      iaik.xml.crypto.dom.DOMStructure.getQualifiedName(xadesPrefix, "ProducedAt"));
	  // producedAt is non-null here, since each constructor rejects a null date or a missing
	  // ProducedAt child.
	  iaik.xml.crypto.utils.DOMUtils.addDateTimeToElement(producedAtElem, producedAt);

	  // add all
	  root.appendChild(responderIdNode);    
	  root.appendChild(producedAtElem);
	  return root;
	}

	/**
	 * The OCSP ID is always associated to an URI.
	 * 
	 * @return <code>uri</code>
	 */
	public String getURI()
	{
		return uri;
	}

	/**
	 * The OCSP ID is always associated to an URI.
	 * 
	 * @return <code>null</code>
	 */
	public String getType()
	{
		// There is no type attribute for this reference, so the type is always null.
		return null;
	}

	public ResponderID getResponderId()
	{
		return responderId;
	}

	public Date getProducedAt()
	{
		return producedAt;
	}

	public String getLocalName()
	{
		return "OCSPIdentifier";
	}

	/**
	 * Supplies the here node required by DOMURIReference, namely the node this structure is bound
	 * to.
	 */
	public Node getHere()
	{
		return getNode();
	}

	/**
	 * Creates a {@link OCSPIdentifierImpl} from a given Java
	 * <code>byte[]</code>.
	 * 
	 * @param publicKeyHash
	 *            the byte[] representing the public key hash
	 * @param producedAt
	 *            the value for the producedAt
	 * @param uri
	 *            the value for the URI
	 */
	public OCSPIdentifierImpl (byte[] publicKeyHash, Date producedAt, String uri)
	{
		if (publicKeyHash == null)
		{
			throw new NullPointerException(
					"Argument 'publicKeyHash' must not be null");
		}
		// The key hash is checked before producedAt, so when both are null the exception names
		// publicKeyHash.
		this.responderId = new ResponderIDImpl(publicKeyHash);
		if (producedAt == null)
		{
			throw new NullPointerException(
					"Argument 'producedAt' must not be null");
		}
		this.producedAt = producedAt;
		this.uri = uri;
	}

	/**
	 * Creates a {@link OCSPIdentifierImpl} from a given XML structure.
	 * 
	 * @param context
	 *            the context for unmarshalling
	 * @param ocspIdentifierElement
	 *            the XML structure
	 * @throws MarshalException
	 *             if no <code>ResponderId</code> or no
	 *             <code>ProducedAt</code> is given in the
	 *             <code>ocspIdentifierElement</code>
	 */
	public OCSPIdentifierImpl (DOMCryptoContext context, Node ocspIdentifierElement) throws MarshalException
	{
	  super(ocspIdentifierElement);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
		// Unmarshalling tolerates missing children, so completeness is enforced here after
		// reading.
		if (responderId == null || producedAt == null)
		{
			throw new MarshalException("The content of element '"
					+ ocspIdentifierElement + "' is not complete.");
		}

	}

	/**
	 * Creates a {@link OCSPIdentifierImpl} from a given Java
	 * <code>String</code>.
	 * 
	 * @param responderId
	 *            the Java string containing the responder's name
	 * @param producedAt
	 *            the value for the producedAt
	 * @param uri
	 *            the value for the URI
	 */
	public OCSPIdentifierImpl (String responderId, Date producedAt, String uri)
	{
		if (responderId == null)
		{
			throw new NullPointerException(
					"Argument 'responderId' must not be null");
		}
		// OCSPRefImpl uses this constructor with the responder name taken from a basic OCSP
		// response.
		this.responderId = new ResponderIDImpl(responderId);
		if (producedAt == null)
		{
			throw new NullPointerException(
					"Argument 'producedAt' must not be null");
		}
		this.producedAt = producedAt;
		this.uri = uri;
	}	
}
