package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class handles the SignaturePolicyIdentifier element; the returned element
 * is an XadesDOMStructure.
 * 
 *  SignaturePolicyIdentifier:
 * 
 * Contains the identifier of the explicit or implicit policy under
 * which the signature was generated or has to be validated.
 * 
 * <xsd:element name="SignaturePolicyIdentifier">
 * <xsd:complexType>
 * <xsd:choice>
 * <xsd:element name="SignaturePolicyId" type="SignaturePolicyId"/>
 * <xsd:element name="SignaturePolicyImplied"/>
 * </xsd:choice>
 * </xsd:complexType>
 * </xsd:element>
 */
public class SignaturePolicyIdentifierImpl extends XadesDOMStructure implements SignaturePolicyIdentifier {

    /** SignaturePolicyId; null if the signature policy is implied */
	private SignaturePolicyId signaturePolicyId;   
	
	/** implied policy */
	private SignaturePolicyImpliedImpl impliedPolicy;
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Throws if no policy id is set and isImplied is somehow false; as written, isImplied
		// covers that case.
		return this.isImplied()?
				"SignaturePolicyIdentifier : SignaturePolicyImplied": 
					 "SignaturePolicyIdentifier : " + this.signaturePolicyId.toString();
	}
    
    /**
     * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
	protected void putChildStructure(DOMStructure object) throws MarshalException {
		super.putChildStructure(object);

		if (object instanceof SignaturePolicyId) {
			this.signaturePolicyId = (SignaturePolicyId)object;
			return;
		}
		if (object instanceof SignaturePolicyImpliedImpl) {
            // The implied element is kept so that it can be marshalled again.
            this.signaturePolicyId = null;
            this.impliedPolicy = (SignaturePolicyImpliedImpl)object;
            return;
		}
	}
	
	/**
	 * @see iaik.xml.crypto.xades.SignaturePolicyIdentifier#isImplied()
	 */
	public boolean isImplied() {
		// Implied simply means no SignaturePolicyId is present.
		return (this.signaturePolicyId == null);
	}
	
    /**
     * Returns the SignaturePolicyId
     * 
     */
    public SignaturePolicyId getSignaturePolicyId() {
        return this.signaturePolicyId;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
     */
    public String getLocalName() {
        return "SignaturePolicyIdentifier";
    }
    
	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
	 */
	protected List getChildStructures() {
		List structures = super.getChildStructures();
		if (this.signaturePolicyId != null) {
			structures.add(this.signaturePolicyId);
		} else {
			// The implied element is set by the generation constructor or by unmarshalling.
			structures.add(this.impliedPolicy);
		}
		return structures;
	}

    /**
     * Constructor for a SignaturePolicyIdentifierImpl
     * @param context The <code>DOMCryptoContext</code> containing additional
     * context for an unmarshalling operation
     * @param element The DOM element that contains this structure
     * @throws MarshalException if an exception occurs during the unmarshalling
     * process
     */
    public SignaturePolicyIdentifierImpl(DOMCryptoContext context, Node element) throws MarshalException {
        super(element);
        
        // checks
        if(context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
    }

	/**
     * Constructor for a SignaturePolicyIdentifierImpl
     * 
	 * @param signaturePolicyId
	 *            a <code>SignaturePolicyId</code>; null if
	 *            SignaturePolicyImplied
     */
    public SignaturePolicyIdentifierImpl(SignaturePolicyId signaturePolicyId) {
    	if (signaturePolicyId != null) {
	    	this.signaturePolicyId = signaturePolicyId;
    	}
    	else {
    		// A null id means implied, so an empty SignaturePolicyImplied element is created for
    		// marshalling.
    		this.impliedPolicy = new SignaturePolicyImpliedImpl();
    	}
    }
}
