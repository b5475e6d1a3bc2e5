package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Builds and parses the completeCertificateRefs attribute as a SEQUENCE of OtherCertID entries
 * held in one list. The certificate constructor converts each JCA certificate to IAIK form and
 * lets OtherCertID compute its hash and issuer/serial. decode turns each SEQUENCE component into
 * an OtherCertID, and toASN1Object writes the list back out in the same order.
 */
public class CompleteCertificateRefs implements ASN1Type{
	private Collection<OtherCertID> certificateRefs = new ArrayList<OtherCertID>();
	public static ObjectID CompleteCertificateRefsID = new ObjectID("1.2.840.113549.1.9.16.2.21");
	
	public CompleteCertificateRefs(X509Certificate[] certs) throws NoSuchAlgorithmException, CertificateException, CodingException{
		for(X509Certificate cert : certs){
			iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
			this.certificateRefs.add(new OtherCertID(iaikCert));
		}
	}
	
	public CompleteCertificateRefs(ASN1Object sequenceOtherCertId) throws CodingException {
		decode(sequenceOtherCertId);
	}

	/**
	 * Returns the live list, so changes made by callers show up in later encodings.
	 */
	public Collection<OtherCertID> getCertificateRefs(){
		return certificateRefs;
	}

	/**
	 * Appends to the existing list instead of replacing it, so decoding twice into one object
	 * keeps both sets of references.
	 */
	public void decode(ASN1Object object) throws CodingException {
		if (!(object instanceof SEQUENCE))
			throw new CodingException("Error decoding CompleteCertificateRefs!");
		SEQUENCE sequence = (SEQUENCE)object;
		int componentNum = sequence.countComponents();
		for (int i=0; i < componentNum; i++){
			ASN1Object otherCertIDASN = sequence.getComponentAt(i);
			OtherCertID otherCertID = new OtherCertID(otherCertIDASN);
			certificateRefs.add(otherCertID);
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		try {
			SEQUENCE seq = new SEQUENCE();
			if (certificateRefs.size() > 0){
				Iterator<OtherCertID> it = certificateRefs.iterator();
				while (it.hasNext()){
					OtherCertID otherCertID = it.next();
					seq.addComponent(otherCertID.toASN1Object());
				}
			}
			return seq;
		}catch (Exception e) {
			// A failure from any entry is rethrown as CodingException keeping only the message; an
			// empty list gives an empty SEQUENCE.
			throw new CodingException(e.getMessage());
		}
	}
	
	@Override
	public String toString(){
		return Arrays.deepToString(certificateRefs.toArray());
	}
}
