/*
 * Models an OtherCertID: a certificate hash, either a bare SHA-1 OCTET STRING or an
 * algorithm-plus-value pair, and an optional IssuerSerial. The certificate constructor stores a
 * SHA-1 over the certificate's DER encoding, along with its issuer and serial. decode detects the
 * hash form from the type of the first component. identifiesCert recomputes a candidate
 * certificate's digest in the stored form and compares bytes, and toASN1Object writes the fields
 * back in schema order.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.attr.IssuerSerial;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

public class OtherCertID implements ASN1Type {
	private OCTET_STRING sha1Hash;
	private AlgorithmID otherHashAlgorithm;
	private OCTET_STRING otherHashValue;
	private IssuerSerial issuerSerial;

	public OtherCertID(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException{
		setCertHash(cert);
		this.issuerSerial = new IssuerSerial(cert);
	}

	public OtherCertID(ASN1Object ac) throws CodingException {
		this.decode(ac);
	}

	/**
	 * Overwrites sha1Hash but leaves any decoded other-hash pair in place; since sha1Hash is
	 * checked first in toASN1Object and identifiesCert, the SHA-1 value then wins in both.
	 */
	public void setCertHash(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException{
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		byte [] resDigest = digest.digest(cert.getEncoded());
		this.sha1Hash = new OCTET_STRING(resDigest);
	}
	
	public byte[] getOtherHashValue() throws CodingException{
		try {
			return otherHashValue.getWholeValue();
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}
	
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

	public IssuerSerial getIssuerSerial() {
		return issuerSerial;
	}
	
	/* OtherCertID ::= SEQUENCE {
		otherCertHash OtherHash,
		issuerSerial IssuerSerial OPTIONAL}
		OtherHash ::= CHOICE {
		sha1Hash OtherHashValue, -- This contains a SHA-1 hash
		otherHash OtherHashAlgAndValue}
		OtherHashAlgAndValue ::= SEQUENCE {
		hashAlgorithm AlgorithmIdentifier,
		hashValue OtherHashValue }
		OtherHashValue ::= OCTET STRING
	*/

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		if (sha1Hash != null){
			seq.addComponent(this.sha1Hash);
		}else{
			if (otherHashAlgorithm != null){
				// Algorithm and value are wrapped in one SEQUENCE, as OtherHashAlgAndValue requires.
				SEQUENCE otherHash = new SEQUENCE();
				otherHash.addComponent(this.otherHashAlgorithm.toASN1Object());
				otherHash.addComponent(this.otherHashValue);
				seq.addComponent(otherHash);
			}
		}
		if (issuerSerial!=null) seq.addComponent(this.issuerSerial.toASN1Object());
		return seq;
	}

	public void decode(ASN1Object object) throws CodingException {
		SEQUENCE seq = (SEQUENCE)object;
		int componentCount = seq.countComponents();
		// The CHOICE is resolved by type: SEQUENCE means OtherHashAlgAndValue and OCTET STRING
		// means the bare SHA-1; any other type leaves both hash forms unset.
		if (seq.getComponentAt(0) instanceof SEQUENCE){
			SEQUENCE tmpSeq = (SEQUENCE) seq.getComponentAt(0);
			this.otherHashAlgorithm = new AlgorithmID(tmpSeq.getComponentAt(0));
			this.otherHashValue = (OCTET_STRING) tmpSeq.getComponentAt(1);
		}else {
			if (seq.getComponentAt(0) instanceof OCTET_STRING){
				this.sha1Hash = (OCTET_STRING) seq.getComponentAt(0);
			}
		}
		// A second component is taken as IssuerSerial without further checks; with one component,
		// issuerSerial stays null and is left out when encoding.
		if (componentCount > 1){
			this.issuerSerial = new IssuerSerial(seq.getComponentAt(1));
		}
	}

	/**
	 * Returns false when no hash is held. With a bare SHA-1 the candidate's encoding is hashed and
	 * compared byte for byte. For the other form the digest is looked up by the name
	 * otherHashAlgorithm.toString() gives, so a name the JCA does not know fails with
	 * NoSuchAlgorithmException.
	 */
	public boolean identifiesCert(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
		try {
			if (this.sha1Hash != null){
				MessageDigest digest = MessageDigest.getInstance("SHA1");
				byte [] resDigest = digest.digest(cert.getEncoded());
				return Arrays.equals(sha1Hash.getWholeValue(), resDigest);
			}else{
				if (this.otherHashValue != null){
					MessageDigest digest = MessageDigest.getInstance(this.otherHashAlgorithm.toString());
					byte [] resDigest = digest.digest(cert.getEncoded());
					return Arrays.equals(otherHashValue.getWholeValue(), resDigest);
				}else return false;
			}
		}catch (IOException e) {
			throw new CodingException(e.getMessage());
		}
	}
	
	@Override
	public String toString() {
		// Only the issuer/serial is printed; with none, the result is an empty string.
		StringBuffer sb = new StringBuffer();
		if (issuerSerial != null){
			if (!sb.toString().equals("")) 
				sb.append(", ");
			sb.append(issuerSerial.toString());
		}
		return sb.toString();
	}
}
