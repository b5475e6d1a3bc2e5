/*
 * Wraps bytes read from a stream as a mail data source that also carries the signing-reference
 * details of the ReferenceDataSource contract. Each object is identified either by a reference URI
 * or by a reference ID, depending on the constructor used, and the other one stays null. The
 * signature type is fixed at construction. The elements to sign and the binary flag can be set
 * afterwards.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.util.ByteArrayDataSource;

import pl.pelritec.procertum.xades.SignatureType;

public class ByteArrayReferenceDataSource 
extends ByteArrayDataSource 
implements ReferenceDataSource {

	/**
	 * Set only by the URI constructor; it stays null when the object is built with a reference ID
	 * or by the stream-only constructor.
	 */
	private String referenceURI 		= null;
	private String referenceID 			= null;
	private SignatureType signatureType	= null;
	private String elementsToSign		= null;
	
	/**
	 * Defaults to true until setBinary is called.
	 */
	private boolean binary = true;

	// the content type argument is not used; the data source is created without one
	public ByteArrayReferenceDataSource(InputStream is, String contentType) 
	throws IOException {
		super(is, null);
		if (null == is) {
			throw new IllegalArgumentException("Parameter stream is null");
		}
	}

	/**
	 * Requires a non-null reference URI; the signature type may be null.
	 */
	public ByteArrayReferenceDataSource(InputStream is, String referenceURI, 
			SignatureType signatureType) throws IOException {
		super(is, null);
		if (null == is) {
			throw new IllegalArgumentException("Parameter stream is null");
		}
		if (null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}
		this.referenceURI 	= referenceURI;
		this.signatureType 	= signatureType;
	}

	/**
	 * Delegates with a null signature type.
	 */
	public ByteArrayReferenceDataSource(String referenceID, InputStream is) 
	throws IOException {
		this(referenceID, is, null);
	}

	/**
	 * Requires a non-null reference ID and leaves referenceURI null.
	 */
	public ByteArrayReferenceDataSource(String referenceID, InputStream is, 
			SignatureType signatureType) throws IOException {
		super(is, null);
		if (null == referenceID) {
			throw new IllegalArgumentException("Parameter referenceID is null");
		}
		if (null == is) {
			throw new IllegalArgumentException("Parameter stream is null");
		}
		this.referenceID 	= referenceID;
		this.signatureType 	= signatureType;
	}
	
	public String getReferenceID() {
		return referenceID;
	}

	public String getReferenceURI() {
		return referenceURI;
	}

	public SignatureType getSignatureType() {
		return signatureType;
	}

	/**
	 * Not validated, so null is stored and later returned as is by getElementsToSign.
	 */
	public void setElementsToSign(String elements) {
		elementsToSign = elements;
	}

	public String getElementsToSign() {
		return elementsToSign;
	}

	public void setBinary(boolean binary) {
		this.binary = binary;
	}

	public boolean isBinary() {
		return binary;
	}
	
}
