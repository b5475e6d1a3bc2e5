/*
 * Adapts a parsed XML signature policy to the PolicyInfo interface by walking its SignPolicyInfo,
 * SignatureValidationPolicy and CommonRules tree and turning what it finds into an identifier
 * string, integer revocation codes, decoded certificates, object identifiers and a caution period.
 * Every getter starts again from the one wrapped policy and rechecks the path it needs. The
 * revocation, trust-point and caution-period getters first call hasSigningCertTrustCondition or
 * hasTimeStampTrustCondition. When that branch is absent they return -1, an empty collection or
 * null. When a node is missing below a branch that exists, they throw PKIException with
 * SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD and the missing element's name. The class keeps no
 * state besides the wrapped policy.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.unixades.policy.xml.CertificateRevReqType;
import pl.pelritec.procertum.unixades.policy.xml.CertificateTrustPointType;
import pl.pelritec.procertum.unixades.policy.xml.CertificateTrustTreesType;
import pl.pelritec.procertum.unixades.policy.xml.CommitmentRuleType;
import pl.pelritec.procertum.unixades.policy.xml.CommitmentRulesListType;
import pl.pelritec.procertum.unixades.policy.xml.CommonRulesType;
import pl.pelritec.procertum.unixades.policy.xml.DeltaTimeType;
import pl.pelritec.procertum.unixades.policy.xml.EnuRevReqType;
import pl.pelritec.procertum.unixades.policy.xml.IdentifierType;
import pl.pelritec.procertum.unixades.policy.xml.ObjectIdentifierType;
import pl.pelritec.procertum.unixades.policy.xml.QPropertiesListType;
import pl.pelritec.procertum.unixades.policy.xml.RevocationReqType;
import pl.pelritec.procertum.unixades.policy.xml.SignPolicyInfoType;
import pl.pelritec.procertum.unixades.policy.xml.SignatureValidationPolicyType;
import pl.pelritec.procertum.unixades.policy.xml.SignerAndVerifierRulesType;
import pl.pelritec.procertum.unixades.policy.xml.SignerRulesType;

public class XAdESPolicyInfo implements PolicyInfo {

    /**
     * Set once by the constructor and non-null from then on; every query reads the policy tree
     * through this reference.
     */
    private XMLSignaturePolicy signPolicy;

    /**
     * Rejecting null here is what lets every other method call signPolicy.getSignPolicyInfo()
     * without checking signPolicy first.
     */
    public XAdESPolicyInfo(XMLSignaturePolicy pSignaturePolicy) {
        if(pSignaturePolicy == null) {
            throw new IllegalArgumentException("Parameter pSignaturePolicy is null");
        }
        this.signPolicy = pSignaturePolicy;
    }

    /**
     * Returns an empty string whatever the policy contains; no location is read from the wrapped
     * policy.
     */
    public String getPolicyURL() {
        return "";
    }

    /**
     * Descends SignPolicyInfo, SignPolicyIdentifier and Identifier in turn, throwing at the first
     * absent level with that level's element name, and returns the identifier's value exactly as
     * stored.
     */
    public String getPolicyId() throws PKIException {
        SignPolicyInfoType spi = signPolicy.getSignPolicyInfo();
        if(null == spi) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignPolicyInfo");
        }
        ObjectIdentifierType oit = spi.getSignPolicyIdentifier();
        if(null == oit) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignPolicyIdentifier");
        }                   
        IdentifierType it = oit.getIdentifier();
        if(null == it) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"identifier");
        }
        return it.getValue();
    }

    /**
     * Reports the revocation check that the timestamp trust condition demands for CA certificates,
     * as a code: CLRCHECK 0, OCSPCHECK 1, BOTHCHECK 2, EITHERCHECK 3, NOCHECK 4, OTHER 5. For
     * example, TtsRevReq/CACerts set to BOTHCHECK yields 2. With no TimeStampTrustCondition the
     * result is -1, not an exception.
     */
    public int getCAEnuRevReqTTS() throws PKIException {
        if(!hasTimeStampTrustCondition()) {
            return -1;
        }
        // The chain up to getTimeStampTrustCondition() needs no null checks, because
        // hasTimeStampTrustCondition returned true only after finding every one of those nodes
        // non-null.
        CertificateRevReqType crrt = signPolicy.getSignPolicyInfo().
            getSignatureValidationPolicy().getCommonRules().
            getTimeStampTrustCondition().getTtsRevReq();
        if(null == crrt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"TtsRevReq");
        }

        RevocationReqType rrt = crrt.getCACerts();
        if(null == rrt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"CACerts");
        }

        EnuRevReqType ert = rrt.getEnuRevReq();
        if(ert == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"EnuRevReq");
        }
        // The codes are written out per constant rather than taken from ordinal(), so reordering
        // the enum declaration does not change what callers receive.
        switch (ert) {
            case CLRCHECK: {
                return 0;
            }
            case OCSPCHECK: {
                return 1;
            }
            case BOTHCHECK: {
                return 2;
            }
            case EITHERCHECK: {
                return 3;
            }
            case NOCHECK : {
                return 4;
            }
            case OTHER : {
                return 5;
            }
        }
        // Reached only if EnuRevReqType gains a constant not handled above; callers then get the
        // same -1 as for an absent timestamp condition.
        return -1;
    }

    /**
     * Same code mapping as getCAEnuRevReqTTS, but it reads the EndRevReq branch of TtsRevReq,
     * which covers end-entity certificates, so a policy may give different answers for the two.
     */
    public int getEndEnuRevReqTTS() throws PKIException {
        if(!hasTimeStampTrustCondition()) {
            return -1;
        }

        
        // This dereference chain relies on the hasTimeStampTrustCondition guard above in the same
        // way as getCAEnuRevReqTTS.
        CertificateRevReqType crrt = signPolicy.getSignPolicyInfo().
            getSignatureValidationPolicy().getCommonRules().
            getTimeStampTrustCondition().getTtsRevReq();
        
		if (crrt == null)
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "TtsRevReq");
		
        RevocationReqType rrt = crrt.getEndRevReq();
		if (rrt == null)
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EndRevReq");
			
        EnuRevReqType ert = rrt.getEnuRevReq();
		if (ert == null)
			throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "EnuRevReq");

	
        switch (ert) {
            case CLRCHECK: {
                return 0;
            }
            case OCSPCHECK: {
                return 1;
            }
            case BOTHCHECK: {
                return 2;
            }
            case EITHERCHECK: {
                return 3;
            }
            case NOCHECK : {
                return 4;
            }
            case OTHER : {
                return 5;
            }
        }
        return -1;
    }

    /**
     * Gives the CA-certificate revocation code for the signer's certificate path, read from
     * SigningCertTrustCondition/SignerRevReq/CACerts, using the 0 to 5 mapping of the TTS
     * variants. It returns -1 when the policy has no SigningCertTrustCondition.
     */
    public int getCAEnuRevReqSigner() throws PKIException {
        if(!hasSigningCertTrustCondition()) {
            return -1;
        }
        // Only reached once hasSigningCertTrustCondition has confirmed every node up to
        // SigningCertTrustCondition exists.
        CertificateRevReqType crrt = signPolicy.getSignPolicyInfo().
            getSignatureValidationPolicy().getCommonRules().
            getSigningCertTrustCondition().getSignerRevReq();
        if(crrt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignerRevReq");
        }
        RevocationReqType rrt = crrt.getCACerts();
        if(rrt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"CACerts");
        }
        EnuRevReqType ert = rrt.getEnuRevReq();
        if(ert == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"EnuRevReq");
        }
        switch (ert) {
            case CLRCHECK: {
                return 0;
            }
            case OCSPCHECK: {
                return 1;
            }
            case BOTHCHECK: {
                return 2;
            }
            case EITHERCHECK: {
                return 3;
            }
            case NOCHECK : {
                return 4;
            }
            case OTHER : {
                return 5;
            }
        }
        return -1;
    }

    /**
     * End-entity counterpart of getCAEnuRevReqSigner, reading SignerRevReq/EndRevReq; the return
     * codes and the missing-node exceptions follow the same pattern.
     */
    public int getEndEnuRevReqSigner() throws PKIException {
        if(!hasSigningCertTrustCondition()) {
            return -1;
        }
        CertificateRevReqType crrt = signPolicy.getSignPolicyInfo().
            getSignatureValidationPolicy().getCommonRules().
            getSigningCertTrustCondition().getSignerRevReq();

        if(crrt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignerRevReq");
        }

        RevocationReqType rrt = crrt.getEndRevReq();
        if(rrt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"EndRevReq");
        }

        EnuRevReqType ert = rrt.getEnuRevReq();
        if(ert == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"EnuRevReq");
        }
        switch (ert) {
            case CLRCHECK: {
                return 0;
            }
            case OCSPCHECK: {
                return 1;
            }
            case BOTHCHECK: {
                return 2;
            }
            case EITHERCHECK: {
                return 3;
            }
            case NOCHECK : {
                return 4;
            }
            case OTHER : {
                return 5;
            }
        }
        return -1;
    }

    /**
     * A null id and a policy without SignerAndVerifierRules both mean "not required" (false). Once
     * SignerAndVerifierRules is present, SignerRules and MandatedSignedQProperties must exist or a
     * PKIException is thrown, while a null property list again gives false.
     */
    public boolean isSignedPropertyRequired(ObjectID pAttrId) throws PKIException {
        if(pAttrId == null) {
            return false;
        }

        SignPolicyInfoType spi = signPolicy.getSignPolicyInfo();
        if(null == spi) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignPolicyInfo");
        }
        SignatureValidationPolicyType svpt = spi.getSignatureValidationPolicy();
        if(null == svpt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignatureValidationPolicy");
        }
        CommonRulesType crt = svpt.getCommonRules();
        if(null == crt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"CommonRules");
        }
        SignerAndVerifierRulesType sart = crt.getSignerAndVerifierRules();
        if(null == sart) {
            return false;
        }
        SignerRulesType srt = sart.getSignerRules();
        if(null == srt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignerRules");
        }
        QPropertiesListType qplt = srt.getMandatedSignedQProperties();
        if(null == qplt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"MandatedSignedQProperties");
        }
        List<String> lProp = qplt.getQPropertyID();
        if(null == lProp) {
            return false;
        }
        for(String lPropId : lProp) {
            // Each stored string is parsed into an ObjectID and compared by ObjectID equality, not
            // by string text, and the loop stops at the first match.
            if (pAttrId.equals(new ObjectID(lPropId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors isSignedPropertyRequired over MandatedUnsignedQProperties, except that a missing
     * unsigned list returns false instead of throwing, so only a missing SignerRules still raises
     * an exception after SignerAndVerifierRules.
     */
    public boolean isUnsignedPropertyRequired(ObjectID pAttrId) throws PKIException {
        if(pAttrId == null) {
            return false;
        }

        SignPolicyInfoType spi = signPolicy.getSignPolicyInfo();
        if(null == spi) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignPolicyInfo");
        }
        SignatureValidationPolicyType svpt = spi.getSignatureValidationPolicy();
        if(null == svpt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignatureValidationPolicy");
        }
        CommonRulesType crt = svpt.getCommonRules();
        if(null == crt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"CommonRules");
        }
        SignerAndVerifierRulesType sart = crt.getSignerAndVerifierRules();
        if(null == sart) {
            return false;
        }
        SignerRulesType srt = sart.getSignerRules();
        if(null == srt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignerRules");
        }
        QPropertiesListType qplt = srt.getMandatedUnsignedQProperties();
        if(null == qplt) {
            return false;
        }
        List<String> lProp = qplt.getQPropertyID();
        if(null == lProp) {
            return false;
        }
        for(String lPropId : lProp) {
            if (pAttrId.equals(new ObjectID(lPropId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list of the signer trust anchors: empty when there is no
     * SigningCertTrustCondition or no trust-point list, and an exception when the condition exists
     * without SignerTrustTrees. Trust points with null bytes are skipped.
     */
    public Collection<X509Certificate> getSignerTrustPoints() throws CertificateException, PKIException {
        List<X509Certificate> res = new ArrayList<X509Certificate>();
        if(!hasSigningCertTrustCondition()) {
            return res;
        }        
        CertificateTrustTreesType ctt = signPolicy.getSignPolicyInfo().
            getSignatureValidationPolicy().getCommonRules().
            getSigningCertTrustCondition().getSignerTrustTrees();
        if(null == ctt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SigningCertTrustCondition::SignerTrustTrees");
        }
        List<CertificateTrustPointType> lCertsTP = ctt.getCertificateTrustPoint();
        if(null == lCertsTP) {
            return res;
        }
        for(CertificateTrustPointType lCert : lCertsTP) {
            byte [] lDER = lCert.getTrustPoint();
            if(lDER != null) {
                // Each non-null entry is DER-decoded with the IAIK certificate class and kept in
                // policy order; a decoding failure propagates as CertificateException and no
                // partial list is returned.
                res.add(new iaik.x509.X509Certificate(lDER));
            }
        }
        
        return res;
    }

    /**
     * Timestamp-authority counterpart of getSignerTrustPoints, reading TtsCertificateTrustTrees
     * under TimeStampTrustCondition, with the same skipping of null entries and the same exception
     * rules.
     */
    public Collection<X509Certificate> getTtsTrustPoints() throws CertificateException, PKIException {
        List<X509Certificate> res = new ArrayList<X509Certificate>();
        if(!hasTimeStampTrustCondition()) {
            return res;
        }
        CertificateTrustTreesType ctt = signPolicy.getSignPolicyInfo().
            getSignatureValidationPolicy().getCommonRules().
            getTimeStampTrustCondition().getTtsCertificateTrustTrees();
        if(null == ctt) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"TtsCertificateTrustTrees");
        }
        List<CertificateTrustPointType> lCertsTP = ctt.getCertificateTrustPoint();
        if(null == lCertsTP) {
            return res;
        }
        for(CertificateTrustPointType lCert : lCertsTP) {
            byte [] lDER = lCert.getTrustPoint();
            if(lDER != null) {
                res.add(new iaik.x509.X509Certificate(lDER));
            }
        }

        return res;

    }

    /**
     * Returns null both when the policy has no timestamp trust condition and when that condition
     * carries no CautionPeriod, so callers cannot tell those two cases apart from the result.
     */
    public DeltaTime getCautionPeriodTTS() throws PKIException {
        if(!hasTimeStampTrustCondition()) {
            return null;
        }
        DeltaTimeType ddt = signPolicy.getSignPolicyInfo().
            getSignatureValidationPolicy().getCommonRules().
            getTimeStampTrustCondition().getCautionPeriod();
        if(null == ddt) {
            return null;
        }
        // Fields are passed in days, hours, minutes, seconds order; a CautionPeriod of 1 day, 2
        // hours, 0 minutes, 0 seconds becomes new DeltaTime(1, 2, 0, 0).
        return new DeltaTime(ddt.getDeltaDays(),ddt.getDeltaHours(),
            ddt.getDeltaMinutes(), ddt.getDeltaSeconds());
    }

    /**
     * Lists the mandated signed qualifying properties as ObjectIDs. It returns an empty list when
     * SignerAndVerifierRules or the id list is absent, and throws when SignerRules or
     * MandatedSignedQProperties is missing under existing rules.
     */
    public Collection<ObjectID> getMandatedSignedAttr() throws PKIException {
        List<ObjectID> res = new ArrayList<ObjectID>();
        SignPolicyInfoType spi = signPolicy.getSignPolicyInfo();
        if(spi == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignPolicyInfo");
        }
        SignatureValidationPolicyType svpt = spi.getSignatureValidationPolicy();
        if(svpt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignatureValidationPolicy");
        }
        CommonRulesType crt = svpt.getCommonRules();
        if(crt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"CommonRules");
        }
        SignerAndVerifierRulesType sart = crt.getSignerAndVerifierRules();
        if(sart == null) {
            return res;
        }
        SignerRulesType srt = sart.getSignerRules();
        if(srt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignerRules");
        }        
        QPropertiesListType qplt = srt.getMandatedSignedQProperties();
        if(qplt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"MandatedSignedQProperties");
        }
        List<String> lQProps = qplt.getQPropertyID();
        if(lQProps == null) {
            return res;
        }
        for(String lProp : lQProps) {
            // Strings that the project's isOID check rejects are dropped silently, so the result
            // can be shorter than the stored list. By contrast, isSignedPropertyRequired parses
            // every entry without this filter.
            if(pl.pelritec.procertum.ObjectID.isOID(lProp)) {
                res.add(new ObjectID(lProp));
            }
        }
        return res;
    }

    /**
     * Unsigned counterpart of getMandatedSignedAttr. Unlike isUnsignedPropertyRequired, it throws
     * when MandatedUnsignedQProperties is absent rather than treating the absence as "nothing
     * mandated".
     */
    public Collection<ObjectID> getMandatedUnsignedAttr() throws PKIException {
        List<ObjectID> res = new ArrayList<ObjectID>();
        SignPolicyInfoType spi = signPolicy.getSignPolicyInfo();
        if(spi == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignPolicyInfo");
        }

        SignatureValidationPolicyType svpt = spi.getSignatureValidationPolicy();
        if(svpt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignatureValidationPolicy");
        }

        CommonRulesType crt = svpt.getCommonRules();
        if(crt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"CommonRules");
        }

        SignerAndVerifierRulesType sart = crt.getSignerAndVerifierRules();
        if(sart == null) {
            return res;
        }

        SignerRulesType srt = sart.getSignerRules();
        if(srt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"SignerRules");
        }

        QPropertiesListType qplt = srt.getMandatedUnsignedQProperties();
        if(qplt == null) {
            throw new PKIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD,"MandatedUnignedQProperties");
        }
        List<String> lQProps = qplt.getQPropertyID();
        if(lQProps == null) {
            return res;
        }
        for(String lProp : lQProps) {
            if(pl.pelritec.procertum.ObjectID.isOID(lProp)) {
                res.add(new ObjectID(lProp));
            }
        }
        return res;
    }

    /**
     * Never throws: it returns false at the first null node from SignPolicyInfo down to
     * CommonRules, and true only when SigningCertTrustCondition itself is present. The signer
     * getters use it as their guard.
     */
    public boolean hasSigningCertTrustCondition() {
        SignPolicyInfoType spi = signPolicy.getSignPolicyInfo();
        if(null == spi) {
            return false;
        }
        SignatureValidationPolicyType svpt = spi.getSignatureValidationPolicy();
        if(null == svpt) {
            return false;
        }
        CommonRulesType crt = svpt.getCommonRules();
        if(null == crt) {
            return false;
        }
        return (null != crt.getSigningCertTrustCondition());
    }

    /**
     * Same walk as hasSigningCertTrustCondition, ending at TimeStampTrustCondition; a true result
     * is what lets the TTS getters dereference that whole chain directly.
     */
    public boolean hasTimeStampTrustCondition() {
        SignPolicyInfoType spi = signPolicy.getSignPolicyInfo();
        if(null == spi) {
            return false;
        }
        SignatureValidationPolicyType svpt = spi.getSignatureValidationPolicy();
        if(null == svpt) {
            return false;
        }
        CommonRulesType crt = svpt.getCommonRules();
        if(null == crt) {
            return false;
        }
        return (null != crt.getTimeStampTrustCondition());
    }

    /**
     * Tells whether any commitment rule in the SignatureValidationPolicy carries real content;
     * CommonRules is not consulted. Each rule's SelCommitmentTypes is read without a null check,
     * so every listed rule must have one.
     */
    public boolean hasNonEmptyCommitmentRules() {
		SignPolicyInfoType signPolicyInfo;
		if( (signPolicyInfo = signPolicy.getSignPolicyInfo()) != null) {
			SignatureValidationPolicyType signatureValPol;
			if( (signatureValPol = signPolicyInfo.getSignatureValidationPolicy()) != null) {
				CommitmentRulesListType commitmentRules;
				if( (commitmentRules = signatureValPol.getCommitmentRules()) != null) {
					List<CommitmentRuleType> commitmentRuleList;
					if( (commitmentRuleList = commitmentRules.getCommitmentRule()) != null) {
						for (CommitmentRuleType c : commitmentRuleList) {
							// A null Empty marker means the rule selects specific commitment
							// types, which is enough on its own to count the rules as non-empty.
							if( c.getSelCommitmentTypes().getEmpty() == null) {
								return true;
							}
							else {
								// A rule that selects only the empty commitment type still counts
								// when it adds any of these six constraint groups; otherwise the
								// loop moves on to the next rule.
								if( (c.getSignerAndVerifierRules() != null) ||
									(c.getSigningCertTrustCondition() != null) ||
									(c.getTimeStampTrustCondition() != null) ||
									(c.getRoleTrustCondition() != null) ||
									(c.getAlgorithmConstraintSet() != null) ||
									(c.getSignPolExtension() != null) ) {
									
									return true;
								}
							}
						}	// for
					}	// if
				}	// if
			}
		}
		// Also the result when any level from SignPolicyInfo down to the rule list is absent, or
		// when the list has no entries.
		return false;
	}
}
