/*
 * Represents the SignerRole signed signature property: an optional ClaimedRoles and an optional
 * CertifiedRoles child. The constructor wraps non-empty lists of ClaimedRoleImpl and
 * CertifiedRoleImpl objects into the container elements; parsed containers are kept by type.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the SignerRole XAdES property.
 *
 * @see SignerRole
 */
public class SignerRoleImpl extends XadesDOMStructure implements SignerRole {

  /** The ClaimedRoles element, may be null. */
  private ClaimedRolesImpl claimedRoles;

  /** The CertifiedRoles element, may be null. */
  private CertifiedRolesImpl certifiedRoles;

  protected void putChildStructure(DOMStructure domStructure) throws MarshalException {
    super.putChildStructure(domStructure);
    if (domStructure instanceof ClaimedRolesImpl) {
      claimedRoles = (ClaimedRolesImpl) domStructure;
    } else if (domStructure instanceof CertifiedRolesImpl) {
      certifiedRoles = (CertifiedRolesImpl) domStructure;
    }
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    if (claimedRoles != null) {
      children.add(claimedRoles);
    }
    if (certifiedRoles != null) {
      children.add(certifiedRoles);
    }
    return children;
  }

  /**
   * @see iaik.xml.crypto.xades.SignerRole#getClaimedRoles()
   */
  public List getClaimedRoles() {
    return claimedRoles != null ? claimedRoles.getClaimedRoles() : Collections.EMPTY_LIST;
  }

  /**
   * @see iaik.xml.crypto.xades.SignerRole#getCertifiedRoles()
   */
  public List getCertifiedRoles() {
    return certifiedRoles != null ? certifiedRoles.getCertifiedRoles() : Collections.EMPTY_LIST;
  }

  /**
   * Returns the element name.
   *
   * @return <code>SignerRole</code>
   */
  public String getLocalName() {
    return "SignerRole";
  }

  /**
   * Creates a <code>SignerRole</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if the element holds neither claimed nor certified roles
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public SignerRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (claimedRoles == null && certifiedRoles == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a <code>SignerRole</code>.
   *
   * @param claimedRoles <code>ClaimedRoleImpl</code> objects, may be <code>null</code> or empty
   * @param certifiedRoles <code>CertifiedRoleImpl</code> objects, may be <code>null</code> or
   *          empty
   * @throws IllegalArgumentException if both lists are <code>null</code> or empty
   */
  public SignerRoleImpl(List claimedRoles, List certifiedRoles) {
    if (claimedRoles != null && !claimedRoles.isEmpty()) {
      this.claimedRoles = new ClaimedRolesImpl(claimedRoles);
    }
    if (certifiedRoles != null && !certifiedRoles.isEmpty()) {
      this.certifiedRoles = new CertifiedRolesImpl(certifiedRoles);
    }
    if (this.claimedRoles == null && this.certifiedRoles == null) {
      throw new IllegalArgumentException("At least one claimed or certified role must be given");
    }
  }
}
