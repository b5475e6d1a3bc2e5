package pl.pelritec.procertum.xades;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Checks, before signing, that the signer's certification path may be used under a signature
 * policy.
 */
class SignaturePolicyValidator {

    private static final Logger log = LoggerFactory.getLogger(SignaturePolicyValidator.class);

    private SignaturePolicyValidator() {
    }

    /**
     * Checks the signer certificate of the path: it must be valid now, carry no unsupported
     * critical extension on the path, have a key usage fit for (qualified) signatures, come from a
     * qualified issuer if qualified is set, and its root must be one of the signer trust points
     * of the policy (if the policy lists any).
     *
     * @param policy the signing policy
     * @param certPath certification path of the signer
     * @param qualified whether a qualified signature is going to be made
     * @throws UniXAdESException if the path does not meet the policy
     * @throws PKIException on other errors
     */
    static void validateCertificationPath(XMLSignaturePolicy policy, CertificationPath certPath, boolean qualified)
            throws UniXAdESException, PKIException {
        if (null == policy) {
            throw new IllegalArgumentException("policy is null");
        }
        if (null == certPath || null == certPath.getTargetCertificate()) {
            throw new IllegalArgumentException("certPath is null");
        }
        X509Certificate target = certPath.getTargetCertificate();
        log.debug("Sprawdzanie zgodności ścieżki certyfikacji certyfikatu podpisującego z polityką podpisu");

        try {
            target.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new UniXAdESException(e, PKIErrorCode.CERTIFICATE_EXPIRED,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(target));
        } catch (CertificateNotYetValidException e) {
            throw new UniXAdESException(e, PKIErrorCode.CERTIFICATE_NOT_YET_VALID,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(target));
        }

        try {
            XAdESPolicyVerifier.checkSigningCertificatePolicy(policy, certPath, qualified);
        } catch (UniXAdESVerifyException e) {
            // At signing time a policy mismatch is a signing error, not a verification result.
            throw new UniXAdESException(e, e.getErrorCode(), e.getErrorCodeParams());
        } catch (java.io.IOException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
        log.debug("Ścieżka certyfikacji certyfikatu podpisującego jest zgodna z polityką podpisu");
    }
}
