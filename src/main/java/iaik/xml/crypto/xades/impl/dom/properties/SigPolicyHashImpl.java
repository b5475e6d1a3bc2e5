package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestMethodImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class handles the SigPolicyHash element; it is derived from DigestAlgAndValueImpl 
 * because it does not need any new property, only the element name differs. 
 *  <xsd:element name="SigPolicyHash" type="DigestAlgAndValueType"/>
 * 
 */
public class SigPolicyHashImpl extends DigestAlgAndValueImpl {
    
	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	public String getLocalName() {
		return "SigPolicyHash";
	}
	
	/**
	 * Constructor for an SigPolicyHashImpl
	 * @param context The <code>DOMCryptoContext</code> containing additional
	 * context for an unmarshalling operation
	 * @param element The DOM element that contains this structure
	 * @throws MarshalException if an exception occurs during the unmarshalling
	 * process
	 */
	public SigPolicyHashImpl(DOMCryptoContext context, Node element) throws MarshalException {
		super(element);
		// checks
		if(context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		unmarshal(context);
		
		// Both DigestMethod and DigestValue must be present after unmarshalling, otherwise the
		// element is rejected as incomplete.
		if (this.digestMethod_ == null || this.digestValue_ == null) {
			throw new MarshalException(
					"The content of element '"
					+ element
					+ "' is not complete.");
		}
	}
	
	/**
	 * Constructor for an SigPolicyHashImpl element.
	 * @param digestmethod the value of the DigestMethod element
	 * @param digestValue the value of the DigestValue element
	 */
	public SigPolicyHashImpl(DigestMethodImpl digestmethod,	byte[] digestValue) {
		super(digestmethod, digestValue);
	}
	
	/**
	 * Constructor for an SigPolicyHashImpl element, used for signature generation.
	 * @param digestmethod the DigestMethod element
	 */
	public SigPolicyHashImpl(DigestMethodImpl digestmethod) {
		// The digest value is left unset here, to be calculated later during marshalling.
		super(digestmethod);
	}
}
