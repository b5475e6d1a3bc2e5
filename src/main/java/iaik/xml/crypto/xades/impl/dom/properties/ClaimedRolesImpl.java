/*
 * Represents the XAdES ClaimedRoles element, a list of ClaimedRoleImpl children. When it is read
 * from a node, the list is created before unmarshal, filled through putChildStructure, and must
 * not end up empty. The list constructor copies the caller's list through Utils.copyList, using
 * ClaimedRoleImpl as the element type. getChildStructures appends the roles after the base
 * children so that they are marshalled.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implements the ClaimedRoles element, a list of ClaimedRole elements.
 */
public class ClaimedRolesImpl extends XadesDOMStructure {

  /**
   * The claimed roles contained in this element. Each claimed role is represented by a
   * {@link ClaimedRoleImpl} object.
   */
  private List claimedRoles;


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    
    // Children of any other type go only to the base class, and duplicates are kept in order.
    if (childStructure instanceof ClaimedRoleImpl) {
      claimedRoles.add(childStructure);
    }
  }

  /**
   * Returns the local name of this element.
   */
  public String getLocalName() {
    return "ClaimedRoles";
  }


  /**
   * List of claimed roles that shall be contained in this <code>ClaimedRolesImpl</code>
   * 
   * @return the list of claimed roles contained in this <code>ClaimedRolesImpl</code>
   */
  public List getClaimedRoles() {
    // Returns the internal list itself, not a read-only view, so changes made by the caller alter
    // what is marshalled.
    return claimedRoles;
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();

    // Roles follow the base children, in document or caller order.
    childStructures.addAll(claimedRoles);
    
    return childStructures;
  }

  

  /**
   * ClaimedRoleImpl class, resolved on first use by the list constructor and then reused.
   */
  static Class cachedClaimedRoleClass;

  /**
   * Turns a missing class into the unchecked NoClassDefFoundError.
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
   * Create a <code>ClaimedRolesImpl</code> from the specified node.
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
  public ClaimedRolesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // The list must exist before unmarshal, because putChildStructure adds to it.
    claimedRoles = new ArrayList();
    
    unmarshal(context);
    // check whether at least one ClaimedRole is present, otherwise content of this element does not satisfy the
    // schema definition
    if (claimedRoles.isEmpty()) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }


  /**
   * Crates a <code>ClaimedRolesImpl</code> with the given claimed roles
   * 
   * @param claimedRoles
   *          a List of CLaimedRoles that shall be contained in this <code>ClaimedRoles</code> element.
   */
  public ClaimedRolesImpl(List claimedRoles) {
    super();

    // Copies the caller's list with ClaimedRoleImpl as the element type and "claimedRoles" as the
    // argument name.
    this.claimedRoles = Utils.copyList(claimedRoles, cachedClaimedRoleClass != null ? cachedClaimedRoleClass : (cachedClaimedRoleClass = classForName("iaik.xml.crypto.xades.impl.dom.properties.ClaimedRoleImpl")), "claimedRoles", false, false);
  }
}
