package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class is used to handle a SigPolicyQualifiersList element; the returned
 * element is an XadesDOMStructure.
 * 
 * <xsd:element name="SigPolicyQualifiers">
 * <xsd:complexType>
 * <xsd:sequence>
 * <xsd:element name="SigPolicyQualifier" type="AnyType"
 * maxOccurs="unbounded"/>
 * </xsd:sequence>
 * </xsd:complexType>
 * </xsd:element>
 */
public class SigPolicyQualifiersListImpl extends XadesDOMStructure  {

    /** The List of SigPolicyQualifier */
    protected List sigPolicyQualifiers_ = new ArrayList();
    
    /**
     * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
	protected void putChildStructure(DOMStructure object) throws MarshalException {
		// The superclass records the child first; this class additionally keeps qualifiers in its
		// own list.
		super.putChildStructure(object);

		if (object instanceof SigPolicyQualifier) {
            // Any other SigPolicyQualifier implementation causes a ClassCastException here.
            this.sigPolicyQualifiers_.add((SigPolicyQualifierImpl)object);  
			return;
		}
	}
    
    /**
     * This method returns a List of <code>SigPolicyQualifier</code>s.
     * 
     * @return an immutable <code>List</code> of
     *         <code>SigPolicyQualifier</code> objects
     */
    public List getSigPolicyQualifiers() {
        // The view is read-only, but it reflects later changes to the backing list.
        return Collections.unmodifiableList(this.sigPolicyQualifiers_);
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
     */
    public String getLocalName() {
        return "SigPolicyQualifiers";
    }
    
	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
	 */
	protected List getChildStructures() {
		List structures = super.getChildStructures();
		if (!this.sigPolicyQualifiers_.isEmpty()) {
			// Qualifiers come after any structures from the superclass, which gives the marshalled
			// element order.
			structures.addAll(this.sigPolicyQualifiers_);
		}
		return structures;
	}
    
    /**
     * Constructor for an SigPolicyQualifiersListImpl
     * @param context The <code>DOMCryptoContext</code> containing additional
     * context for an unmarshalling operation
     * @param element The DOM element that contains this structure
     * @throws MarshalException if an exception occurs during the unmarshalling
     * process
     */
    public SigPolicyQualifiersListImpl(DOMCryptoContext context, Node element) throws MarshalException {
        super(element);
        if(context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
    }
    
	/**
	 * Constructor for a SigPolicyQualifiers element.
	 * @param sigPolicyQualifiers	list containing every sub-element
	 */
	public SigPolicyQualifiersListImpl(List sigPolicyQualifiers) {
		// The caller's list is stored without copying, so later changes to it are seen here.
		this.sigPolicyQualifiers_ = sigPolicyQualifiers;
	}

}
