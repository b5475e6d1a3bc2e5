/*
 * Wraps the certValues attribute, a SEQUENCE of certificates, around one shared SEQUENCE field.
 * The array constructor fills it by re-parsing each JCA certificate's encoding with IAIK, decode
 * adopts a given SEQUENCE as is, and toASN1Object returns that same object. getCertificates parses
 * the components back into IAIK certificates. With the no-argument constructor, decode must run
 * before the other methods, since sequence stays null until then.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * CertificateValues ::= SEQUENCE OF Certificate
 * 
 */
public class CertificateValues implements ASN1Type {
	public static ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.23", "id-aa-ets-certValues");
	private SEQUENCE sequence;
	
	/**
	 * Pusty konstruktor, wykorzystywany w dekodowaniu CertificateValues
	 */
	public CertificateValues(){
		
	}
	
	/**
	 * Konstruktor inicjujacy obiekt CertificateValues z obiektu ASN1
	 * 
	 * @param obj
	 * @throws CodingException
	 */
	public CertificateValues(ASN1Object obj) throws CodingException{
		this.decode(obj);
	}
	
	/**
	 * Konstruktor dla certów
	 * 
	 * @param certs
	 * @throws NoSuchAlgorithmException
	 * @throws CodingException
	 * @throws CertificateException
	 */
	public CertificateValues(X509Certificate[] certs) throws NoSuchAlgorithmException, CodingException, CertificateException{
		sequence = new SEQUENCE();
		for(int i=0; i<certs.length; i++){
			// Going through getEncoded lets a certificate from any JCA provider become an IAIK
			// certificate, whose ASN.1 form is what the SEQUENCE stores; the order of the input
			// array is kept.
			iaik.x509.X509Certificate asn = new iaik.x509.X509Certificate(certs[i].getEncoded());
			sequence.addComponent(asn.toASN1Object());
		}
	}

	@Override
	public ASN1Object toASN1Object() throws CodingException {
		return sequence;
	}

	@Override
	public void decode(ASN1Object object) throws CodingException {
		// Components are not checked here, so a component that is not a certificate fails only
		// later, in getCertificates.
		sequence = (SEQUENCE)object;
	}

	public iaik.x509.X509Certificate[] getCertificates() throws CertificateException {
		iaik.x509.X509Certificate[] ret = new iaik.x509.X509Certificate[sequence.countComponents()];
		for(int i=0; i<sequence.countComponents(); i++){
			ret[i] = new iaik.x509.X509Certificate(sequence.getComponentAt(i));
		}
		return ret;
	}

}
