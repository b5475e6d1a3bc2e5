package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class handles the SignaturePolicyImplied element. 
 */
public class SignaturePolicyImpliedImpl extends XadesDOMStructure {

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
     */
    public String getLocalName() {
        // The element has no content, so only its name is needed.
        return "SignaturePolicyImplied";
    }

	/**
	 * Constructor for a SignaturePolicyImpliedImpl
	 * @param context The <code>DOMCryptoContext</code> containing additional
	 * context for an unmarshalling operation
	 * @param element The DOM element that contains this structure
	 * @throws MarshalException if an exception occurs during the unmarshalling
	 * process
	 */
	public SignaturePolicyImpliedImpl(DOMCryptoContext context, Node element) 
                                                          throws MarshalException {
		super(element);
		// checks
		if(context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		unmarshal(context);
	}
	
	/**
	 * Constructor for a SignaturePolicyImpliedImpl
	 */
	public SignaturePolicyImpliedImpl() {
	}

}
