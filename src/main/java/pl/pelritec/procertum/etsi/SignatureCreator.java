package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Builds CMS SignedData signatures (CAdES-BES/-EPES) and counter signatures. The attributes and
 * checks required by the signature policy are handled by the encode listeners
 * CmsSignatureCreator and CounterSignatureGenerator, which run while the SignedData is encoded.
 * The result is written as a ContentInfo.
 */
class SignatureCreator {

    private static final Logger logger = LoggerFactory.getLogger(SignatureCreator.class);

    /** Digest algorithm used for the content and the signed attributes. */
    private static final AlgorithmID DIGEST_ALGORITHM = AlgorithmID.sha256;

    SignatureCreator() {
    }

    /**
     * Signs the data read from data and writes the SignedData (wrapped in a ContentInfo) to os.
     *
     * @param data the content to sign
     * @param cert the signer certificate
     * @param key the signer private key
     * @param format SignedDataStream.IMPLICIT (content included) or SignedDataStream.EXPLICIT
     * @param policy the signature policy steering the signed and unsigned attributes
     * @param qualified whether the signature is a qualified one
     * @param signProperties additional signing parameters (content hints, TSA address...)
     * @param os destination of the signature
     */
    void createSignature(InputStream data, X509Certificate cert, PrivateKey key, int format,
            SignaturePolicy policy, boolean qualified, SignProperties signProperties, OutputStream os)
            throws IOException, CMSException, PKIException, InvalidKeyException, NoSuchProviderException,
            KeyStoreException, CodingException, CertificateException, NoSuchAlgorithmException {
        if (null == data) {
            throw new IllegalArgumentException("data is null");
        }
        if (null == policy) {
            throw new IllegalArgumentException("policy is null");
        }
        iaik.x509.X509Certificate signerCert = toIaikCertificate(cert);
        if (null == signProperties) {
            signProperties = new SignProperties();
        }

        logger.debug("Tworzenie podpisu CMS (format: {})", Integer.valueOf(format));
        SignedDataStream sds = new SignedDataStream(data, format);

        // The listener registers the digest algorithm before any content is read, adds the signer
        // with its signed attributes before the signature value is computed, and checks the
        // result against the policy afterwards.
        CmsSignatureCreator listener = new CmsSignatureCreator(signerCert, key, format, policy,
                qualified, DIGEST_ALGORITHM);
        listener.setSignProperties(signProperties);
        sds.setSDSEncodeListener(listener);

        // Detached content is not written; it only has to pass through the digest engines.
        if (SignedDataStream.EXPLICIT == format) {
            IOUtils.copy(sds.getInputStream(), new NullOutputStream());
        }

        encode(sds, listener, os);
        logger.debug("Tworzenie podpisu CMS zakończone");
    }

    /**
     * Counter-signs the signature(s) of the SignedData read from is and writes the extended
     * SignedData to os.
     *
     * @param is the signature to counter-sign
     * @param cert the counter signer certificate
     * @param key the counter signer private key
     * @param policy the signature policy
     * @param embedCertificates passed on to the unsigned attribute builder
     * @param signatureId id of the signature (or counter signature) to counter-sign; a negative
     *            value counter-signs every top-level signature
     * @param signProperties additional signing parameters
     * @param os destination of the extended signature
     */
    void createCounterSignature(InputStream is, X509Certificate cert, PrivateKey key,
            SignaturePolicy policy, boolean embedCertificates, int signatureId,
            SignProperties signProperties, OutputStream os)
            throws IOException, CMSException, PKIException, CertificateException, NoSuchAlgorithmException {
        if (null == is) {
            throw new IllegalArgumentException("is is null");
        }
        if (null == policy) {
            throw new IllegalArgumentException("policy is null");
        }
        iaik.x509.X509Certificate signerCert = toIaikCertificate(cert);
        if (null == signProperties) {
            signProperties = new SignProperties();
        }

        SignedDataStream sds;
        try {
            sds = new SignedDataStream(new ASN1InputStream(is));
        } catch (IOException e) {
            throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        } catch (CMSException e) {
            throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }

        CounterSignatureGenerator listener = new CounterSignatureGenerator(signerCert, key, policy,
                embedCertificates, DIGEST_ALGORITHM, signatureId);
        listener.setSignProperties(signProperties);
        // The implicit content is not read here: it is streamed again while the extended
        // SignedData is encoded, and the signer infos are parsed when it ends.
        sds.setSDSEncodeListener(listener);

        logger.debug("Tworzenie kontrasygnaty (id: {})", Integer.valueOf(signatureId));
        encode(sds, listener, os);
        logger.debug("Tworzenie kontrasygnaty zakończone");
    }

    /**
     * Encodes the SignedData as ContentInfo to os; a failure inside the listener is rethrown as
     * the original exception kept by the listener.
     */
    private static void encode(SignedDataStream sds, AbstractSignatureListener listener, OutputStream os)
            throws IOException, CMSException, PKIException, CertificateException, NoSuchAlgorithmException {
        ContentInfoStream cis = new ContentInfoStream(sds);
        try {
            cis.writeTo(os);
        } catch (IOException e) {
            rethrowListenerException(listener, e);
            throw e;
        } catch (CMSException e) {
            rethrowListenerException(listener, e);
            throw e;
        }
        // A listener failure that did not abort the encoding still invalidates the result.
        if (null != listener.getException()) {
            rethrowListenerException(listener, listener.getException());
        }
    }

    private static void rethrowListenerException(AbstractSignatureListener listener, Exception thrown)
            throws IOException, CMSException, PKIException, CertificateException, NoSuchAlgorithmException {
        Exception e = listener.getException();
        if (null == e) {
            return;
        }
        logger.error("Błąd podczas tworzenia podpisu", e);
        if (e instanceof PKIException) {
            throw (PKIException) e;
        }
        if (e instanceof CMSException) {
            throw (CMSException) e;
        }
        if (e instanceof CertificateException) {
            throw (CertificateException) e;
        }
        if (e instanceof NoSuchAlgorithmException) {
            throw (NoSuchAlgorithmException) e;
        }
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
    }

    private static iaik.x509.X509Certificate toIaikCertificate(X509Certificate cert) throws CertificateException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (cert instanceof iaik.x509.X509Certificate) {
            return (iaik.x509.X509Certificate) cert;
        }
        return new iaik.x509.X509Certificate(cert.getEncoded());
    }
}
