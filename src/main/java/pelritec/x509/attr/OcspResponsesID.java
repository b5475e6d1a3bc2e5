/*
 * Models an OcspResponsesID: an OcspIdentifier SEQUENCE of responder ID and producedAt time, plus
 * an optional SHA-1 hash. The two response constructors build the identifier from the basic
 * response's fields and hash an encoding. decode keeps the identifier SEQUENCE as is, and
 * getResponderID and getProducedAt read its two components back.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class OcspResponsesID implements ASN1Type {

	/**
	 * Component 0 holds the ResponderID and component 1 the producedAt GeneralizedTime; the
	 * getters depend on this order.
	 */
	private SEQUENCE responseData;
	private OCTET_STRING sha1Hash = null;
	private OCTET_STRING extraHash = null;
	
	public OcspResponsesID(ASN1Object sequence) throws CodingException {
		decode(sequence);
	}
	
	public OcspResponsesID(OCSPResponse response) throws CodingException, NoSuchAlgorithmException {
		// The outer response carries the basic response only as encoded bytes, so they are parsed
		// again to reach the responder ID and producedAt.
		BasicOCSPResponse responseData = new BasicOCSPResponse(response.getResponse().getEncoded());
		this.responseData = new SEQUENCE();
		this.responseData.addComponent(responseData.getResponderID().toASN1Object());
		this.responseData.addComponent(toGeneralizedTime(responseData.getProducedAt()));
		MessageDigest digest = AlgorithmID.sha1.getMessageDigestInstance();
		// Here the hash covers the whole OCSPResponse encoding, while the BasicOCSPResponse
		// constructor hashes only the basic response, so the two constructors give different
		// hashes for the same reply.
		this.sha1Hash  = new OCTET_STRING(digest.digest(response.getEncoded()));
	}

	public OcspResponsesID(BasicOCSPResponse responseData) throws CodingException, NoSuchAlgorithmException {
		this.responseData = new SEQUENCE();
		this.responseData.addComponent(responseData.getResponderID().toASN1Object());
		this.responseData.addComponent(toGeneralizedTime(responseData.getProducedAt()));
		MessageDigest digest = AlgorithmID.sha1.getMessageDigestInstance();
		this.sha1Hash = new OCTET_STRING(digest.digest(responseData.getEncoded()));
	}

	public void decode(ASN1Object sequence) throws CodingException {
		SEQUENCE seq = (SEQUENCE)sequence;
		int componentNum = seq.countComponents();
		responseData = (SEQUENCE)seq.getComponentAt(0);
		// The hash is optional: a one-component SEQUENCE leaves sha1Hash null, and toASN1Object
		// then writes the identifier alone.
		if (componentNum > 1){
			sha1Hash = (OCTET_STRING) seq.getComponentAt(1);
		}
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(responseData);
		if (sha1Hash!=null){
			seq.addComponent(sha1Hash);
		}
		return seq;
	}

	public byte[] getSha1HashValue() throws CodingException{
		try {
			return sha1Hash.getWholeValue();
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}

	public ResponderID getResponderID() throws CodingException{
		return new ResponderID(responseData.getComponentAt(0));
	}

	public GeneralizedTime getProducedAt(){
		// The cast expects the identifier's second component to be a GeneralizedTime.
		return (GeneralizedTime) responseData.getComponentAt(1);
	}
	
	private GeneralizedTime toGeneralizedTime(Date date){
		// HH is hour 0-23; SSS is zero-padded milliseconds, e.g. 20240101 13:05:09.007
		// gives "20240101130509.007" plus Z. The formatter uses UTC, as Z
		// marks.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss.SSS" );
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String dateStr = sdf.format( date ) + "Z";
		return new GeneralizedTime(dateStr);
	}
}
