/*
 * Builds the sets of CMS attribute identifiers accepted for ETSI signatures: the constructor wraps
 * a new HashSet in Collections.synchronizedSet for the signed and for the unsigned attributes,
 * then fills each one through a static helper. The sets go into fields inherited from
 * SignatureAttrSupport, so each instance holds eleven signed and eight unsigned identifiers.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.pelritec.procertum.util.SignatureAttrSupport;

public class ETSISignatureAttrSupport extends SignatureAttrSupport<ObjectID> {
	public ETSISignatureAttrSupport(){
		supportedSignedAttributes   = Collections.synchronizedSet(new HashSet<ObjectID>());
		addSignedAttributes(supportedSignedAttributes);
		supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<ObjectID>());
		addUnsignedAttributes(supportedUnsignedAttributes);
	}
	/**
	 * Unsigned attributes cover countersignatures, time-stamp tokens and the ETS reference, value
	 * and time-stamp identifiers that are added after signing.
	 */
	private static void addUnsignedAttributes(Set<ObjectID> s){
		s.addAll(Arrays.asList(
			ObjectID.countersignature,
			ObjectID.timeStampToken,
			pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp,
			pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs,
			pl.pelritec.procertum.ObjectID.id_aa_ets_certValues,
			pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp,
			pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs,
			pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues
		)); 
	}
	private static void addSignedAttributes(Set<ObjectID> s){
		// Each supported signed attribute OID is listed once.
		s.addAll(Arrays.asList(
			ObjectID.contentType, 
			ObjectID.messageDigest,
			ObjectID.signingTime,
			ObjectID.signingCertificate,
			pl.pelritec.procertum.ObjectID.policyId,
			ObjectID.contentHint,
			ObjectID.contentIdentifier,
			pl.pelritec.procertum.ObjectID.id_aa_ets_contentTimestamp,
			pl.pelritec.procertum.ObjectID.id_aa_ets_signerLocation,
			pl.pelritec.procertum.ObjectID.id_aa_ets_commitmentType,
			pl.pelritec.procertum.ObjectID.id_aa_ets_signerAttr
		));
	}
}
