/*
 * Represents a reference to an OCSP response as an identifier plus a digest algorithm and value.
 * Marshalling fills in a missing digest value by hashing an input stream given at construction.
 * Without such a stream it hashes the octets obtained by dereferencing the identifier's URI
 * through the context's URIDereferencer. When read from XML, children arrive through
 * putChildStructure, and they are listed identifier first, then digest, for writing. Another
 * constructor derives both the identifier and the digest input from a successful basic OCSP
 * response.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponseBytes;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * This class represents the "OCSPRef" element.
 */
public class OCSPRefImpl extends XadesDOMStructure implements OCSPRef
{
	private OCSPIdentifierImpl ocspIdentifier;

	private DigestAlgAndValueImpl digestAlgAndValue;
	
	/**
	 * Set only by the stream and OCSPResponse constructors; when null, marshal dereferences the
	 * identifier's URI instead.
	 */
	private java.io.InputStream digestInputStream;

	/**
	 * Records the two recognised child types as they are reported during unmarshalling; any other
	 * child is kept only by the superclass.
	 */
	protected void putChildStructure (iaik.xml.crypto.dom.DOMStructure newChild) throws MarshalException
	{
		super.putChildStructure(newChild);
		if (newChild instanceof OCSPIdentifierImpl)
		{
			ocspIdentifier = (OCSPIdentifierImpl) newChild;
		}
		else if (newChild instanceof DigestAlgAndValueImpl)
		{
			digestAlgAndValue = (DigestAlgAndValueImpl) newChild;
		}
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
	{
		Node root = super.marshal(context, parent, nextSibling);
		// A digest value already present, whether read from XML or supplied by the caller, is left
		// untouched; only a missing value triggers hashing.
		if (digestAlgAndValue != null && digestAlgAndValue.getDigestValue() == null)
		{
			// we need to calculate the digest
			try
			{
			  java.io.InputStream dIn = digestInputStream;
				// use the digest input stream, if one was given
				if (dIn == null)
				{
				  // otherwise dereference the URI of the OCSP identifier
				  Data data = getDigestInputData(context); 
				  // Only octet stream data can be hashed; any other Data kind returned by the
				  // dereferencer aborts marshalling.
				  if (!(data instanceof OctetStreamData))
				  {
				    throw new MarshalException("Failed to calculate OCSP response digest. Digest input must be octets.");
				  }
				  dIn = ((OctetStreamData)data).getOctetStream();
				}
        // Hashes dIn with the stored digest method; both failure types below are wrapped as
        // MarshalException with the cause kept.
        digestAlgAndValue.calculateAndAppendDigestValue(context, dIn);
			}
			catch (XMLSignatureException e)
			{
				throw new MarshalException(
						"Failed to calculate OCSP response digest.", e);
			}
			catch (IOException e1)
			{
				throw new MarshalException(
						"Failed to calculate OCSP response digest.", e1);
			}
		}
		return root;
	}

	public OCSPIdentifier getOCSPIdentifier()
	{
		return ocspIdentifier;
	}

	public String getLocalName()
	{
		return "OCSPRef";
	}

	public Data getDigestInputData(XMLCryptoContext context) throws XMLSignatureException
	{
		// Prefers the context's dereferencer and otherwise falls back to the library's own
		// URIDereferencerImpl.
		URIDereferencer dereferencer = ((context.getURIDereferencer() != null) ? context.getURIDereferencer() :
		  new iaik.xml.crypto.utils.URIDereferencerImpl());
    if (dereferencer == null)
    {
      throw new XMLSignatureException("No URIDereferencer set in provider");
    }
    try
    {
      // The identifier itself is the reference being resolved, so its URI attribute decides what
      // is fetched.
      return dereferencer.dereference(ocspIdentifier, context);
    }
    catch (URIReferenceException e)
    {
      throw new XMLSignatureException("Failed to dereference URI '"	+ ocspIdentifier.getURI() + "'. ", e);
    }
	}

	public DigestAlgAndValue getDigestAlgAndValue()
	{
		return digestAlgAndValue;
	}

	protected List getChildStructures ()
	{
		// The identifier is added before the optional digest element, which fixes their order in
		// the output.
		List children = super.getChildStructures();
		
		// add them in the right order
		children.add(ocspIdentifier);
		if (digestAlgAndValue != null)
		{
		  children.add(digestAlgAndValue);
		}
		return children;
	}
	
	public OCSPRefImpl (DOMCryptoContext context, Node ocspRef) throws MarshalException
	{
    super(ocspRef);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
	}

	public OCSPRefImpl (OCSPIdentifierImpl ocspIdentifier, DigestAlgAndValueImpl digestAlgAndValue)
	{
		if (ocspIdentifier == null)
		{
			throw new NullPointerException(
					"Argument 'ocspIdentifier' must not be null");
		}
		this.ocspIdentifier = ocspIdentifier;
		this.digestAlgAndValue = digestAlgAndValue;
	}
	
	public OCSPRefImpl (OCSPIdentifierImpl ocspIdentifier, DigestMethodImpl digestMethod, java.io.InputStream digestInputStream)
	{
		if (ocspIdentifier == null)
		{
			throw new NullPointerException(
					"Argument 'ocspIdentifier' must not be null");
		}
    if (digestMethod == null)
    {
      throw new NullPointerException(
          "Argument 'digestMethod' must not be null.");
    }
    // Only the algorithm is known here; computing the value is left to marshal, which hashes
    // digestInputStream when no value is set.
    this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
    
		this.ocspIdentifier = ocspIdentifier;
		this.digestInputStream = digestInputStream;
	}
	
	public OCSPRefImpl (OCSPResponse ocspResponse, DigestMethodImpl digestMethod, String uri)
	{
	  if (digestMethod != null)
	  {
	    this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
	  }
	  if (ocspResponse == null)
	  {
	    throw new NullPointerException("Argument 'ocspResponse' must not be null");
	  }
	  if (ocspResponse.getResponseStatus() != OCSPResponse.successful)
	  {
	    throw new IllegalArgumentException("Argument 'ocspResponse', response status must be 'successful'");
	  }
	  // Only basic OCSP responses are accepted, since the responder ID and production time below
	  // are read from one.
	  ResponseBytes rb = ocspResponse.getResponseBytes();
	  if (!rb.getResponseType().equals(BasicOCSPResponse.responseType))
	  {
	    throw new IllegalArgumentException("Argument 'ocspResponse', response type must be 'BasicOCSPResponse'");
	  }
	  BasicOCSPResponse ocspRespData = (BasicOCSPResponse) rb.getResponse();
	  // The responder is identified by name, and the response's production time becomes the
	  // identifier's ProducedAt.
	  String responderIdName = ocspRespData.getResponderID().getName().getName();
	  Date producedAt = ocspRespData.getProducedAt();
    // A null uri is allowed and only leaves the URI attribute out.
    this.ocspIdentifier = new OCSPIdentifierImpl(responderIdName, producedAt, uri);
    
    // the digest is calculated during marshalling,
    // so keep the encoded response as digest input
    this.digestInputStream = new java.io.ByteArrayInputStream(ocspResponse.getEncoded());
	}
}
