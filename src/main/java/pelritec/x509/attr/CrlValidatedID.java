/*
 * Models one CrlValidatedID, keeping only its crlHash: either a bare SHA-1 OCTET STRING or an
 * algorithm-plus-value pair for another hash. The CRL constructor computes the SHA-1 form over the
 * CRL's DER encoding. decode picks the form by the type of the first component, and toASN1Object
 * writes sha1Hash when set and otherwise the other-hash pair.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;

public class CrlValidatedID implements ASN1Type {

	private OCTET_STRING sha1Hash = null;
	/**
	 * Set only together with otherHashValue, and only by decode; no path here sets both this pair
	 * and sha1Hash.
	 */
	private AlgorithmID otherHashAlgorithm;
	private OCTET_STRING otherHashValue = null;
	private SEQUENCE extensions = null;
	
	public CrlValidatedID(ASN1Object sequence) throws CodingException{
		decode(sequence);
	}
	
	public CrlValidatedID(X509CRL crl) throws NoSuchAlgorithmException, CRLException, CodingException{
		MessageDigest digest = AlgorithmID.sha1.getMessageDigestInstance();
		sha1Hash = new OCTET_STRING(digest.digest(crl.getEncoded()));
	}

	/**
	 * Sequence has form:
	 *  CrlValidatedID ::= SEQUENCE {
			crlHash		OtherHash,
			crlIdentifier	CRLIdentifier				
	 *	}
	 *	
	 *	Important, crlIdentifier field is NOT SUPPORTED !
	 */
	public void decode(ASN1Object sequence) throws CodingException {
		SEQUENCE seq = (SEQUENCE)sequence;
		// Only component 0 is read; a crlIdentifier, if present, is dropped and will not appear
		// when re-encoded. If the first component is neither type, no field is set.
		if (seq.getComponentAt(0) instanceof OCTET_STRING){
			this.sha1Hash = (OCTET_STRING) seq.getComponentAt(0);
		}else{
			if (seq.getComponentAt(0) instanceof SEQUENCE){
				SEQUENCE otherHash = (SEQUENCE) seq.getComponentAt(0);
				this.otherHashAlgorithm = new AlgorithmID(otherHash.getComponentAt(0)); 
				this.otherHashValue = (OCTET_STRING) otherHash.getComponentAt(1);
			}
		}
	}

	/**
	 * Meaningful only for the SHA-1 form; when the other-hash form was decoded, sha1Hash is null.
	 */
	public byte[] getSha1HashValue() throws CodingException{
		try {
			return sha1Hash.getWholeValue();
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}
	
	public AlgorithmID getOtherHashAlgorithm() {
		return otherHashAlgorithm;
	}

	public byte[] getOtherHashValue() throws CodingException{
		try {
			return otherHashValue.getWholeValue();
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE sequence = new SEQUENCE();
		if (sha1Hash != null){
			sequence.addComponent(this.sha1Hash);
		}else{
			SEQUENCE otherHash = new SEQUENCE();
			otherHash.addComponent(otherHashAlgorithm.toASN1Object());
			otherHash.addComponent(otherHashValue);
			sequence.addComponent(otherHash);
		}
		if (extensions!= null){
			sequence.addComponent(extensions);
		}
		return sequence;
	}

}
