/*
 * Adds CMS counter signatures once the main signature has been computed, acting as a signature
 * listener whose before-hook does nothing. afterComputeSignature either counter-signs the one
 * signature found by counterSignatureId, which may itself be a counter signature, or, when the id
 * is negative, every top-level SignerInfo. Each counter signature comes from
 * buildCounterSignature, which signs with the configured certificate, key and algorithms, adds the
 * policy's signed and mandated unsigned attributes, and verifies the result before the caller
 * attaches it. Failures are kept in the inherited exception field and reported as a CMSException.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

class CounterSignatureGenerator extends AbstractSignatureListener
{

    private static final Logger logger = LoggerFactory.getLogger(CounterSignatureGenerator.class);

    X509Certificate signingCertificate;
    PrivateKey signingKey;
    AlgorithmID digestAlgorithm;
    AlgorithmID keyAlgorithm;
    private boolean embedCertificates;
    SignaturePolicy signaturePolicy;

    /**
     * Identyfikator podpisu, który ma zostać skontrasygnowany
     */
    int counterSignatureId;

    int signatureIndex;

    boolean enabled;

    CounterSignatureGenerator()
    {
        // An id of -1 selects counter-signing of all top-level signatures; rsaEncryption stays the
        // key algorithm unless a constructor passes another one.
        counterSignatureId = -1;
        signatureIndex = -1;
        enabled = false;
        keyAlgorithm = AlgorithmID.rsaEncryption;
    }

    public CounterSignatureGenerator(X509Certificate signingCertificate, PrivateKey signingKey, SignaturePolicy signaturePolicy,
            boolean embedCertificates, AlgorithmID digestAlgorithm, AlgorithmID keyAlgorithm, int counterSignatureId)
    {
        this();
        this.signingCertificate = signingCertificate;
        this.digestAlgorithm = digestAlgorithm;
        this.signingKey = signingKey;
        this.counterSignatureId = counterSignatureId;
        this.signaturePolicy = signaturePolicy;
        this.embedCertificates = embedCertificates;
        // A null keyAlgorithm keeps the rsaEncryption default that this() set.
        if (keyAlgorithm != null)
        {
            this.keyAlgorithm = keyAlgorithm;
        }
    }

    public CounterSignatureGenerator(X509Certificate signingCertificate, PrivateKey signingKey, SignaturePolicy signaturePolicy,
            boolean embedCertificates, AlgorithmID digestAlgorithm, int counterSignatureId)
    {
        // Delegates with a null key algorithm, so counter signatures made through this constructor
        // use rsaEncryption.
        this(signingCertificate, signingKey, signaturePolicy, embedCertificates, digestAlgorithm, null, counterSignatureId);
    }

    @Override
    protected void beforeComputeSignature(SignedDataStream cms) throws CMSException
    {
        // NIC
    }

    @Override
    protected void afterComputeSignature(SignedDataStream cms) throws CMSException
    {

        logger.debug("Sprawdzanie czy w strukturze jest conajmniej jeden podpis");

        // A SignedData without SignerInfos has nothing to counter-sign. The specific error code
        // goes into the exception field, since the CMSException carries only a message.
        if (cms.getSignerInfos().length < 1)
        {
            this.exception = new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
            throw new CMSException("Brak SignerInfos w strukturze");
        }

        // Any id of 0 or more targets one signature; a negative id, such as the default -1,
        // counter-signs all top-level signatures.
        if (counterSignatureId > -1)
        {

            if (logger.isDebugEnabled())
            {
                logger.debug("Wykonywanie kontrasygnaty podpisu o id " + counterSignatureId);
            }
            try
            {
                counterSignById(cms);
            }
            catch (Exception e)
            {
                logger.error("Błąd podczas generowania kontrasygnaty", e);
                // Every failure, including the RuntimeException from the library version check, is
                // kept in the exception field and rethrown as a CMSException with its message.
                this.exception = e;
                throw new CMSException("Błąd podczas generowania kontrasygnaty: " + e.getMessage());
            }

        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Wykonywanie kontrasygnaty wszystkich podpisów (z pominięciem kontrasygnat)");
            }
            try
            {
                // Only getSignerInfos is walked, so existing counter signatures are not
                // counter-signed. If one signer fails, the signers before it already carry their
                // new attribute.
                SignerInfo[] signerInfos = cms.getSignerInfos();
                for (int i = 0; i < signerInfos.length; i++)
                {
                    SignerInfo si = signerInfos[i];
                    CounterSignature counterSignature = buildCounterSignature(cms, si);
                    si.addUnsignedAttributes(new Attribute[] { new Attribute(counterSignature) });
                }
            }
            catch (Exception e)
            {
                logger.error("Błąd podczas generowania kontrasygnaty", e);
                this.exception = e;
                throw new CMSException("Błąd podczas generowania kontrasygnaty: " + e.getMessage());
            }

        }
    }

    private void counterSignById(SignedDataStream cms) throws SignatureException, CMSException, CodingException,
            UniCertificateStoreManagerException, CertificateException, PKIException, IOException, InvalidKeyException,
            NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException
    {

        // The version check runs before the search, so an older provider fails with nothing in cms
        // changed.
        if (new IAIK().getVersion() < 3.16)
        {
            // Wymagana wersja biblioteki Iaik JCE co najmniej 3.16
            throw new RuntimeException("Nieobsługiwana wersja biblioteki IAIK JCE. Wymagana wersja 3.16 lub wyższa");
        }

        Object signatureStructure = null;

        // The search result decides which attach call is used. Anything other than a SignerInfo or
        // a CounterSignature, including null, is reported as an unknown id.
        signatureStructure = UniETSIUtils.searchForSignById(cms, counterSignatureId);

        if (signatureStructure instanceof SignerInfo)
        {
            CounterSignature counterSignature = buildCounterSignature(cms, signatureStructure);
            ((SignerInfo) signatureStructure).addUnSignedAttribute(new Attribute(counterSignature));
        }
        else if (signatureStructure instanceof CounterSignature)
        {
            CounterSignature counterSignature = buildCounterSignature(cms, signatureStructure);
            ((CounterSignature) signatureStructure).addUnsignedAttributes(new Attribute[] { new Attribute(counterSignature) });
        }
        else
        {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND,
                    Integer.toString(counterSignatureId));
        }
    }

    private CounterSignature buildCounterSignature(SignedDataStream cms, Object signatureStructure) throws SignatureException,
            CMSException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
            UniCertificateStoreManagerException, NoSuchProviderException, IOException, PKIException, CodingException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Generowanie struktury kontrasygnaty");
        }
        // Identifies the counter signer by the issuer and serial number of signingCertificate, and
        // signs with signingKey under the configured digest and key algorithms.
        CounterSignature counterSignature = new CounterSignature(new IssuerAndSerialNumber(this.signingCertificate), this.digestAlgorithm,
                this.keyAlgorithm, this.signingKey);

        // Signed attributes must be in place before counterSign computes the signature over them.
        // The signer certificate is also added to cms if it is not already there.
        SignatureAttributes.addSignedAttributes(counterSignature, signaturePolicy, signingCertificate, signProperties);
        MandatedCertificateAdder.addCertificateIfMissing(cms, signingCertificate);
        if (signatureStructure instanceof SignerInfo)
        {
            counterSignature.counterSign((SignerInfo) signatureStructure);
        }
        else if (signatureStructure instanceof CounterSignature)
        {
            counterSignature.counterSign((CounterSignature) signatureStructure);
        }

        // Unsigned attributes are added only after signing, because they are outside the signed
        // data.
        SignatureAttributes.addMandatedUnsignedAttributes(cms, counterSignature, signaturePolicy, this.embedCertificates, signingCertificate,
                signProperties);

        // Weryfikacja wygenerowanej kontrasygnaty
        if (signatureStructure instanceof SignerInfo)
        {
            // The new counter signature is verified with the signer's public key against the
            // structure it covers. A failure throws before the caller attaches it, which leaves
            // that structure unchanged.
            counterSignature.verify(signingCertificate.getPublicKey(), (SignerInfo) signatureStructure);
        }
        else if (signatureStructure instanceof CounterSignature)
        {
            counterSignature.verify(signingCertificate.getPublicKey(), (CounterSignature) signatureStructure);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Generowanie struktury kontrasygnaty zakończone");
        }
        return counterSignature;
    }
}
