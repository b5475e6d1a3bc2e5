/*
 * Declares the contract for obtaining time-stamp tokens as byte arrays from a stream, from raw
 * data or from a ready digest, for checking a token against data, and for choosing the time-stamp
 * authority address.
 */
package pl.pelritec.procertum.tst;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import pl.pelritec.procertum.exception.PKIException;

public interface UniTST {

    byte[] getTimeStamp(InputStream is) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;
    	
	byte[] getTimeStamp(byte[] data)
				throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException;
	
	/**
	 * Takes a digest the caller has already computed, so unlike the other two getters it declares
	 * no NoSuchAlgorithmException.
	 */
	byte[] getTimeStampFromHash(byte[] digest) throws UniTSTException, PKIException, MalformedURLException, IOException;
	
	void verifyTimeStamp(byte[] tsToken, byte[] data)
				throws PKIException, UniTSTException, IOException, NoSuchAlgorithmException;
	
	/**
	 * Hashes the data read from the stream with the token's digest algorithm and checks the token
	 * against that hash.
	 */
	void verifyTimeStamp(byte[] tsToken, InputStream is)
				throws PKIException, UniTSTException, IOException, NoSuchAlgorithmException;
	
	/**
	 * Declares MalformedURLException, so the address it is given may be rejected as a malformed
	 * URL.
	 */
	void setTSAURL(String tstURL) throws MalformedURLException, PKIException;

	byte[] getTimeStampTokenAuth(InputStream uploadedFileInputStream, X509Certificate cert, PrivateKey key) throws IOException, PKIException;
	
}
