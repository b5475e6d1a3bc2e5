/*
 * Represents the XAdES ClaimedRole element, whose content is arbitrary XML handled by AnyType.
 * This class only adds the local name and the two constructors. Unlike its sibling list elements,
 * unmarshalling here runs no completeness check, so empty content is accepted.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.ClaimedRole;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implements the ClaimedRole element.
 */
public class ClaimedRoleImpl extends AnyType implements ClaimedRole {
  
  /**
   * Pooled locale name of this element.
   */
  private static final String LOCAL_NAME = "ClaimedRole";


  /**
   * Returns the local name of this element.
   */
  public String getLocalName() {
    return LOCAL_NAME;
  }

  
  /**
   * Create a <code>ClaimedRoleImpl</code> from the specified node.
   * 
   * @param context
   *          the <code>DOMCryptoContext</code> to unmarshal this element from
   * @param node
   *          the node to unmarshal
   * @throws MarshalException
   *           if an error occurs during unmarshalling
   * @throws NullPointerException
   *           if <code>context</code> is <code>null</code>
   */
  public ClaimedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    // No content check follows, so a ClaimedRole with no children unmarshals without error.
    unmarshal(context);
  }

  
  
  /**
   * Crate a <code>ClaimedRoleImpl</code> with the given child elements.
   * 
   * @param childElements
   *          a List of <code>XMLStructure</code>s that shall be contained in this <code>ClaimedRole</code> element.
   */
  public ClaimedRoleImpl(List childElements) {
    // AnyType receives the caller's list of XMLStructure children as they are.
    super(childElements);
  }

}
