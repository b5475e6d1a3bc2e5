/*
 * Models an element holding a qualified identifier, an optional description and optional
 * documentation references. Unmarshalling reads Description as text and hands the other XAdES
 * children to the DOMStructure factory. putChildStructure then records the identifier and the
 * references. The local name is copied from the element node, so one class serves elements with
 * other names. Marshalling writes the identifier, then the description, then the references.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the "ObjectIdentifier" element
 * 
 * @see iaik.xml.crypto.xades.ObjectIdentifier
 */
public class ObjectIdentifierImpl extends XadesDOMStructure implements
		ObjectIdentifier
{
	/**
	 * Required: each constructor either sets it or throws.
	 */
	private IdentifierImpl identifier;

	private String description;

	private DocumentationReferencesImpl documentationReferences;

	// the corresponding element may carry another name; when unmarshalling,
	// the local name is taken from the element node
	private String localName = "ObjectIdentifier";

	/**
	 * Creates a new {@link ObjectIdentifierImpl} from the given values.
	 * 
	 * @param identifier
	 *            the String containing the identifier
	 * @param qualifier
	 *            the qualifier of the identifier
	 * @param description
	 *            the description, may be <code>null</code>
	 * @param documentationReferences
	 *            the documentation references, may be <code>null</code>
	 */
	public ObjectIdentifierImpl (String identifier, Identifier.Qualifier qualifier, String description, List documentationReferences)
	{
		if (identifier == null)
		{
			throw new NullPointerException("Argument 'identifier' must not be null");
		}
		this.identifier = new IdentifierImpl(qualifier, identifier);
		this.description = description;
		// An empty list is treated like null, so no references element is written.
		if (documentationReferences != null && !documentationReferences.isEmpty())
		{
			this.documentationReferences = new DocumentationReferencesImpl(
					documentationReferences);
		}
	}

	/**
	 * Creates a new {@link ObjectIdentifierImpl} from a given XML structure.
	 * 
	 * @param context
	 *            the context for unmarshalling
	 * @param objectIdentifier
	 *            the XML structure
	 * @throws MarshalException
	 *             if no identifier is given in the XML structure
	 */
	public ObjectIdentifierImpl (DOMCryptoContext context, Node objectIdentifier) throws MarshalException
	{
		super(objectIdentifier);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
		unmarshal(context);
    
		// Unmarshalling does not require an identifier child, so completeness is checked
		// afterwards.
		if (identifier == null)
		{
			throw new MarshalException("The content of element '"
					+ objectIdentifier + "' is not complete.");
		}
	}

	protected void unmarshalStructures (NodeList structureNodes, DOMCryptoContext context) throws MarshalException
	{
	  if (structureNodes == null)
	  {
	    return;
	  }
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
	    if (childNode.getLocalName().equals("Description"))
	    {
        description = iaik.xml.crypto.utils.DOMUtils.getAllTextFromChildren((Element)childNode);
	    }
      else
      {
        // Children the factory cannot map yield null and are skipped; recognised ones go through
        // putChildStructure, which keeps the identifier and references.
        DOMStructure struct = iaik.xml.crypto.dom.DOMStructure.getInstance(childNode, context); 
        if (struct != null)
        {
          putChildStructure(struct);
        }        
      }
	  }
	}	

	/**
	 * Sets the local name of the corresponding element.
	 * 
	 * @see Element#getLocalName()
	 * 
	 * @param localName
	 *            the String containing the element's local name
	 */
	public void setLocalName (String localName)
	{
		this.localName = localName;
	}
	
	public void unmarshal(DOMCryptoContext context) throws MarshalException
	{
		super.unmarshal(context);
		// Runs after the base unmarshal, so getLocalName reports the node's actual local name
		// instead of the default.
		setLocalName(getNode().getLocalName());
	}

	protected void putChildStructure (iaik.xml.crypto.dom.DOMStructure newChild) throws MarshalException
	{
		super.putChildStructure(newChild);
		if (newChild instanceof IdentifierImpl)		 
		{
			identifier = (IdentifierImpl) newChild;
		}
		else if (newChild instanceof DocumentationReferencesImpl)
		{
			this.documentationReferences = (DocumentationReferencesImpl) newChild;
		}
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
	{
		Node root = super.marshal(context, parent, nextSibling);
		
		// add identifier
		super.putChildStructure(identifier);
		// The identifier is registered as a child and marshalled into this structure's node with
		// no next sibling, placing it before the description and references.
		identifier.marshal(context, getNode(), null);
		
		// add description, if any
		if (description != null)
    {
      // Description is built directly as a XAdES-namespace text element, using the context's
      // prefix for that namespace or the default prefix.
      Document document = iaik.xml.crypto.utils.DOMUtils.getOwnerDocument(parent);
      String xadesPrefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
          context.getDefaultNamespacePrefix());
      Element descNode = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
          iaik.xml.crypto.dom.DOMStructure.getQualifiedName(xadesPrefix, "Description"));          
      iaik.xml.crypto.utils.DOMUtils.addTextToElement(descNode, description); 
      root.appendChild(descNode);      
    }
		
		// add documentation references, if any
		if (documentationReferences != null)
		{
      // References come last, after the identifier and description.
      super.putChildStructure(documentationReferences);
		  documentationReferences.marshal(context, getNode(), null);
		}
		return root;
	}

	public Identifier.Qualifier getQualifier()
	{
		// identifier is non-null on every constructed object, so no null check is needed.
		return identifier.getQualifier();
	}

	public String getLocalName()
	{
		return localName;
	}
	
	public Identifier getIdentifer()
	{
	  return identifier;
	}
	
	public List getDocumentationReferences ()
	{
	  // Returns null rather than an empty list when there are no references.
	  return documentationReferences != null ? documentationReferences.getReferences() : null;
	}
	
	public String getDescription()
	{
	  return description;
	}
}
