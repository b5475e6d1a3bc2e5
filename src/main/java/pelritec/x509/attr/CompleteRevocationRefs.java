/*
 * Encodes and decodes completeRevocationRefs, a SEQUENCE of CrlOcspRef entries, each with optional
 * [0] CRL and [1] OCSP reference lists. It works in two modes. The list constructor keeps raw CRLs
 * and OCSP responses, and toASN1Object hashes them into CrlValidatedID and OcspResponsesID
 * entries. decode fills crlRefs and ocspRefs instead, and toASN1Object re-encodes those when both
 * raw lists are null. crlRefs and ocspRefs run in parallel: index i of both describes the same
 * CrlOcspRef.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef
 * CrlOcspRef ::= SEQUENCE {
 * 		crlids	[0] CRLListID OPTIONAL,
 * 		ocspids	[1] OcspListID OPTIONAL
 * 		otherRev	[2] OtherRevRefs OPTIONAL
 * }
 *
 *
 */
public class CompleteRevocationRefs implements ASN1Type {

	/**
	 * One collection per CrlOcspRef; an entry without [0] still gets an empty collection, so
	 * indices stay aligned with ocspRefs.
	 */
	private List<Collection<CrlValidatedID>> crlRefs;
	private List<Collection<OcspResponsesID>> ocspRefs;
	private List<Collection<X509CRL>> crls;
	private List<Collection<OCSPResponse>> ocspResponses;
	
	public static ObjectID CompleteRevocationRefsID = new ObjectID("1.2.840.113549.1.9.16.2.22");
	
	public CompleteRevocationRefs(){
		
	}
	
	public CompleteRevocationRefs(ASN1Object object) throws CodingException{
		decode(object);
	}
	
	/**
	 * Stores the given lists as they are; crlRefs and ocspRefs stay null, so the getters return
	 * null for objects built this way.
	 */
	public CompleteRevocationRefs(List<Collection<X509CRL>> X509Crls, List<Collection<OCSPResponse>> responses) {
		this.crls = X509Crls;
		this.ocspResponses = responses;
	}

	public void decode(ASN1Object object) throws CodingException {
		crlRefs = new ArrayList<Collection<CrlValidatedID>>();
		ocspRefs = new ArrayList<Collection<OcspResponsesID>>();
		try{
			SEQUENCE sequence = (SEQUENCE)object;
			ASN1Object componentAt;
			for (int i=0; i < sequence.countComponents(); i++){
				// These locals shadow the fields of the same names. They collect one entry, and
				// this.crlRefs and this.ocspRefs receive them at the end of the loop body.
				List<CrlValidatedID> crlRefs = new ArrayList<CrlValidatedID>();
				List<OcspResponsesID> ocspRefs = new ArrayList<OcspResponsesID>();
				SEQUENCE crlOcslSeq = (SEQUENCE) sequence.getComponentAt(i);
				int j = 0;
				int len = crlOcslSeq.countComponents();
				// najpierw opcjonalne crlids [0], potem opcjonalne ocspids [1]
				if (j < len && crlOcslSeq.getComponentAt(j) instanceof CON_SPEC){
					componentAt = crlOcslSeq.getComponentAt(j);
					CON_SPEC contSpec = (CON_SPEC) componentAt;
					if (contSpec.getAsnType().getTag() == 0){
						// The [0] content is CRLListID, a SEQUENCE whose first component is the
						// list of CrlValidatedID items, hence two levels of unwrapping.
						SEQUENCE crl = (SEQUENCE) contSpec.getComponentAt(0);
						SEQUENCE crlValCrlIdSeq = (SEQUENCE) crl.getComponentAt(0);
						for (int k= 0; k< crlValCrlIdSeq.countComponents(); k++){
							CrlValidatedID crlValidatedID = new CrlValidatedID(crlValCrlIdSeq.getComponentAt(k));
							crlRefs.add(crlValidatedID);
						}
						// j moves past [0] only when it matched, so a lone [1] at index 0 is still
						// found by the next check; a [2] otherRev element is never read.
						j++;
					}
				}
				if (j < len && crlOcslSeq.getComponentAt(j) instanceof CON_SPEC){
					componentAt = crlOcslSeq.getComponentAt(j);
					CON_SPEC contSpec = (CON_SPEC) componentAt;
					if (contSpec.getAsnType().getTag() == 1){
						SEQUENCE ocsp = (SEQUENCE) contSpec.getComponentAt(0);
						SEQUENCE ocspListSeq = (SEQUENCE) ocsp.getComponentAt(0);
						for (int k= 0; k< ocspListSeq.countComponents(); k++){
							OcspResponsesID ocspResponsesID = new OcspResponsesID(ocspListSeq.getComponentAt(k));
							ocspRefs.add(ocspResponsesID);
						}
						j++;
					}
				}
				this.crlRefs.add(crlRefs);
				this.ocspRefs.add(ocspRefs);
			}
			
		}catch (Exception e) {
			// Any cast or parse failure, including a top-level object that is not a SEQUENCE, ends
			// as this one CodingException without the cause.
			throw new CodingException("B\u0139\u201a\u00c4\u2026d dekodowania obiektu CompleteRevocationRefs");
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		try {
			SEQUENCE crlOscpSequence = new SEQUENCE();
			if (crls == null && ocspResponses == null){
				// Built by decode or the no-argument constructor: encode the decoded references.
				for (int i = 0; crlRefs != null && i < crlRefs.size(); i++){
					SEQUENCE seq = new SEQUENCE();
					SEQUENCE crlIds = new SEQUENCE();
					for (CrlValidatedID id : crlRefs.get(i)) {
						crlIds.addComponent(id.toASN1Object());
					}
					// Empty reference lists are left out rather than written as empty [0]/[1]
					// tags, so an entry decoded with neither kind re-encodes as an empty SEQUENCE.
					if (crlIds.countComponents() > 0){
						SEQUENCE crlListSequence = new SEQUENCE();
						crlListSequence.addComponent(crlIds);
						seq.addComponent(new CON_SPEC(0, crlListSequence));
					}
					SEQUENCE ocspIds = new SEQUENCE();
					for (OcspResponsesID id : ocspRefs.get(i)) {
						ocspIds.addComponent(id.toASN1Object());
					}
					if (ocspIds.countComponents() > 0){
						SEQUENCE ocspListSequence = new SEQUENCE();
						ocspListSequence.addComponent(ocspIds);
						seq.addComponent(new CON_SPEC(1, ocspListSequence));
					}
					crlOscpSequence.addComponent(seq);
				}
				return crlOscpSequence;
			}
			Iterator<Collection<X509CRL>> it1 = crls.iterator();
			Iterator<Collection<OCSPResponse>> it2 = ocspResponses.iterator();
			// Stops at the shorter list: with two CRL collections and three OCSP collections, two
			// CrlOcspRef entries are written and the third OCSP collection is dropped.
			while (it1.hasNext() && it2.hasNext()){
				Collection<X509CRL> crls = it1.next();
				Collection<OCSPResponse> ocsps = it2.next();
				SEQUENCE seq = new SEQUENCE();
				// A null collection at a position omits that tag for the entry, as does a
				// collection that yields no IDs.
				if (crls != null){
					SEQUENCE crlValidatedIDsSequence = new SEQUENCE();
					SEQUENCE crlListSequence = new SEQUENCE();
					for (Object crl : crls) {
						crlValidatedIDsSequence.addComponent( new CrlValidatedID((X509CRL) crl).toASN1Object());
					}
					if (crlValidatedIDsSequence.countComponents() > 0){
						crlListSequence.addComponent(crlValidatedIDsSequence);
						seq.addComponent(new CON_SPEC(0, crlListSequence));
					}
				}
				if (ocsps!=null){
					SEQUENCE ocspValidatedIDsSequence = new SEQUENCE();
					SEQUENCE ocspListSequence = new SEQUENCE();
					for (Object ocsp : ocsps) {
						// Elements that are not OCSPResponse are cast to BasicOCSPResponse;
						// anything else fails the cast and surfaces as CodingException.
						if (ocsp instanceof OCSPResponse){
							ocspValidatedIDsSequence.addComponent( new OcspResponsesID((OCSPResponse) ocsp).toASN1Object());
						}else{
							ocspValidatedIDsSequence.addComponent( new OcspResponsesID((BasicOCSPResponse) ocsp).toASN1Object());
						}
					}
					if (ocspValidatedIDsSequence.countComponents() > 0){
						ocspListSequence.addComponent(ocspValidatedIDsSequence);
						seq.addComponent(new CON_SPEC(1, ocspListSequence));
					}
				}
				crlOscpSequence.addComponent(seq);
			}
			return crlOscpSequence;
		}catch (Exception e) {
			throw new CodingException(e.getMessage());
		}
	}

	public List<Collection<CrlValidatedID>> getCRLRefs(){
		return crlRefs;
	}
	
	public List<Collection<OcspResponsesID>> getOCSPRefs(){
		return ocspRefs;
	}
}
