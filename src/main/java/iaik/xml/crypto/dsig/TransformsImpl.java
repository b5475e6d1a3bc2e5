/*
 * Represents the Transforms element in the xmldsig namespace and leaves the list handling to
 * TransformsType. Parsing a node requires at least one transform, while the list-based
 * constructors pass their arguments straight to the superclass.
 */
package iaik.xml.crypto.dsig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * <p>Implementation of the Transforms element.
 * </p>
 */
public class TransformsImpl extends TransformsType {
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * Creates a new TransformsImpl instance from information in
   * a DOM node that complies with the schema definition.
   * <p>This method is used during the unmarshalling and parsing of a XML Signature.</p>
   * @param context The associated unmarshal context for this operation.
   * @param node a DOM node
   * @exception MarshalException if no information can be retrieved
   */
  public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      if(context == null)
          throw new NullPointerException("Argument 'context' must not be null");

      // Created before unmarshal so parsed transforms have a list to go into.
      transforms_ = new ArrayList();

      unmarshal(context);

      // A Transforms element with no transform is rejected with a MarshalException.
      if(transforms_.isEmpty())
          throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

    /**
     * Creates a new Transforms object.
     * @param appliedTransforms List of javax.xml.crypto.XMLStructure objects
     * @param transforms
     */
    public TransformsImpl(List appliedTransforms, List transforms) {
        super(appliedTransforms, transforms);
    }

    public TransformsImpl(List transform) {
        super(transform);
    }
}
