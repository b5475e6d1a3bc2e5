/*
 * Resolves revocation-checking requirements and trust-point certificates for signer and time-stamp
 * (TSA) certificates from a parsed signature policy, and reads a few fields directly from a
 * SignaturePolicy. Each PolicyInfo method first rejects null input and policies with non-empty
 * commitment rules, then reads one value and falls back when reading fails. For time-stamp values
 * the fallback is the matching signer method, whose own fallback is a fixed EnuRevReq constant, so
 * the chain is TSA value, then signer value, then constant. The class keeps no mutable state; its
 * fields are constants and a logger.
 */
package pl.pelritec.procertum.util.policy;

import iaik.asn1.structures.GeneralName;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.x509.EnuRevReq;

public class PolicyInfoUtil {
    private static final Logger logger = LoggerFactory.getLogger(PolicyInfoUtil.class);

    /**
     * The four fallback requirements used when the policy gives no usable value. All four are
     * clrCheck, so the fallback is clrCheck whether or not isRequestedForSignature is set.
     */
    private static final EnuRevReq endSignerRevReq = EnuRevReq.clrCheck;
    private static final EnuRevReq caSignerRevReq = EnuRevReq.clrCheck;
    private static final EnuRevReq endSignerAltRevReq = EnuRevReq.clrCheck;
    private static final EnuRevReq caSignerAltRevReq = EnuRevReq.clrCheck;

    /**
     * Scans the policy issuer's general names in order and returns the string form of the first
     * dNSName entry. Later dNSName entries are ignored, and the result is null when no entry has
     * that type.
     */
    public static String getPolicyURL(SignaturePolicy policy) {
        String url = null;

        Enumeration namesEnum = policy.getSignPolicyInfo().getPolicyIssuerName().getNames();
        while (namesEnum.hasMoreElements()) {
            GeneralName name = (GeneralName) namesEnum.nextElement();
            if (name.getType() == GeneralName.dNSName) {
                url = name.getName().toString();
                break;
            }

        }

        return url;
    }

    /**
     * Walks SignPolicyInfo, then SignatureValidationPolicy, and returns its commitment rules. A
     * missing level is reported as a UniETSIException naming the absent field, so callers can tell
     * which level was missing; a null policy is an IllegalArgumentException instead.
     */
    public static CommitmentRules getCommitmentRules(SignaturePolicy signaturePolicy) throws UniETSIException {
        Object result = null;

        if (null == signaturePolicy) {
            throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
        }

        if (signaturePolicy.getSignPolicyInfo() != null) {
            if (signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy() != null) {
                return signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommitmentRules();
            }
            throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignatureValidationPolicy");
        }
        throw new UniETSIException(PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, "SignPolicyInfo");
    }

    /**
     * Gives the revocation requirement for the TSA end-entity certificate. Example: if the TSA
     * value is noCheck and the signer end value cannot be read, this returns the signer fallback,
     * clrCheck.
     */
    public static EnuRevReq getApplicableEndEnuRevReqTTS(PolicyInfo policyInfo, boolean isRequestedForSignature) throws PKIException {
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' can't be null");
        }

        // Policies carrying commitment rules are rejected up front, before any value is read, so
        // no partial result is ever returned for them.
        if (true == policyInfo.hasNonEmptyCommitmentRules()) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
        }

        // sprawdz polityke podpisu...
        EnuRevReq endEnuRevReq = null;
        // A value that fromInt rejects is only logged and leaves the result null, which sends
        // control into the fallback below.
        try {
            endEnuRevReq = EnuRevReq.fromInt(policyInfo.getEndEnuRevReqTTS());
        } catch (UniETSIException e) {
            // nie udało się odczytać - zostaw w spokoju
            logger.warn("Nie mozna odczytać 'endCertRevReq' z polityki podpisu z TimestampTrustCondition.", e);
        }

        // gdy z polityki nie udało się odczytać, to przyjmij zasady takie, jak dla podpisującego
        if (null == endEnuRevReq || EnuRevReq.noCheck.equals(endEnuRevReq)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Wymaganie 'endEnuRevReq' dla cert. TSA nie jest określone w polityce podpiu lub jest 'noCheck'; odczytuję z zasad dla podpisującego");
            }
            // noCheck is handled like an absent value, so this method never returns noCheck from
            // the TSA field itself. The delegate repeats the null and commitment-rule checks,
            // which already passed here.
            endEnuRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(policyInfo, isRequestedForSignature);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Przyjęto wymaganie 'endEnuRevReq' dla cert. TSA: " + endEnuRevReq);
        }
        return endEnuRevReq;
    }

    /**
     * Same scheme as the end-entity TSA method, but for the CA certificates on the TSA path. The
     * fallback is the signer's CA requirement rather than the signer's end requirement.
     */
    public static EnuRevReq getApplicableCAEnuRevReqTTS(PolicyInfo policyInfo, boolean isRequestedForSignature) throws PKIException {
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' can't be null");
        }

        if (true == policyInfo.hasNonEmptyCommitmentRules()) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
        }

        // sprawdz polityke podpisu...
        EnuRevReq caEnuRevReq = null;
        try {
            caEnuRevReq = EnuRevReq.fromInt(policyInfo.getCAEnuRevReqTTS());
        } catch (UniETSIException e) {
            // nie udało się odczytać - zostaw w spokoju
            logger.warn("Nie mozna odczytać zasad weryfikacji 'caCert' z polityki podpisu z TimestampTrustCondition.", e);
        }

        // gdy z polityki nie udało się odczytać, to przyjmij zasady takie, jak dla podpisującego
        if (null == caEnuRevReq || EnuRevReq.noCheck.equals(caEnuRevReq)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Wymaganie 'CAEnuRevReq' dla cert. TSA nie jest określone w polityce podpiu lub jest 'noCheck'; odczytuję z zasad dla podpisującego");
            }
            // Reaching here means the TSA CA field was unreadable or noCheck; the signer's CA
            // value is used next, and if that is also unusable its constant applies.
            caEnuRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(policyInfo, isRequestedForSignature);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Przyjęto wymaganie 'CAEnuRevReq' dla cert. TSA: " + caEnuRevReq);
        }
        return caEnuRevReq;
    }

    /**
     * Gives the revocation requirement for the signer's end-entity certificate. This is the last
     * step of the chain before a constant is used, so its result is never null.
     */
    public static EnuRevReq getApplicableEndEnuRevReqSigner(PolicyInfo policyInfo, boolean isRequestedForSignature) throws PKIException {
        if (policyInfo == null) {
            throw new IllegalArgumentException("'signaturePolicy' can't be null");
        }

        if (true == policyInfo.hasNonEmptyCommitmentRules()) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
        }

        // sprawdz polityke podpisu...
        EnuRevReq endEnuRevReq = null;
        try {
            endEnuRevReq = EnuRevReq.fromInt(policyInfo.getEndEnuRevReqSigner());
        } catch (UniETSIException e) {
            // nie udało się odczytać - zostaw w spokoju
            logger.warn("Nie mozna odczytać 'endCertRevReq' z polityki podpisu z SigningCertTrustCondition.", e);
        }

        // gdy z polityki nie udało się odczytać, to przyjmij zasady wymagane dla weryfikacji cert. końcowego
        if (null == endEnuRevReq || EnuRevReq.noCheck.equals(endEnuRevReq)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Wymaganie 'EndEnuRevReq' dla cert. podpisującego nie jest określone w polityce podpiu lub jest 'noCheck'");
            }
            // Unlike the TSA methods, there is no further policy lookup: the choice is between two
            // constants picked by isRequestedForSignature. A policy value of noCheck is therefore
            // replaced rather than honoured.
            endEnuRevReq = isRequestedForSignature ? endSignerAltRevReq : endSignerRevReq;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Przyjęto wymaganie 'EndEnuRevReq' dla cert. podpisującego: " + endEnuRevReq);
        }
        return endEnuRevReq;
    }

    /**
     * Gives the revocation requirement for CA certificates on the signer's path. It is read from
     * the signer CA field, with the same null and noCheck fallback to a constant.
     */
    public static EnuRevReq getApplicableCAEnuRevReqSigner(PolicyInfo policyInfo, boolean isRequestedForSignature) throws PKIException {
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' can't be null");
        }

        if (true == policyInfo.hasNonEmptyCommitmentRules()) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
        }

        // sprawdz polityke podpisu...
        EnuRevReq caCertEnuRevReq = null;
        try {
            caCertEnuRevReq = EnuRevReq.fromInt(policyInfo.getCAEnuRevReqSigner());
        } catch (UniETSIException e) {
            // nie udało się odczytać - zostaw w spokoju
            logger.warn("Nie mozna odczytać zasad weryfikacji 'caCert' z polityki podpisu z SigningCertTrustCondition.", e);
        }

        // gdy z polityki nie udało się odczytać, to przyjmij zasady wymagane dla weryfikacji cert. podrzędnych
        if (null == caCertEnuRevReq || EnuRevReq.noCheck.equals(caCertEnuRevReq)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Wymaganie 'CAEnuRevReq' dla cert. podpisującego nie jest określone w polityce podpiu lub jest 'noCheck'");
            }
            // Both candidates are clrCheck, so the result here is clrCheck whichever flag value is
            // passed.
            caCertEnuRevReq = isRequestedForSignature ? caSignerAltRevReq : caSignerRevReq;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Przyjęto wymaganie 'caEnuRevReq' dla cert. podpisującego: " + caCertEnuRevReq);
        }
        return caCertEnuRevReq;
    }

    /**
     * Zwraca listę trust-pointów dla zaufania do certyfikatu podpisującego z polityki podpisu wskazanej jako argument
     *
     * @param policyInfo - polityka podpisu
     * @return - lista X509Certificate
     */
    public static Collection<X509Certificate> getApplicableTrustPointsSigner(PolicyInfo policyInfo) throws PKIException {
        // Null input and commitment rules are checked before the certificates are read, so those
        // two cases throw rather than yielding an empty list.
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' can't be null");
        }

        if (true == policyInfo.hasNonEmptyCommitmentRules()) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
        }

        Collection<X509Certificate> trustPoints = null;
        // A CertificateException or PKIException while reading trust points is logged at debug
        // level only and leaves the list null. The null list is then replaced below, so read
        // failures are not reported to the caller.
        try {
            // sprawdz wskazana politykę podpisu dla certyfikatu podpisującego
            trustPoints = policyInfo.getSignerTrustPoints();
        } catch (CertificateException e) {
            //trustPoints pozostaja null
            if (logger.isDebugEnabled()) {
                logger.debug("Nie udało się odczytać 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu", e);
            }
        } catch (PKIException ex) {
            //trustPoints pozostaja null
            if (logger.isDebugEnabled()) {
                logger.debug("Nie udało się odczytać 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu", ex);
            }
        }

        // gdy z polityki nie udało się odczytać, to przyjmij pustą listę
        if (null == trustPoints) {
            // Callers always get a non-null, possibly empty, mutable list. An empty list means the
            // policy supplied no trust point.
            trustPoints = new ArrayList<X509Certificate>();
            if (logger.isDebugEnabled()) {
                logger.debug("W polityce podpisu 'SigningCertTrustCondition-CertificateTrustTrees-trustpoint' nie występuje lub jest puste.");
            }
        }

        return trustPoints;
    }

    /**
     * Zwraca listę trust-pointów dla zaufania do certyfikatu TSA z polityki podpisu wskazanej jako argument
     *
     * @param policyInfo - polityka podpisu
     * @return - lista X509Certificate
     */
    public static Collection<X509Certificate> getApplicableTrustPointsTts(PolicyInfo policyInfo) throws PKIException {
        // Gives the trust points for the TSA certificate, preferring the time-stamp trust
        // condition and otherwise using the signer's trust points.
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' can't be null");
        }

        if (true == policyInfo.hasNonEmptyCommitmentRules()) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
        }

        // Read failures here are logged and swallowed like in the signer method, leaving the list
        // null for the check below.
        Collection<X509Certificate> trustPoints = null;
        try {
            // sprawdz wskazana politykę podpisu dla certyfikatu znacznika czasu
            trustPoints = policyInfo.getTtsTrustPoints();
        } catch (CertificateException e) {
            //trustPoints pozostaja null
            if (logger.isDebugEnabled()) {
                logger.debug("Nie udało się odczytać 'TimestampTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu; próbuje odczytać z SigningCertTrustCondition", e);
            }
        } catch (PKIException ex) {
            //trustPoints pozostaja null
            if (logger.isDebugEnabled()) {
                logger.debug("Nie udało się odczytać 'TimestampTrustCondition-CertificateTrustTrees-trustpoint' z polityki podpisu; próbuje odczytać z SigningCertTrustCondition", ex);
            }
        }


        // gdy z polityki nie udało się odczytać, to przyjmij zasady takie, jak dla podpisującego
        if (null == trustPoints || trustPoints.isEmpty()) {
            // Unlike the signer method, an empty list also triggers the fallback, not just a
            // failed read. The result is non-null but can still be empty when neither condition
            // lists trust points.
            trustPoints = getApplicableTrustPointsSigner(policyInfo);
        }

        return trustPoints;
    }

}
