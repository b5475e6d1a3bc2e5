package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.TransformsImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.SPURI;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class handles SignaturePolicyId element; the returned element is an
 * XadesDOMStructure.
 * 
 * SignaturePolicyId:
 * 
 * This element identifies the model of the signature policy and the location
 * where the policy can be obtained.
 * 
 * <xs:complexType name="SignaturePolicyId"> <xs:sequence> <xs:element
 * name="SigPolicyId" type="xades:ObjectIdentifierType"/> <xs:element
 * ref="ds:Transforms" minOccurs="0"/> <xs:element name="SigPolicyHash"
 * type="xades:DigestAlgAndValueType"/> <xs:element name="SigPolicyQualifiers"
 * minOccurs="0"> <xs:complexType> <xs:sequence> <xs:element
 * name="SigPolicyQualifier"type="xades:AnyType"maxOccurs="unbounded"/>
 * </xs:sequence> </xs:complexType> </xs:element> </xs:sequence> </xs:complexType>
 */
public class SignaturePolicyIdImpl extends XadesDOMStructure implements SignaturePolicyId {

    /** The optional list of Transforms */
    private TransformsImpl transforms; 

    /** The ObjectIdentifier */
    private ObjectIdentifierImpl policyId;

    /** The signature policy hash */
    private SigPolicyHashImpl policyHash; 

    /** The SigPolicyQualifiers */
    private SigPolicyQualifiersListImpl qualifiersList;
    
    /** The data representing the policy document */
    private Data policyDocument;
    
    /** The digest of the policy data */
    private byte[] signaturePolicyDigest;  
    
    /**
	 * Validates the signature policy hash. The signature policy value is
	 * referenced be one of the SPURI objects.
	 * 
	 * @param context
	 *            The context for validation
	 * @param policyDocumentData
	 *            <code>Data</code> the policy document data. If null the data
	 *            is dereferenced using the internal SPURI objects.
	 * @return <code>true</code> if the signature policy hash is valid,
	 *         otherwise <code>false</code>
	 * @throws XMLSignatureException
	 *             if there is a problem checking the validity
	 */
    public boolean validate(XMLCryptoContext context, Data policyDocumentData) throws XMLSignatureException {
        // The computed digest is cached, so later calls skip dereferencing and only compare; the
        // policyDocumentData argument is then ignored.
        if (this.signaturePolicyDigest == null) {
			Data spurisData = policyDocumentData;
        	
			// distribute the namespace declarations of this element before canonicalization
			Element spElem = (Element)this.getNode();
			// Inherited namespace declarations are copied onto the element first, so that the
			// canonical form matches the standalone policy.
			List namespacesList = DOMUtils.distributeNSDeclarations(spElem);
			try {

			// check the SPURIs
			if (spurisData == null) {
				// With no data given, the first SPURI that can be dereferenced is used.
				spurisData = dereferenceSPURIs(context);
				if (spurisData == null) {
					throw new XMLSignatureException("Failed to validate signature policy hash."
									+ " Could not dereference any SPURI.");
				}
			}
			try {
				// apply the transforms
				if (this.transforms != null) {
			        spurisData = this.transforms.applyTransforms(context, spurisData);
				}
				// Octet data is hashed as is; any other data is first canonicalised with inclusive
				// C14N.
				if(spurisData instanceof OctetStreamData) {
				}
				else {
					spurisData = TransformService.getInstance(
						CanonicalizationMethod.INCLUSIVE, "DOM").transform(spurisData, context);
				}
				// The cast holds because the inclusive C14N transform yields octet data.
				this.signaturePolicyDigest = this.policyHash.calculateDigestValue(
						((OctetStreamData)spurisData).getOctetStream(), context);
			}
			catch (NoSuchAlgorithmException nsae) {
				throw new XMLSignatureException(nsae);
			}
			catch (TransformException te) {
				throw new XMLSignatureException(te);
			}
			catch (IOException ioe) {
				throw new XMLSignatureException(ioe);
			}
			
			}
			finally {
				// remove the distributed namespaces 
				DOMUtils.withdrawDistributedNSDeclarations(spElem, namespacesList);
			}
    	}
		// check the validity
       return (this.policyHash.getDigestValue() != null)?
    		   Arrays.equals(this.policyHash.getDigestValue(), this.signaturePolicyDigest):
    			   false;                                              
    }
  
    /**
     * Each recognised child type fills its own field; a repeated child replaces the earlier one.
     */
    protected void putChildStructure(DOMStructure object) throws MarshalException {
		super.putChildStructure(object);

		if (object instanceof ObjectIdentifierImpl) {
			this.policyId = (ObjectIdentifierImpl)object;
			return;
		}
		if (object instanceof TransformsImpl) {
			this.transforms = (TransformsImpl)object;
			return;
		}
		if (object instanceof SigPolicyHashImpl) {
            this.policyHash = (SigPolicyHashImpl)object;
			return;
		}
		if (object instanceof SigPolicyQualifiersListImpl) {
			this.qualifiersList = (SigPolicyQualifiersListImpl)object;
			return;
		}
	}
    
	/**
	 * Marshals this structure and calculates the signature policy hash
	 * if it is not set yet.
	 * 
	 * @throws MarshalException if marshalling or the hash calculation fails
	 */
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Node signaturePolicyIdNode = super.marshal(context, parent, nextSibling);  
        // The hash is computed only when no digest value is set; a preset value is kept as is.
        if (this.policyHash.getDigestValue() == null) {
			try {
	            if (this.policyDocument == null) {
	            	Data dereferencedPolicyDocument = null;
	            	URIDereferencer uriDereferencer;
	            	if (context.getURIDereferencer() != null) {
	            		uriDereferencer = context.getURIDereferencer();
	            	}
	            	else {
	            		uriDereferencer = new URIDereferencerImpl();
	            	}
	            	
					try {
						// The SigPolicyId identifier is tried first; a URIReferenceException just
						// falls through to the SPURIs.
						dereferencedPolicyDocument = uriDereferencer.dereference(
								(IdentifierImpl)this.policyId.getIdentifer(), context);
					}
					catch (URIReferenceException e) {
					}
					if (dereferencedPolicyDocument == null) {    
	                     // The SPURIs are the fallback when the identifier cannot be dereferenced.
	                     dereferencedPolicyDocument = dereferenceSPURIs(context);
						if (dereferencedPolicyDocument == null) {
							throw new MarshalException("Failed to calculate signature policy hash."
									+ " Could not dereference any SPURI(s).");
						}
	               }

					// The dereferenced document is cached; the transforms are applied below in
					// either case.
					this.policyDocument = dereferencedPolicyDocument;
	            }

				Data policyData = this.policyDocument;
				// apply the transforms
				if (this.transforms != null) {
					policyData = this.transforms.applyTransforms(context, policyData);
				}
				if(policyData instanceof OctetStreamData) {
				}
				else {	
					// Non-octet data is canonicalised with inclusive C14N, the same way validate
					// does it, so both compute the same digest.
					policyData = TransformService.getInstance(
						CanonicalizationMethod.INCLUSIVE, "DOM").transform(policyData, context);
				}

				this.policyHash.calculateAndAppendDigestValue(context,
						((OctetStreamData)policyData).getOctetStream());
			}
            catch (XMLSignatureException e) {
            	throw new MarshalException("Failed to calculate signature policy hash. "
            			+ e.getMessage(), e);
            }
            catch (TransformException te) {
            	throw new MarshalException("Failed to calculate signature policy hash. "
            			+ te.getMessage(), te);
            }
            catch (NoSuchAlgorithmException nsae) {
            	throw new MarshalException("Failed to calculate signature policy hash. "
            			+ nsae.getMessage(), nsae);
            }
            catch (MarshalException me) {
            	// This also wraps the MarshalException thrown above when no SPURI could be
            	// dereferenced.
            	throw new MarshalException("Failed to calculate signature policy hash. "
            			+ me.getMessage(), me);
            }
            catch (IOException ioe) {
            	throw new MarshalException("Failed to calculate signature policy hash. "
            			+ ioe.getMessage(), ioe);
            }
        }
        return signaturePolicyIdNode;  
    }
    
    /**
     * Returns the transforms.
     */
    public List getTransforms() {
    	// Without transforms an empty, read-only list is returned, never null.
    	return (this.transforms != null)? 
    			this.transforms.getTransforms() : Collections.unmodifiableList(new ArrayList(0));
    }
    
    /**
     * Returns the SigPolicyQualifiers.
     */
    public List getSignaturePolicyQualifiers() {
        return (this.qualifiersList != null)? 
        		this.qualifiersList.getSigPolicyQualifiers() : Collections.unmodifiableList(new ArrayList());
    }
    
    /**
     * @see iaik.xml.crypto.xades.SignaturePolicyId#getSigPolicyId()
     */
    public ObjectIdentifier getSigPolicyId() {
        return this.policyId;
    }
    
    /**
     * @see iaik.xml.crypto.xades.SignaturePolicyId#getSigPolicyHash()
     */
    public DigestAlgAndValue getSigPolicyHash() {
        return this.policyHash;
    }
    
	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
	 */
	public String getLocalName() {
		return "SignaturePolicyId";
	}
	
	/**
	 * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
	 */
	protected List getChildStructures() {
		List structures = super.getChildStructures(); 
		// The order SigPolicyId, Transforms, SigPolicyHash, SigPolicyQualifiers follows the schema
		// sequence.
		structures.add(this.policyId);
		if (this.transforms != null) {
			structures.add(this.transforms);
		}
		if (this.policyHash != null) {
			structures.add(this.policyHash);
		}
		if (this.qualifiersList != null) {
			structures.add(this.qualifiersList);
		}
		return structures;
	}
	
	/**
	 * Dereferences the SPURIs of the SigPolicyQualifiers in order and returns
	 * the data of the first one that can be dereferenced, or null.
	 */
	protected Data dereferenceSPURIs(XMLCryptoContext context) throws XMLSignatureException {
		if (this.qualifiersList == null) {
    		return null;
    	}
		// find the SPURIs
		List allSPURIs = new ArrayList();
		List sigPolicyQualifiers = this.qualifiersList.getSigPolicyQualifiers();
		for (Iterator iter = sigPolicyQualifiers.iterator(); iter.hasNext(); ) {
			Object sigPolicyQualifier = iter.next();
			// Only SPURI objects directly inside qualifier content are collected; all other
			// content is skipped.
			if (sigPolicyQualifier instanceof SigPolicyQualifier) {
				List qualifierContent = ((SigPolicyQualifier)sigPolicyQualifier).getContent();
				for (Iterator it = qualifierContent.iterator(); it.hasNext(); ) {
					Object elem = it.next();
					if (elem instanceof SPURI) {
						allSPURIs.add(elem);
					}
				}
			}
		}
		if (allSPURIs.isEmpty()) {
			return null;
		}
		URIDereferencer uriDereferencer;
    	if (context.getURIDereferencer() != null) {
    		uriDereferencer = context.getURIDereferencer();
    	}
    	else {
    		uriDereferencer = new URIDereferencerImpl();
    	}

		if(uriDereferencer == null) {
			throw new XMLSignatureException("No URIDereferencer set in provider");
		}
		
		Data spurisData = null;
		// The loop stops at the first SPURI that dereferences; failures are swallowed and the next
		// one is tried.
		for(Iterator iter = allSPURIs.iterator(); iter.hasNext() && spurisData == null;) {
			// Any other SPURI implementation causes a ClassCastException here.
			SPURIImpl spuri = (SPURIImpl)iter.next();
			try {
				spurisData = uriDereferencer.dereference(spuri, context);
			}
			catch (URIReferenceException ure) {
			}
		}
		return spurisData;
	}
	
    /**
     * Constructor for an SignaturePolicyIdImpl
     * @param context The <code>DOMCryptoContext</code> containing additional
     * context for an unmarshalling operation
     * @param element The DOM element that contains this structure
     * @throws MarshalException if an exception occurs during the unmarshalling
     * process
     */
    public SignaturePolicyIdImpl(DOMCryptoContext context, Node element) throws MarshalException {
        super(element);
        // checks
        if(context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
        
		// SigPolicyId and SigPolicyHash are mandatory in the schema; Transforms and qualifiers may
		// be absent.
		if ((this.policyId == null || this.policyHash == null)) {
			throw new MarshalException(
					"The content of element '"
					+ element
					+ "' is not complete.");
		}
    }
    
	/**
     * Constructor for a SignaturePolicyIdImpl structure.
     * 
     * @param sigPolicyId
     *            the value of the SigPolicyId element
     * @param transforms
     *            a List of <code>TransformImpl</code>s
     * @param sigPolicyHash
     *            the value of the SigPolicyHash element
     * @param sigPolicyQualifiers
     *            a List of <code>SigPolicyQualifierImpl</code>s
     */
	public SignaturePolicyIdImpl(ObjectIdentifierImpl sigPolicyId, List transforms, 
			SigPolicyHashImpl sigPolicyHash, List sigPolicyQualifiers) {
        if (sigPolicyId == null) {
            throw new NullPointerException("Argument 'sigPolicyId' must not be null.");
        }
        this.policyId = sigPolicyId;
        // The shared ObjectIdentifier type is renamed so it marshals as SigPolicyId.
        this.policyId.setLocalName("SigPolicyId");
        
        // An empty transforms list is treated like null, so no empty Transforms element is
        // written.
        if (transforms != null && !transforms.isEmpty()) {
            this.transforms = new TransformsImpl(transforms);
        }
        
        if (sigPolicyHash == null) {
            throw new NullPointerException("Argument 'sigPolicyHash' must not be null.");
        }
        this.policyHash = sigPolicyHash;
        
        if (sigPolicyQualifiers != null && !sigPolicyQualifiers.isEmpty()) {
            this.qualifiersList = new SigPolicyQualifiersListImpl(sigPolicyQualifiers);
        }
	}
	
	/**
     * Constructor for a SignaturePolicyIdImpl, intended for signature generation.
     * 
     * @param sigPolicyId
     * 				the value of the SigPolicyId element
     * @param transforms
     * 				a List of the <code>TransformImpl</code>s
     * @param digestMethod
     * 				the DigestMethod, used to generate the SigPolicyHash
     * @param policyDocument
     * 				the policy Document
     * @param sigPolicyQualifiers
     * 				a List of <code>SigPolicyQualifierImpl</code>s
     */
	public SignaturePolicyIdImpl(ObjectIdentifierImpl sigPolicyId, List transforms, 
			DigestMethodImpl digestMethod, Data policyDocument, List sigPolicyQualifiers) {
		if (sigPolicyId == null) {
	        throw new NullPointerException("Argument 'sigPolicyId' must not be null");
	    }
	    this.policyId = sigPolicyId;
	    this.policyId.setLocalName("SigPolicyId");
	    
	    if (transforms != null && !transforms.isEmpty()) {
            this.transforms = new TransformsImpl(transforms);
        }
	    
	    if (digestMethod == null) {
			throw new NullPointerException("Argument 'digestMethod' must not be null");
	    }
	    // The hash starts without a value, which makes marshal compute it.
	    this.policyHash = new SigPolicyHashImpl(digestMethod);	            
	    
	    // This may be null; marshal then dereferences the identifier or the SPURIs.
	    this.policyDocument = policyDocument;
	    if (sigPolicyQualifiers != null && !sigPolicyQualifiers.isEmpty()) {
            this.qualifiersList = new SigPolicyQualifiersListImpl(sigPolicyQualifiers);
        }           
		
	}
}
