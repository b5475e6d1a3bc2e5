/*
 * Represents the XAdES CertifiedRoles element, a list of CertifiedRoleImpl children. When it is
 * read from a node, the list is created first, unmarshal adds each CertifiedRoleImpl through
 * putChildStructure, and an empty result is rejected. When it is built from a list, Utils.copyList
 * copies the caller's elements, using CertifiedRoleImpl as the element type. getChildStructures
 * appends the roles after the base children for marshalling.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class implements CertifiedRoles, a list of CertifiedRole elements.
 */
public class CertifiedRolesImpl extends XadesDOMStructure {
  
  /**
   * The certified roles contained in this element.
   */
  private List certifiedRoles;
  

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    
    if (childStructure instanceof CertifiedRoleImpl) {
      // Children of any other type are left to the base class, and duplicates are kept.
      certifiedRoles.add(childStructure);
    }
  }
  
  

  /**
   * Returns the local name of this element.
   */
  public String getLocalName() {
    return "CertifiedRoles";
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();

    // Roles follow the base children, in document or caller order.
    childStructures.addAll(certifiedRoles);
    
    return childStructures;
  }
  
  
  
  /**
   * Returns an unmodifiable List of the certified roles contained in this element.
   */
  public List getCertifiedRoles() {
    // Read-only view of the internal list, not a copy.
    return Collections.unmodifiableList(certifiedRoles);
  }

  

  /**
   * CertifiedRoleImpl class, resolved on first use by the list constructor and then reused.
   */
  static Class cachedCertifiedRoleClass;

  /**
   * Rethrows a missing class as the unchecked NoClassDefFoundError.
   */
  static Class classForName(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    
  }


  /**
   * Create a <code>CertifiedRolesImpl</code> representation from the specified node.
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
  public CertifiedRolesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    // The list must exist before unmarshal, because putChildStructure adds to it during unmarshal.
    certifiedRoles = new ArrayList();
    unmarshal(context);
    
    // check whether values are present, otherwise content of this element does not satisfy the
    // schema definition
    if (certifiedRoles.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  
  
  
  /**
   * Crate a <code>CertifiedRolesImpl</code> with the given list of certified roles.
   * 
   * @param certifiedRoles
   *          the certified roles that shall be contained in this <code>CertifiedRolesImpl</code> element.
   */
  public CertifiedRolesImpl(List certifiedRoles) {
    super();
    
    // Copies the caller's list with CertifiedRoleImpl as the element type and "certifiedRoles" as
    // the argument name.
    this.certifiedRoles = Utils.copyList(certifiedRoles, cachedCertifiedRoleClass != null ? cachedCertifiedRoleClass : (cachedCertifiedRoleClass = classForName("iaik.xml.crypto.xades.impl.dom.properties.CertifiedRoleImpl")), "certifiedRoles", false, false);
  }

}
