/*
 * Holds the CRLs and OCSP responses of a revocation-values attribute and converts them to and from
 * ASN.1. toASN1Object builds a SEQUENCE with an optional [0] element wrapping a SEQUENCE OF the
 * CRLs, then an optional [1] element wrapping a SEQUENCE OF basic OCSP responses. Either element
 * is left out when its vector is null or empty. decode resets both vectors and reads those tagged
 * elements back in the same order, and errors in either direction are rethrown as CodingException.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Obiekt ASN1: RevocationValues.
 */
public class RevocationValues implements ASN1Type {

	/** identyfikator atrybutu */
	public static ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.24", "id-aa-ets-revocationValues");
	/**
	 * Holds X509CRL objects; the two-argument constructor may set it to null, which toASN1Object
	 * treats as having no CRLs.
	 */
	private Vector crls = new Vector();	
	private Vector ocsps = new Vector();	

    /**
     * Konstruktor tworz¹cy pusty obiekt.
     */
    public RevocationValues() {
    	
    }
    
    /**
     * Konstruktor tworz¹cy obiekt z dostepnymi danymi:
     * 
     * @param crls - wektor obiektow X509CRL
     * @param ocsps - wektor obiektow OCSPResponse lub BasicOCSPResponse
     */
    public RevocationValues(Vector crls, Vector ocsps) {
    	// The vectors are stored by reference, so later changes by the caller affect encoding, and
    	// the getters return these same vectors.
    	this.crls = crls;
    	this.ocsps = ocsps;
    }
    
    /**
     * @return - wektor obiektow X509CRL
     */
    public Vector getCRLs() {
    	return crls;
    }

    /**
     * @return - wektor obiektow OCSPResponse lub BasicOCSPResponse
     */
    public Vector getOCSPs() {
    	return ocsps;
    }
	
	public ASN1Object toASN1Object() throws CodingException {
		ASN1Object object = null;
		try {
			SEQUENCE seq = new SEQUENCE();
			// crls
			if (crls != null) {
				Vector x509Vector = new Vector();
				Enumeration enu = crls.elements();
				while (enu.hasMoreElements()) {
					// Each element must be an X509CRL; any other type raises a ClassCastException,
					// which is rethrown as CodingException.
					X509CRL crl = (X509CRL) enu.nextElement();
					x509Vector.add(crl);
				}
				
				if(x509Vector.size() > 0) {
					ASN1Object seqOf = ASN.createSequenceOf(x509Vector);
					CON_SPEC conSpec = new CON_SPEC(0, seqOf);
					seq.addComponent(conSpec);
				}
				
			}

			// ocsps
			if (ocsps != null) {
				Vector objectVector = new Vector();
				Enumeration enu = ocsps.elements();
				while (enu.hasMoreElements()) {
					BasicOCSPResponse ri = null;
		    		Object obj = enu.nextElement();
		    		// An OCSPResponse is unwrapped to its inner response, which must be a
		    		// BasicOCSPResponse; other elements are cast directly.
		    		if(obj instanceof OCSPResponse) {
		    			ri = (BasicOCSPResponse)((OCSPResponse) obj).getResponse();
		    		}else {
		    			ri = (BasicOCSPResponse)obj;
		    		}					
					
					// Rebuilds the response from its encoding as the inner class, so the sequence
					// receives ASN1Type items.
					EncodedOCSPResponse  objectResp = new EncodedOCSPResponse(ri.getEncoded());
					objectVector.add(objectResp);
				}
				
				if(objectVector.size() > 0) {
					ASN1Object seqOf = ASN.createSequenceOf(objectVector);
					CON_SPEC conSpec = new CON_SPEC(1, seqOf);
					seq.addComponent(conSpec);
				}
			}

			// When both vectors are null or empty, the result is an empty SEQUENCE.
			object = seq;

		}catch(Exception e) {
			throw new CodingException(e.getMessage());
		}
		return object;
	}

	
	public void decode(ASN1Object object) throws CodingException {
		crls = new Vector();
		ocsps = new Vector();
		
		try {
			SEQUENCE seq = (SEQUENCE)object;
			int count = seq.countComponents();

			// i indexes the next unread component, so the OCSP check looks at index 1 only when a
			// [0] element was consumed, and at index 0 otherwise.
			int i = 0;
			// crls
			if (i < count && seq.getComponentAt(i) instanceof CON_SPEC) {
				CON_SPEC conSpec = (CON_SPEC) seq.getComponentAt(i);
				// For example, a sequence holding only a [1] element skips this block, and i stays
				// 0.
				if(conSpec.getAsnType().getTag() == 0) {
					SEQUENCE seqOf = (SEQUENCE) conSpec.getComponentAt(0);
					for(int j = 0; j < seqOf.countComponents(); j++){
						ASN1Object objectRep = seqOf.getComponentAt(j);
						X509CRL crl = new X509CRL(objectRep);
						crls.add(crl);					
					}
					i++;
				}
			}

			// ocsps
			if (i < count && seq.getComponentAt(i) instanceof CON_SPEC) {
				CON_SPEC conSpec = (CON_SPEC) seq.getComponentAt(i);
				if(conSpec.getAsnType().getTag() == 1) {
					SEQUENCE seqOf = (SEQUENCE) conSpec.getComponentAt(0);
					for(int j = 0; j < seqOf.countComponents(); j++){
						ASN1Object objectRep = seqOf.getComponentAt(j);
						BasicOCSPResponse ocsp = new BasicOCSPResponse();
						ocsp.decode(objectRep);
						ocsps.add(ocsp);					
					}
					// Any components after the [1] element are ignored.
					i++;
				}
			}

		}catch(Exception e) {
			throw new CodingException("B\u0139\u201a\u00c4\u2026d dekodowania obiektu RevocationValues");       
		}
	}
	
	/**
	 * Builds a BasicOCSPResponse from its DER bytes; its toASN1Object only delegates to the
	 * parent.
	 */
	class EncodedOCSPResponse extends BasicOCSPResponse implements ASN1Type{

		public EncodedOCSPResponse(byte[] data) throws CodingException {
			super(data);
		}
		
	    @Override
	    public ASN1Object toASN1Object() {
	    	return super.toASN1Object();
	    }
	}
}
