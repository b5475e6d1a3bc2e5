/*
 * Represents the manifest element of an XML signature: an optional Id together with a list of
 * references. When read from DOM, every child that is a Reference is appended to the list as it is
 * registered, and the constructor rejects a manifest that has none. When built in code, the given
 * list is copied through Utils.copyList with the reference implementation class. During signing,
 * generateReferences asks each reference in list order to generate itself, and getChildStructures
 * lists the references after the superclass's own children.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Manifest implementation.
 */
public class ManifestImpl extends XmldsigDOMStructure implements Manifest {

  // *******************************************************
  // *                 Protected Data
  // *******************************************************

  /**
   * List of references.
   */
  protected List references_;

  /**
   * Id attribute of this Manifest element.
   */
  protected String id_;


  // *******************************************************
  // *                 XMLStructure
  // *******************************************************

  /**
   * Unmarshals this object from the specified {@link NamedNodeMap}.
   *
   * @param attrs the {@link NamedNodeMap} containing the attributes of this manifest.
   * @param context the {@link DOMCryptoContext}.
   * @throws MarshalException if an error occurs while parsing the attributes of this manifest.
   */
  protected void unmarshalAttributes(NamedNodeMap attrs,
                                     DOMCryptoContext context) throws MarshalException {

    // The Id value comes from the inherited unmarshalIDAttribute helper, which also receives the
    // context, instead of being read straight from attrs.
    super.unmarshalAttributes(attrs, context);

    // Id attribute
    id_ = unmarshalIDAttribute(attrs, context, "Id");

  }

  /**
   * Registers the specified <code>DOMStructure</code> as a
   * child of this <code>Manifest</code>.
   * <code>References</code> are handled properly.
   *
   * @param xmlStructure the <code>XMLStructure</code> object to register as a
   * child
   * @throws MarshalException if a rule of the schema is concerned by the new
   * child
   *
   * @see #getChildStructures()
   */
  protected void putChildStructure(final DOMStructure xmlStructure)
      throws MarshalException {
    // The superclass registration runs first; references are then kept in document order, since
    // each one is appended as it is registered.
    super.putChildStructure(xmlStructure);

    if (xmlStructure instanceof Reference) {
      // Relies on references_ being non-null; the DOM constructor creates the list before it calls
      // unmarshal.
      references_.add(xmlStructure);
    }
  }

  /**
   * Creates an Id attribute for the specified element and returns it.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context,
                                    Element ownerElement) {
    // The superclass result is discarded; this method builds its own Id attribute.
    super.marshalIDAttribute(context, ownerElement);

    // Id attribute
    if (id_ != null) {
      // Created through the owner document so it can later be attached to ownerElement; the
      // attribute is only returned here, not set on the element.
      Document doc = ownerElement.getOwnerDocument();
      Attr attr = doc.createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    else {
      // Null when no Id was given or read.
      return null;
    }
  }

  /**
   * Retrieves the name of the element type handled by this implementation
   *
   * @return the name of the element type
   */
  public String getLocalName() {
    return "Manifest";
  }

  // *******************************************************
  // *                    Manifest
  // *******************************************************

  /**
   * Returns an unmodifiable list of references of this manifest.
   *
   * Returns an <code>java.util.Collections.unmodifiableList</code> of
   * <code>Reference</code> objects. Each <code>Reference</code> element is
   * cast to a <code>XMLStructure</code>. The list is empty if no
   * <code>Reference</code> objects are specified.
   *
   * @return an unmodifiable list of <code>Reference</code> objects
   */
  public List getReferences() {
    // The view shows later additions to references_ but cannot be used to modify it.
    return Collections.unmodifiableList(references_);
  }

  /**
   * Returns the <code>Id</code> attribute of this <code>Manifest</code>.
   *
   * @return the <code>Id</code> attribute of this <code>Manifest</code>
   * (may be <code>null</code> if not specified)
   */
  public String getId() {
    return id_;
  }

  // *******************************************************
  // *                Protected Methods
  // *******************************************************

  /**
   * Returns a list of the nested child structures.
   *
   * @return a list of {@link javax.xml.crypto.XMLStructure}s
   */
  protected List getChildStructures() {
    List childs = super.getChildStructures();

    // - References
    if (!references_.isEmpty()) {
      // References come after the superclass children, in the order they were registered or
      // supplied.
      childs.addAll(references_);
    }

    return childs;
  }

  /**
   * Generates the references for this <code>Manifest</code> element by calling
   * <code>generateReference</code> on each of its <code>Reference</code> objects.
   *
   * @param xc the <code>DOMCryptoContext</code>
   * @throws MarshalException if a reference could not be marshalled
   * @throws XMLSignatureException if a reference could not be generated
   */
  public void generateReferences(DOMCryptoContext xc) throws MarshalException, XMLSignatureException {
    ReferenceImpl reference;
    // References are generated in list order, and the first failure ends the loop, so later
    // references are left ungenerated; each entry is cast to ReferenceImpl, the class the list
    // constructor passes to Utils.copyList.
    for (Iterator i = references_.iterator(); i.hasNext(); ) {
      reference = (ReferenceImpl) i.next();
      reference.generateReference(xc);
    }
  }

  // *******************************************************
  // *                 Constructors
  // *******************************************************

  /**
   * Creates a new <code>ManifestImpl</code> from the specified element.
   *
   * @param context the current {@link DOMCryptoContext}.
   * @param element the element carrying the XML content for this object.
   * @throws MarshalException if the structure of the element did not match
   *                          the schema.
   */
  public ManifestImpl(DOMCryptoContext context,
                      Node element) throws MarshalException {
    super(element);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    // The list must exist before unmarshal, because putChildStructure adds to it while the
    // children are registered.
    references_ = new ArrayList();
    unmarshal(context);

    // A manifest needs at least one Reference; an element with none fails only after unmarshalling
    // has finished.
    if (references_.isEmpty()) {
      throw new MarshalException("The content of element '" + element +
                                 "' is not complete");
    }
  }


  /**
   * Creates a new ManifestImpl with the specified list of references
   * and id attribute.
   *
   * @param references a list of <code>Reference</code> objects. The list
   *                   is copied into a new internal {@link java.util.List}.
   * @param id the id attribute (may be <code>null</code>)
   */
  public ManifestImpl(List references, String id) {
    // The ReferenceImpl class object is looked up by name once and cached in the static field for
    // later copies.
    this.references_ = Utils.copyList(references, referenceImplClass != null
                                                  ? referenceImplClass
                                                  : (referenceImplClass = classForName("iaik.xml.crypto.dsig.ReferenceImpl")),
                                      "references", false, false);
    // id may be null, in which case marshalIDAttribute produces no Id attribute.
    this.id_ = id;
  }

  // *******************************************************
  // *              Protected Static Data
  // *******************************************************

  /**
   * ReferenceImpl implementation class.
   */
  static Class referenceImplClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
   * only the message.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
