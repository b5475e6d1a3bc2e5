package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.OutputStream;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * Verifies the signatures of one XAdES document. The checks are made by the verifier chosen for
 * the requested validation data format (integrity only, or up to XAdES-A); each of them records
 * its partial results in its SigVerCheckList. Verifiers that add validation data change the
 * document, which writeDocument then writes out.
 */
class XAdESVerifier {

    private final AbstractXAdESVerifier verifier;

    XAdESVerifier(AbstractXAdESVerifier verifier) {
        if (null == verifier) {
            throw new IllegalArgumentException("verifier is null");
        }
        this.verifier = verifier;
    }

    /**
     * Verifies every signature and counter signature of the document.
     *
     * @param baseUri base path of detached data; "." if null
     * @param policyVerified whether the policy (qualified) requirements are checked
     * @param signaturePolicy verification policy, or null
     * @param references sources of detached data
     */
    void verifyAllSignatures(String baseUri, boolean policyVerified, XMLSignaturePolicy signaturePolicy,
            ReferenceDataSource... references) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        verifier.verifyAllSignatures(baseUri, policyVerified, signaturePolicy, references);
    }

    /**
     * Verifies the signature with the given Id.
     */
    void verifySignatureById(String signatureId, String baseUri, boolean policyVerified,
            XMLSignaturePolicy signaturePolicy, ReferenceDataSource... references)
            throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
        verifier.verifySignatureById(signatureId, null == baseUri ? "." : baseUri, policyVerified,
                signaturePolicy, references);
    }

    /**
     * Writes the document, with any validation data added during verification.
     */
    void writeDocument(OutputStream destination) throws PKIException {
        verifier.writeDocument(destination);
    }
}
