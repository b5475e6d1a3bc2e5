/*
 * Extends the activation DataSource with the signing-reference properties that
 * ByteArrayReferenceDataSource and FileReferenceDataSource implement.
 */
package pl.pelritec.procertum.util;

import javax.activation.DataSource;

import pl.pelritec.procertum.xades.SignatureType;

public interface ReferenceDataSource 
extends DataSource
{
	public String getReferenceID();
	public String getReferenceURI();
	public SignatureType getSignatureType();
	public void setElementsToSign(String elements);
	public String getElementsToSign();
	public void setBinary(boolean binary);
	public boolean isBinary();
}
