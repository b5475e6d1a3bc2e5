/*
 * Holds one URI carried as the text content of an ObjectReference element. It reads that URI from
 * the element on unmarshal and writes it back as text on marshal. As a DOMURIReference it can be
 * passed to a URI dereferencer, with its own node as the here node and no type.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents the "ObjectReference" element.
 */
public class ObjectReferenceImpl extends XadesDOMStructure implements DOMURIReference
{
  private String uri;

  protected void unmarshalElement (DOMCryptoContext context, Element elementNode) throws MarshalException
  {
    super.unmarshalElement(context, elementNode);
    // After the superclass has processed the element, all text beneath it is taken as the URI.
    uri = iaik.xml.crypto.utils.DOMUtils.getAllTextFromChildren(elementNode);
  }

  protected Element marshalElement (DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
  {
    Element root = super.marshalElement(context, parent, nextSibling);
    // The URI becomes text of the element the superclass created, passed exactly as stored.
    iaik.xml.crypto.utils.DOMUtils.addTextToElement(root, uri);
    
    return root;
  }

  public String getURI()
  {
    return uri;
  }

  public String getType()
  {
    return null;
  }

  public String getLocalName()
  {
    return "ObjectReference";
  }

  public Node getHere()
  {
    return getNode();
  }

  /**
   * Creates a {@link ObjectReferenceImpl} from a given XML structure
   * 
   * @param context the context for unmarshalling
   * @param objectReference the XML structure
   */
  public ObjectReferenceImpl (DOMCryptoContext context, Node objectReference) throws MarshalException
  {
    super(objectReference);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);    
  }

  /**
   * Creates a {@link ObjectReferenceImpl} from a given Java <code>String</code>.
   * 
   * @param uri the Java String containing the Uri
   */
  public ObjectReferenceImpl (String uri)
  {   
    // No null check, so an object made with a null uri reports null from getURI.
    this.uri = uri;
  }
}
