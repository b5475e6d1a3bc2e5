/*
 * Checks the cryptographic integrity of one CMS signer, either a top-level SignerInfo or a
 * counter-signature, using the public key of the supplied certificate. Argument types are checked
 * first. The library verify call then throws on a bad signature, so SUCCEEDED is written to the
 * inherited check list only after verification returns.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

class SignerIntegrityVerifier extends AbstractCertificateVerifier {

    private static final Logger logger = LoggerFactory.getLogger(SignerIntegrityVerifier.class);

    boolean qualified;

    public SignerIntegrityVerifier() {
        qualified = false;
    }

    public SignerIntegrityVerifier(boolean qualified) {
        this.qualified = qualified;
    }

    @Override
    public void verify(SignedDataStream sd, Object signer, Object parent, X509Certificate cert, MessageDigest md) throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {
        if (!(signer instanceof SignerInfo) && !(signer instanceof CounterSignature)) {
            throw new IllegalArgumentException("signer must be instance of SignerInfo or CounterSignature");
        } else if ((signer instanceof CounterSignature) && parent == null) {
            throw new IllegalArgumentException("parameter parent cannot be null if signer is instance of CounterSignature");
        }
        // The certificate is stored before verification, so it is kept even when verify later
        // throws.
        certificate = cert;
        if (signer instanceof SignerInfo) {
            // SignedDataStream.verify addresses a signer by its position, so the SignerInfo is
            // first mapped to its index in sd.
            sd.verify(cert.getPublicKey(), indexOfSigner((SignerInfo) signer, sd));
            getCheckList().putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
        } else if (signer instanceof CounterSignature) {
            CounterSignature signature = (CounterSignature) signer;
            // A counter-signature signs its parent's signature value, so it is verified against
            // that parent, which may itself be a counter-signature in a nested chain.
            if (parent instanceof SignerInfo) {
                signature.verify(cert.getPublicKey(), (SignerInfo) parent);
            } else if (parent instanceof CounterSignature) {
                signature.verify(cert.getPublicKey(), (CounterSignature) parent);
            }
            getCheckList().putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
        }
        logger.info("Weryfikacja integralności podpisu przeprowadzona pomyślnie");
    }

    /**
     * Linear search by equals that returns the first matching position, for example 1 when the
     * signer is the second of three. It returns -1 when sd has no signer list or no entry matches.
     */
    protected int indexOfSigner(SignerInfo signer, SignedDataStream sd) {
        SignerInfo[] signers = sd.getSignerInfos();
        if (signers != null) {
            for (int i = 0; i < signers.length; i++) {
                if (signer.equals(signers[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

}
