/*
 * Represents the SignedSignatureProperties element. Its optional children appear in the schema
 * order SigningTime, SigningCertificate, SignaturePolicyIdentifier, SignatureProductionPlace,
 * SignerRole; parsed children are kept by type, and getChildStructures lists the present ones in
 * that order for marshalling.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the SignedSignatureProperties XAdES Data Type.
 *
 * @see SignedSignatureProperties
 */
public class SignedSignaturePropertiesImpl extends XadesDOMStructure implements
    SignedSignatureProperties {

  /** XML:ID. */
  private String id;

  /**
   * Set by putChildStructure for a parsed SigningTime child or by the second constructor; null
   * means the property is absent and is left out of getChildStructures.
   */
  private SigningTimeImpl signingTime;

  /**
   * Filled the same way as signingTime; null when the element has no SigningCertificate child.
   */
  private SigningCertificateImpl signingCertificate;

  /**
   * Null when absent; otherwise the third child in getChildStructures order.
   */
  private SignaturePolicyIdentifierImpl signaturePolicyIdentifier;

  /**
   * Null when absent; listed after the policy identifier and before the signer role.
   */
  private SignatureProductionPlaceImpl signatureProductionPlace;

  /**
   * Null when absent; always the last child listed when present.
   */
  private SignerRoleImpl signerRole;

  protected void unmarshalAttributes(NamedNodeMap namedNodeMap, DOMCryptoContext context)
      throws MarshalException {
    // The Id is read before the superclass handles the other attributes, and is kept in id for
    // getId and for marshalIDAttribute.
    id = unmarshalIDAttribute(namedNodeMap, context, "Id");
    super.unmarshalAttributes(namedNodeMap, context);
  }

  protected void putChildStructure(DOMStructure domStructure) throws MarshalException {
    // The superclass sees every child first, then the instanceof chain stores it in the matching
    // field. A child of another type leaves all five fields unchanged, and a second child of the
    // same type replaces the first.
    super.putChildStructure(domStructure);
    if (domStructure instanceof SigningTimeImpl) {
      signingTime = (SigningTimeImpl) domStructure;
    } else if (domStructure instanceof SigningCertificateImpl) {
      signingCertificate = (SigningCertificateImpl) domStructure;
    } else if (domStructure instanceof SignaturePolicyIdentifierImpl) {
      signaturePolicyIdentifier = (SignaturePolicyIdentifierImpl) domStructure;
    } else if (domStructure instanceof SignatureProductionPlaceImpl) {
      signatureProductionPlace = (SignatureProductionPlaceImpl) domStructure;
    } else if (domStructure instanceof SignerRoleImpl) {
      signerRole = (SignerRoleImpl) domStructure;
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    // With an id, the result is a new unqualified Id attribute created in the element's owner
    // document. Without one, null is returned, and the superclass result is never used.
    if (id != null) {
      Attr idAttribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      idAttribute.setValue(id);
      return idAttribute;
    }
    return null;
  }

  protected List getChildStructures() {
    // Present properties are appended in schema order, so an object built with only a signing time
    // and a signer role yields [superclass children, signingTime, signerRole].
    List children = super.getChildStructures();
    if (signingTime != null) {
      children.add(signingTime);
    }
    if (signingCertificate != null) {
      children.add(signingCertificate);
    }
    if (signaturePolicyIdentifier != null) {
      children.add(signaturePolicyIdentifier);
    }
    if (signatureProductionPlace != null) {
      children.add(signatureProductionPlace);
    }
    if (signerRole != null) {
      children.add(signerRole);
    }
    return children;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns the stored object itself, or null when the property is absent, as every getter here
   * does.
   */
  public SigningTime getSigningTime() {
    return signingTime;
  }

  public SigningCertificate getSigningCertificate() {
    return signingCertificate;
  }

  public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
    return signaturePolicyIdentifier;
  }

  public SignatureProductionPlace getSignatureProductionPlace() {
    return signatureProductionPlace;
  }

  public SignerRole getSignerRole() {
    return signerRole;
  }

  /**
   * Returns the element name.
   *
   * @return <code>SignedSignatureProperties</code>
   */
  public String getLocalName() {
    return "SignedSignatureProperties";
  }

  /**
   * Creates a <code>SignedSignatureProperties</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if an error occurs during unmarshalling
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public SignedSignaturePropertiesImpl(DOMCryptoContext context, Node node)
      throws MarshalException {
    super(node);
    // The context is checked before unmarshal, which fills id and the five fields through
    // unmarshalAttributes and putChildStructure.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Creates a <code>SignedSignatureProperties</code>. Every argument may be <code>null</code>.
   */
  public SignedSignaturePropertiesImpl(SigningTimeImpl signingTime,
      SigningCertificateImpl signingCertificate,
      SignaturePolicyIdentifierImpl signaturePolicyIdentifier,
      SignatureProductionPlaceImpl signatureProductionPlace, SignerRoleImpl signerRole, String id) {
    // Arguments are stored as given, with no copies and no checks; a null argument means that
    // property is absent.
    this.signingTime = signingTime;
    this.signingCertificate = signingCertificate;
    this.signaturePolicyIdentifier = signaturePolicyIdentifier;
    this.signatureProductionPlace = signatureProductionPlace;
    this.signerRole = signerRole;
    this.id = id;
  }
}
