/*
 * Holds up to five optional conditions for trusting a time-stamping authority, each stored under a
 * context-specific tag from 0 to 4, and converts them to and from an ASN.1 SEQUENCE. decode fills
 * whichever fields are present and leaves the rest null. toASN1Object writes only the non-null
 * fields, in tag order, so absent fields stay absent through a round trip.
 */
package pl.pelritec.pki.electronicsignaturepolicies.ts;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.NameConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class TimestampTrustCondition extends ParentStructure {

	private CertificateTrustTrees ttsCertificateTrustTrees = null;
	private CertRevReq ttsRevReq = null;
	private NameConstraints ttsNameConstraints = null;
	private DeltaTime cautionPeriod = null;
	private DeltaTime signatureTimestampDelay = null;

	/**
	 * Leaves every field null; with no setters here, such an instance encodes as an empty
	 * SEQUENCE.
	 */
	public TimestampTrustCondition() {
	}

	/**
	 * TimestampTrustCondition
	 * 
	 * @param obj
	 *            ASN1Object
	 * @throws CodingException
	 */
	public TimestampTrustCondition(ASN1Object obj) throws CodingException {
		this.decode(obj);
	}

	/**
	 * getTTSCertifcateTrustTrees
	 * 
	 * @return CertificateTrustTrees
	 */
	public CertificateTrustTrees getTTSCertifcateTrustTrees() {
		return ttsCertificateTrustTrees;
	}

	/**
	 * getTTSRevReq
	 * 
	 * @return CertRevReq
	 */
	public CertRevReq getTTSRevReq() {
		return ttsRevReq;
	}

	/**
	 * getCautionPeriod
	 * 
	 * @return DeltaTime
	 */
	public DeltaTime getCautionPeriod() {
		return cautionPeriod;
	}

	/**
	 * decode
	 * 
	 * @param obj
	 *            ASN1Object
	 * @throws CodingException
	 */
	public void decode(ASN1Object obj) throws CodingException {
		// Every component must be a CON_SPEC, or the cast throws ClassCastException. Tags outside
		// 0 to 4 are skipped, and a repeated tag replaces the value read before it.
		int count = obj.countComponents();
		if (count > 0) {
			for (int j = 0; j < count; j++) {
				CON_SPEC potential = (CON_SPEC) obj.getComponentAt(j);
				if (potential.getAsnType().getTag() == 0) {
					// Tag 0 holds the trust trees, 1 the revocation requirements, 2 the name
					// constraints, 3 the caution period and 4 the signature time-stamp delay; the
					// tagged value is handed to each type to decode.
					ttsCertificateTrustTrees = new CertificateTrustTrees((ASN1Object) potential.getValue());
				} else if (potential.getAsnType().getTag() == 1) {
					ttsRevReq = new CertRevReq((ASN1Object) potential.getValue());
				} else if (potential.getAsnType().getTag() == 2) {
					ttsNameConstraints = new NameConstraints((ASN1Object) potential.getValue());
				} else if (potential.getAsnType().getTag() == 3) {
					cautionPeriod = new DeltaTime((ASN1Object) potential.getValue());
				} else if (potential.getAsnType().getTag() == 4) {
					signatureTimestampDelay = new DeltaTime((ASN1Object) potential.getValue());
				}
			}
		}
	}

	/**
	 * toASN1Object
	 * 
	 * @return ASN1Object
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// The false argument makes each tag explicit, so the tagged value keeps its own encoding
		// inside the context-specific wrapper; decode relies on this by reading getValue as a
		// whole object. Fields are written in tag order, whatever order they were read in.
		SEQUENCE seq = new SEQUENCE();
		if (ttsCertificateTrustTrees != null) {
			seq.addComponent(new CON_SPEC(0, ttsCertificateTrustTrees.toASN1Object(), false));
		}
		if (ttsRevReq != null) {
			seq.addComponent(new CON_SPEC(1, ttsRevReq.toASN1Object(), false));
		}
		if (ttsNameConstraints != null) {
			seq.addComponent(new CON_SPEC(2, ttsNameConstraints.toASN1Object(), false));
		}
		if (cautionPeriod != null) {
			seq.addComponent(new CON_SPEC(3, cautionPeriod.toASN1Object(), false));
		}
		if (signatureTimestampDelay != null) {
			seq.addComponent(new CON_SPEC(4, signatureTimestampDelay.toASN1Object(), false));
		}

		return seq;
	}
	
	/**
	 * Each field appears on its own line, with the text null for an absent one.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("\nttsCertificateTrustTrees: ");
		if(ttsCertificateTrustTrees!=null){
			sb.append(ttsCertificateTrustTrees.toString());
		}else{
			sb.append("null");
		}
		
		sb.append("\nttsRevReq: ");
		if(ttsRevReq!=null){
			sb.append(ttsRevReq.toString());
		}else{
			sb.append("null");
		}
		
		sb.append("\nttsNameConstraints: ");
		if(ttsNameConstraints!=null){
			sb.append(ttsNameConstraints.toString());
		}else{
			sb.append("null");
		}
		
		sb.append("\ncautionPeriod: ");
		if(cautionPeriod!=null){
			sb.append(cautionPeriod.toString());
		}else{
			sb.append("null");
		}
		
		sb.append("\nsignatureTimestampDelay: ");
		if(signatureTimestampDelay!=null){
			sb.append(signatureTimestampDelay.toString());
		}else{
			sb.append("null");
		}
		
		return sb.toString();
	}
}
