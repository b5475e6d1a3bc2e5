/*
 * Models an XML Signature SignatureProperties element that holds one or more SignatureProperty
 * structures and an optional Id. It is built in one of two ways. From values, the list goes
 * through Utils.copyList, checked against SignaturePropertyImpl. From a DOM node,
 * unmarshal(context) reads the Id in unmarshalAttributes, and each child handed to
 * putChildStructure that is a SignatureProperty is appended to signatureProperties_. For output,
 * getChildStructures supplies the properties and marshalIDAttribute supplies the Id.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Implementation of {@link SignatureProperties SignatureProperties} interface.
 * </p>
 */
public class SignaturePropertiesImpl extends XmldsigDOMStructure implements SignatureProperties {
	/**
	 * Filled on first use by the list-based constructor; the conditional expression there loads
	 * the class once and reuses it for later instances.
	 */
	static Class signaturePropertyClass;
    protected List signatureProperties_;
    protected String id_;

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, so it can be called inside
     * an argument expression of a constructor that declares no exceptions.
     */
    static Class loadClass(String name) {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /**
     * Builds a new list on every call, so callers can add to it without changing
     * signatureProperties_; order follows the property list.
     */
    protected List getChildStructures(){
        List children = new ArrayList();

        if(!signatureProperties_.isEmpty())
            children.addAll(signatureProperties_);

        return children;
    }

    public String getId() {
        return id_;
    }

    /**
     * <p>Returns the local name.</p>
     * @return the XML tag of the XMLStructure
     */
    public String getLocalName() {
        return "SignatureProperties";
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element){
        super.marshalIDAttribute(context, element);
        // Without an Id no attribute is created and null is returned.
        if(id_ != null){
            Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id") ;
            idAttr.setValue( id_);
            return idAttr;
        } else {
            return null;
        }
    }

    protected void putChildStructure(DOMStructure child) throws MarshalException {
      super.putChildStructure(child);

      // Children that are not SignatureProperty go only to the superclass and are not kept here,
      // so they do not count toward the completeness check in the DOM constructor.
      if(child instanceof SignatureProperty){
        signatureProperties_.add(child);
        return;
      }
    }

  /**
   * @return an unmodifiable list of {@link SignatureProperty SignatureProperty} objects
   */
    public List getProperties() {
        // Read-only view over the live list: callers see later additions but cannot modify it.
        return Collections.unmodifiableList(signatureProperties_);
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException{
        super.unmarshalAttributes(attrs, context);
        id_ = unmarshalIDAttribute(attrs, context, "Id");
    }

    /**
     * <p>Creates a new <code>SignaturePropertiesImpl</code> instance from
     * information in a DOM node that complies with the schema
     * definition.</p>
     * <p>This method is used during the unmarshalling and parsing of a XML Signature.</p>
     * @param context DOMCryptoContext
     * @param elem a DOM node
     * @exception MarshalException if no information can be retrieved
     */
    public SignaturePropertiesImpl(DOMCryptoContext context, Node elem) throws MarshalException {
        super(elem);
        if(context == null)
            throw new NullPointerException("Argument 'context' must not be null.");

        // Created before unmarshal so that putChildStructure, which appends to it, has a list to
        // fill.
        signatureProperties_ = new ArrayList();

        unmarshal(context);

        // At least one SignatureProperty is required; an element whose only children are of other
        // kinds ends here with a MarshalException.
        if(signatureProperties_.isEmpty())
            throw new MarshalException("The content of element '" + elem + "' is not complete.");
    }

    /**
     * <p>Creates a new SignaturePropertiesImpl object.</p>
     * @param properties a list of {@link SignatureProperty SignatureProperty} objects
     * @param id may be <code>null</code>
     */
    public SignaturePropertiesImpl(List properties, String id) {
        // The null check and assignment load SignaturePropertyImpl only the first time any
        // instance is built this way.
        this.signatureProperties_ = Utils.copyList(properties, (signaturePropertyClass == null) ?
            signaturePropertyClass = loadClass("iaik.xml.crypto.dsig.SignaturePropertyImpl") : signaturePropertyClass, "signatureProperties", false, false);
        this.id_ = id;
    }
}
