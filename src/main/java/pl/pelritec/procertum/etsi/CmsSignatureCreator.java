/*
 * Builds one CMS signer for a SignedDataStream through two signing hooks. Before the signature
 * value is computed, it adds the certificates the signature policy mandates, a SignerInfo for the
 * private key and the signed attributes. After signing, it checks the result against the policy,
 * adds the mandated unsigned attributes and verifies the signature. Both hooks rely on the fields
 * set by the full constructor.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

class CmsSignatureCreator extends AbstractSignatureListener {
    /** Obiekt do logowania */
    private static final Logger logger =
            LoggerFactory.getLogger(CmsSignatureCreator.class);
    
    X509Certificate signingCertificate;
    PrivateKey privateKey;
    SignaturePolicy signaturePolicy;
    /** Czy podpis jest kwalifikowany */
    private boolean qualified = false;
    AlgorithmID digestAlgorithm;
    AlgorithmID signatureAlgorithm;
    /**
     * Mode of the SignedData (SignedDataStream.IMPLICIT or EXPLICIT), passed to the policy
     * compliance check after signing.
     */
    int signatureMode = SignedDataStream.IMPLICIT;

    /**
     * Konstruktor bezargumentowy
     */
    CmsSignatureCreator() {
        // Defaults used by the no-argument constructor: RSA signing with SHA-1 digests.
        signatureAlgorithm = AlgorithmID.rsaEncryption;
        digestAlgorithm = AlgorithmID.sha1;
        setDigestAlgorithms(new AlgorithmID[] {digestAlgorithm});
    }

    public CmsSignatureCreator(X509Certificate signingCertificate,
                               PrivateKey privateKey,
                               int signatureMode,
                               SignaturePolicy signaturePolicy,
                               boolean qualified,
                               AlgorithmID digestAlgorithm) {
        // Runs the defaults first, so every field set below overrides them, and
        // setDigestAlgorithms is called again with the supplied digest instead of SHA-1.
        this();
        this.signaturePolicy = signaturePolicy;
        this.qualified = qualified;
        this.signingCertificate = signingCertificate;
        this.digestAlgorithm = digestAlgorithm;
        this.privateKey = privateKey;
        this.signatureMode = signatureMode;
        setDigestAlgorithms(new AlgorithmID[] {digestAlgorithm});
    }

    @Override
    protected void beforeComputeSignature(SignedDataStream data) throws CMSException {
        logger.debug("beforeComputeSignature");

        try {
            logger.debug("Dodawanie certyfikatów do podpisu");

            // Dodaj certyfikaty
            MandatedCertificateAdder.addMandatedCertificates(
                    data,
                    signingCertificate,
                    signaturePolicy
            );

            // The signer is identified by the issuer and serial number of the signing certificate,
            // and the private key is given to the SignerInfo to compute the signature value.
            SignerInfo signerInfo = new SignerInfo(
                    new IssuerAndSerialNumber(signingCertificate),
                    digestAlgorithm,
                    privateKey
            );

            logger.debug("Dodawanie atrybutów podpisanych");

            // Signed attributes are covered by the signature, so they are added before the
            // SignerInfo is placed in the stream and before the signature is computed.
            SignatureAttributes.addSignedAttributes(
                    signerInfo,
                    signaturePolicy,
                    signingCertificate,
                    signProperties
            );
            
            data.addSignerInfo(signerInfo);
        } catch (Exception e) {
            // The original exception is kept in the inherited field because the rethrown
            // CMSException carries only its message.
            exception = e;
            throw new CMSException(e.getMessage());
        }
    }

    @Override
    protected void afterComputeSignature(SignedDataStream data) throws CMSException {
        // Takes the first SignerInfo, expected to be the one added in beforeComputeSignature.
        SignerInfo signerInfo = data.getSignerInfos()[0];
        try {
            // The policy check runs before unsigned attributes are added, so it sees the signature
            // exactly as just computed.
            logger.debug("Sprawdzanie zgodności parameterów podpisu z polityką podpisu");
            /* Sprawdz zgodnosc polityki */
            SignaturePolicyChecker.checkPolicyCompliance(signaturePolicy,
                                                         data,
                                                         data.getSignerInfos()[0],
                                                         signingCertificate,
                                                         signatureMode,
                                                         signProperties,
                                                         null);
            logger.debug("Dodawanie atrybutów niepodpisanych");
            // Unsigned attributes are outside the signed content, so the final verify of signer
            // index 0 against the certificate's public key can still succeed after they are added;
            // any failure there ends in the catch below.
            SignatureAttributes.addMandatedUnsignedAttributes(
                    data,
                    signerInfo,
                    signaturePolicy,
                    qualified,
                    signingCertificate,
                    signProperties
            );

            // potwierdzenie poprawności sygnatury
            data.verify(signingCertificate.getPublicKey(), 0);
        } catch (Exception e) {
            exception = e;
            throw new CMSException(e.getMessage());
        }
    }
}
