/*
 * Adds the certificates that a signature policy mandates to the certificate set of a CMS
 * SignedDataStream. addMandatedCertificates reads the policy's mandated-certificate code and adds
 * nothing, only the given certificate, or every certificate of the certification path that the
 * certificate store manager builds for it. Each addition goes through addCertificateIfMissing,
 * which skips a certificate already present, runs the critical-extension check and then appends
 * it.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;

/**
 * Example of usage:
 * <pre><code>
 * SignedDataStream sds = getSignedDataStream();
 * X509Certificate c;
 * SignaturePolicy p;
 * MandatedCertificateAdder.addMandatedCertificates(sds, c ,p);
 * </code></pre>
 */
class MandatedCertificateAdder {
    private static final Logger logger = LoggerFactory.getLogger(MandatedCertificateAdder.class);






    /**
     * Returns without changes when the policy does not reach a mandated-certificate entry.
     * Otherwise the numeric code decides what is added, and every certificate passes through
     * addCertificateIfMissing, so calling this twice adds nothing new.
     */
    static void addMandatedCertificates(SignedDataStream signedDataStream,
                                        X509Certificate certToBeAdded,
                                        SignaturePolicy policy) throws InvalidKeyException, NoSuchProviderException,
            CertificateException, KeyStoreException, NoSuchAlgorithmException,
            UniCertificateStoreManagerException, CodingException, IOException, PKIException {

        CertInfoReq policyPart;
        try {
            // Any missing level in this chain throws NullPointerException, which is caught so that
            // a policy without a mandated-certificate rule leaves the stream untouched.
            policyPart = policy.
                    getSignPolicyInfo().
                    getSignatureValidationPolicy().
                    getCommonRules().
                    getSignerAndVerifierRules().
                    getSignerRules().
                    getMandatedCertificateInfo();
        } catch (NullPointerException ne) {
            // Policy has no mandated-certificate requirement, so nothing is added and no exception
            // is raised.
            return;
        }


        // Only 0 and 1 are matched explicitly; any other value, for example 2 or even -1, takes
        // the signer-chain branch.
        if (policyPart.getCertInfoReq() == 0) {
            //none
            return;

        } else if (policyPart.getCertInfoReq() == 1) {
            //signer

            addCertificateIfMissing(signedDataStream, certToBeAdded);
        } else {
            //signerChain

            UniCertificateStoreManager manager = UniCertificateStoreManagerFactory.getInstance();

            // Walks the path in the order getPath returns it; whether the path includes
            // certToBeAdded itself is decided by the store manager.
            for (java.security.cert.X509Certificate pathCert : manager.getCertificationPath(certToBeAdded).getPath()) {

                // Path entries are JCA certificates, while the stream stores IAIK ones, so each
                // entry is rebuilt from its DER encoding.
                X509Certificate iaikCert = new X509Certificate(pathCert.getEncoded());

                // Certificates already in the stream, such as a root added by an earlier call, are
                // skipped here.
                addCertificateIfMissing(signedDataStream, iaikCert);
            }


        }

    }





    /**
     * Adds one certificate unless an equal one is already in the stream's certificate set;
     * equality is whatever X509Certificate.equals decides.
     */
    static void addCertificateIfMissing(SignedDataStream signedDataStream,
                                                X509Certificate certToBeAdded) throws CertificateException, PKIException {
        X509Certificate[] certs;
        // Linear scan of the stream's current certificates; the first match ends the search.
        certs = signedDataStream.getX509Certificates();

        boolean alreadyAdded = false;

        for (int i = 0; i < certs.length; i++) {
            if (certs[i].equals(certToBeAdded)) {
                alreadyAdded = true;
                break;
            }
        }


        if (!alreadyAdded) {

            // Runs only for new certificates; if it throws, the certificate is not added and the
            // exception reaches the caller.
            CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certToBeAdded);

            // Appends a one-element array, so certificates already in the set keep their
            // positions.
            signedDataStream.addCertificates(new X509Certificate[]{certToBeAdded});

        } else {

            //Do nothing
            //Certificate was already added
        }


    }



}
