/*
 * Models a single OtherValue element as generic AnyType content named "OtherValue". It is built
 * either from a DOM node, which is unmarshalled at once, or from a content list. Unlike the
 * sibling types, the DOM constructor does not check the context for null itself and passes it
 * straight on to unmarshal.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OtherValue;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the OtherValue XAdES Data Type.
 * 
 * @see OtherValue
 */
public class OtherValueImpl extends AnyType implements OtherValue {

  public String getLocalName() {
    return "OtherValue";
  }

  /**
   * Creates a <code>XadesDOMStructure</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed
   */
  public OtherValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  /** 
   * Creates an <code>OtherValue</code> from the given content.
   * @param content a <code>List</code> with the content of this element.
   */
  public OtherValueImpl(List content) {
    super(content);
  }

}
