package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class is used for handling *one* SigAndRefsTimeStamp element; the 
 * returned element is an XadesDOMStructure.
 */
public class SigAndRefsTimeStampImpl extends XAdESTimeStampImpl implements SigAndRefsTimeStamp {
	
	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	public String getLocalName() {
		// Only the element name and the accepts flags below differ from the shared time stamp
		// implementation.
		return "SigAndRefsTimeStamp";
	}

	/**
	 * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#includesSignatureValue()
	 */
	boolean includesSignatureValue() {
		// This time stamp covers the SignatureValue as well as the referenced properties.
		return true;
	}
	
	/**
	 * The following flags tell the base class which unsigned properties may be included in the
	 * time-stamped data; all are accepted here.
	 */
	boolean acceptsSignatureTimeStamps() {
		return true;
	}

	boolean acceptsCompleteRevocationRefs() {
		return true;
	}

	boolean acceptsCompleteCertificateRefs() {
		return true;
	}
	
	boolean acceptsAttributeRevocationRefs() {
		return true;
	}

	boolean acceptsAttributeCertificateRefs() {
		return true;
	}  
	
	/**
	 * Constructor for an SigAndRefsTimeStampImpl
	 * @param context The <code>DOMCryptoContext</code> containing additional
	 * context for an unmarshalling operation
	 * @param element The DOM element that contains this structure
	 * @throws MarshalException if an exception occurs during the unmarshalling
	 * process
	 */
	public SigAndRefsTimeStampImpl(DOMCryptoContext context, Node element) throws MarshalException {
		// The node must be stored before unmarshal reads it.
		super(element);
		// checks
		if(context == null) {
			throw new NullPointerException("Argument 'context' must not be null");
		}
		unmarshal(context);
	}
	
	/**
	 * Constructor for an SigAndRefsTimeStamp element, for signature generation.
	 * @param includes	the optional <code>Include</code> elements.
	 * @param canonicalizationMethod 	the optional <code>CanonicalizationMethodImpl</code> object. 
	 * @param id	optional ID of the SigAndRefsTimeStamp.
	 * @param tokenId	optional Id of the EncapsulatedTimeStamp element.
	 */
	public SigAndRefsTimeStampImpl(List includes, CanonicalizationMethodImpl canonicalizationMethod, 
			String id, String tokenId) {
		// tokenId is passed through to the base class unchanged.
		super(includes, canonicalizationMethod, id, tokenId);
	}	
}
