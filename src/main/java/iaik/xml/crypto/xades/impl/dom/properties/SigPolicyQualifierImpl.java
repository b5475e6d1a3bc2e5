package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigPolicyQualifier;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class handles a SigPolicyQualifierImpl element. 
 * The returned element is an XadesDOMStructure.
 * 
 * <xs:complexType name="AnyType">
 * <xs:sequence maxOccurs="unbounded">
 * <xs:any namespace="##any" processContents="lax"/>
 * </xs:sequence>
 * </xs:complexType>
 * ...
 * <xsd:element name="SigPolicyQualifier" type="AnyType" maxOccurs="unbounded"/>
 * 
 */
public class SigPolicyQualifierImpl extends AnyType 
														implements SigPolicyQualifier {
  
	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	public String getLocalName() {
		// Content handling is inherited from AnyType; only the element name differs.
		return "SigPolicyQualifier";
	}
	
	/**
	 * Constructor for an SigPolicyQualifierImpl
	 * @param context The <code>DOMCryptoContext</code> containing additional
	 * context for an unmarshalling operation
	 * @param element The DOM element that contains this structure
	 * @throws MarshalException if an exception occurs during the unmarshalling
	 * process
	 */
	public SigPolicyQualifierImpl(DOMCryptoContext context, Node element) throws MarshalException {
		super(element);
		// checks
		if(context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		// The node must be stored before unmarshal reads it.
		unmarshal(context);
	}
	
	/**
	 * Constructor for a SigPolicyQualifierImpl  element.
	 * @param content	list of elements
	 */
	public SigPolicyQualifierImpl(List content) {
		super(content);
	}

}
