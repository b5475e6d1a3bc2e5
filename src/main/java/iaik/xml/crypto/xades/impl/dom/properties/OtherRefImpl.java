/*
 * Models one OtherRef element as generic AnyType content under the local name "OtherRef". There
 * are two ways to build it: from an existing DOM node, which is unmarshalled at once with the
 * given context, or from a content list that is kept for later marshalling. Reading and writing
 * the content are both inherited from AnyType.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OtherRef;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the OtherRef XAdES Data Type.
 * 
 * @see OtherRef
 */
public class OtherRefImpl extends AnyType implements OtherRef {

  public String getLocalName() {
    return "OtherRef";
  }

  /**
   * Creates a <code>XadesDOMStructure</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed
   * @throws NullPointerException if <code>context</code> is <code>null</code>.
   */
  public OtherRefImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // The node goes to the base class before anything else, because unmarshal reads from it. The
    // context is checked for null only after that.
    super(node);
    if (context == null){
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /** 
   * Creates an <code>OtherRef</code> from the given content.
   * @param content a <code>List</code> with the content of this element.
   */
  public OtherRefImpl(List content) {
    super(content);
  }

}
