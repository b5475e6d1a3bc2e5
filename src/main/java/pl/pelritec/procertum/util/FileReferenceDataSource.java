/*
 * Exposes a file as an activation data source that also carries the signing-reference details of
 * ReferenceDataSource, always identified by a reference URI.
 */
package pl.pelritec.procertum.util;

import java.io.File;

import javax.activation.FileDataSource;

import pl.pelritec.procertum.xades.SignatureType;

public class FileReferenceDataSource 
extends FileDataSource 
implements ReferenceDataSource {

	/**
	 * No constructor or setter assigns this, so getReferenceID always returns null here.
	 */
	private String referenceID 			= null;
	private String referenceURI 		= null;
	private SignatureType signatureType = null;
	private String elementsToSign		= null;
	/**
	 * Defaults to true until setBinary is called.
	 */
	private boolean binary = true;

	/**
	 * Both the file and the reference URI must be non-null; the signature type may be null.
	 */
	public FileReferenceDataSource(File file, String referenceURI, SignatureType signatureType) {
		super(file);
		if (null == file) {
			throw new IllegalArgumentException("Parameter file is null");
		}
		if (null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}
		this.referenceURI 	= referenceURI;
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
