/*
 * Verifies, and where needed extends, a CMS signature given as a SignerInfo or CounterSignature at
 * the time-stamped and long-term levels. verify first runs the base time-stamp verification, keeps
 * any exception it throws, and requires that integrity, policy/structure and path-building tasks
 * succeeded on the shared check list. When neither the current-status nor the time-stamp-time
 * status check succeeded, it falls back to the signature's CertificateValues and RevocationValues
 * unsigned attributes. verifyValues matches certificate references against them and rebuilds a
 * path, and checkValuesAgainstTimestamps validates that path on the stored data at the time-stamp
 * times. Otherwise, for formats at ES-X Long level or above that lack both attributes,
 * createXLongStructure adds a signature time-stamp and both attributes from the inherited
 * certificates, crls and ocspResponses fields.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.OtherCertID;
import pelritec.x509.attr.RevocationValues;

/**
 * Klasa umożliwiająca weryfikację JEDYNIE podpisów oznaczających się obecnością atrybutu SignatureTimeToken i oraz
 * CompeteCertificateRefs i CompleteRevocationRefs i AdvancedElectronicSignatures
 */
class SignatureTimestampValidator extends EtsiTimeStampVerifier {

    private static final Logger logger = LoggerFactory.getLogger(SignatureTimestampValidator.class);

    /** Czy sprawdzać ważność końcową ścieżki */
    private final boolean checkRevocation;

    /** Properties used when a time-stamp is requested for the signature. */
    private pl.pelritec.procertum.BaseProperties getBaseProperties(Object signerInfo) {
        // Ignores its argument and returns the inherited verifyProperties; createXLongStructure
        // passes this to the signature time-stamp request.
        return verifyProperties;
    }

    /**
     * @param dataFormat     - Typ wymaganego formatu weryfikowanego podpisu
     * @param checkRevocation - Czy sprawdzać ważność koncową ścieżki
     */
    SignatureTimestampValidator(boolean qualified, VerifyProperties vp,
                                ValidationDataFormat dataFormat,
                                boolean checkRevocation) {
        super(qualified, vp, dataFormat, checkRevocation);
        // Kept locally because createXLongStructure and checkValuesAgainstTimestamps pass it on to
        // the time-stamp request and the path check.
        this.checkRevocation = checkRevocation;


    }

    /**
     * Completes normally when the signature is accepted; task outcomes are recorded on the check
     * list, and failures surface either as the stored base exception or as a new exception from
     * the fallback or extension steps.
     */
    @Override
    public void verify(SignedDataStream signedDataStream,
                       Object signature, Object parent,
                       X509Certificate signerCertificate,
                       MessageDigest digesterForMC) throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {


        // Holds the base verification failure instead of throwing at once, because a failed status
        // check may still be settled by the stored values. The exception is dropped if the
        // value-based check or the ES-X Long extension then completes. The task marked just below
        // is recorded before any check runs.
        PKIException revocationTimeException = null;
        //odhaczanie operacji wykonywanych unkonditionaly w tej metodzie
        getCheckList().putTasks(new SigVerTask[]{
                SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION});

        try {
            // Runs the inherited ES-T verification; its task results on the check list drive every
            // branch below.
            super.verify(signedDataStream, signature, parent,
                         signerCertificate, digesterForMC);

        } catch (PKIException pe) {
            revocationTimeException = pe;
        } catch (Exception eep) {
            // Any non-PKI failure is wrapped so that the later rethrow points only ever throw a
            // PKIException.
            revocationTimeException = new PKIException(eep);
        }

        try {
            // Even a stored exception cannot be rescued if integrity, policy/structure or path
            // building failed. Such a failure rethrows the base exception, or raises a
            // RuntimeException when the base returned normally but still left one of these tasks
            // unsucceeded.
            getCheckList().require(Status.SUCCEEDED, new SigVerTask[]{
                    SigVerTask.INTEGRITY_VERIFICATION,
                    SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
                    SigVerTask.SIGNER_CERT_PATH_BUILDING});
        } catch (TaskStatusRequirementException tsre) {
            if (null == revocationTimeException) {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", tsre);
            } else {
                throw revocationTimeException;
            }
        }


        Attribute certificateValuesAttrib = null;
        Attribute revocationValuesAttrib = null;

        // Both unsigned attributes are read from whichever signer type is given; any other object
        // leaves both null.
        if (signature instanceof SignerInfo) {
            certificateValuesAttrib =
                    ((SignerInfo) signature).getUnsignedAttribute(ObjectID.id_aa_ets_certValues);
            revocationValuesAttrib =
                    ((SignerInfo) signature).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
        } else {
            if (signature instanceof CounterSignature) {
                certificateValuesAttrib =
                        ((CounterSignature) signature).getUnsignedAttribute(ObjectID.id_aa_ets_certValues);
                revocationValuesAttrib =
                        ((CounterSignature) signature).getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
            }
        }


        //Gdy błąd w sprawdzeniu statusu aktualnego lub w momencie sygnatury
        //operuje na atrybutach CertificateValues i RevocationValues
        if (false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
            && false == Status.SUCCEEDED.equals(
                getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {

            // The fallback needs both attributes; with either one missing the base exception is
            // rethrown, or a RuntimeException is raised when there was none.
            if (null == certificateValuesAttrib || null == revocationValuesAttrib) {
                //NIE udało się sprawdzić 'signer cert path current status verification'
                if (null == revocationTimeException) {
                    throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
                } else {
                    throw revocationTimeException;
                }
            }

            // The attribute values are decoded into the typed structures before any checks run on
            // them.
            CertificateValues certificateValues = new CertificateValues();
            certificateValues.decode(certificateValuesAttrib.getAttributeValue().toASN1Object());

            RevocationValues revocationValues = new RevocationValues();
            revocationValues.decode(revocationValuesAttrib.getAttributeValue().toASN1Object());

            // Order matters: references and path are checked first, then the stored revocation
            // data against the time-stamps. Only if both pass is the task marked SUCCEEDED and the
            // method returns normally, discarding revocationTimeException.
            try {
                verifyValues(certificateValues,
                             revocationValues,
                             signedDataStream,
                             signature,
                             policy);
                checkValuesAgainstTimestamps(certificateValues,
                                             revocationValues,
                                             signature,
                                             policy);

                getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.SUCCEEDED);
            } catch (PKIException e) {
                // A PKIException marks the task FAILED, logs the signer's subject and serial
                // number, and propagates unchanged.
                getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);

                logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                throw e;
            } catch (InvalidKeyException e) {
                // Each checked crypto or keystore exception is handled the same way but wrapped in
                // a UniETSIException with EXTERNAL_EXCEPTION and the exception's class name as
                // text.
                getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);

                logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
            } catch (NoSuchAlgorithmException e) {
                getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);

                logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
            } catch (KeyStoreException e) {
                getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);

                logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
            } catch (NoSuchProviderException e) {
                getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.FAILED);

                logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
            }
            //operuje na sygnturze jesli jest sie w stanie zbudowac sciezke w dowolnym momencie
        } else {
            //ES-T
            if (dataFormat.getLevel() < ValidationDataFormat.ES_X_LONG.getLevel()) {

                // Reached when at least one status check succeeded; below ES-X Long level there is
                // nothing to add, so the outcome is the base exception, if any, or a normal
                // return.
                if (null != revocationTimeException) {
                    throw revocationTimeException;
                } else {
                    return;
                }

            } else {


                // Either attribute being present is enough to skip adding. For example, a
                // signature holding only CertificateValues returns, or rethrows the base
                // exception, without gaining RevocationValues.
                if (null != certificateValuesAttrib || null != revocationValuesAttrib) {
                    if (null != revocationTimeException) {
                        throw revocationTimeException;
                    }
                    return;
                } else {

                    //ES-C
                    try {
                        // Neither attribute exists, so both are created. If creation completes,
                        // the method returns normally even when revocationTimeException was set.
                        createXLongStructure(signedDataStream,
                                            signature,
                                            policy);
                    } catch (InvalidKeyException e) {
                        // Checked crypto or keystore failures while adding mark
                        // CERT_AND_REV_VALUES_ADDING as FAILED, log the signer, and are wrapped
                        // with EXTERNAL_EXCEPTION. Other declared exceptions propagate without
                        // touching the check list.
                        getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);

                        logger.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                        throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
                    } catch (NoSuchAlgorithmException e) {
                        getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);

                        logger.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                        throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
                    } catch (KeyStoreException e) {
                        getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);

                        logger.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                        throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
                    } catch (NoSuchProviderException e) {
                        getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);

                        logger.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));

                        throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
                    }

                }
            }
        }

    }

    /**
     * Sprawdza istniejące wartości certyfikatów i list unieważnień
     *
     * @throws NoSuchProviderException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws InvalidKeyException
     * @throws IOException
     * @throws PKIException
     * @throws CodingException
     */
    private void verifyValues(CertificateValues certificateValuesAttrib, RevocationValues revocationValues,
                              SignedDataStream signedDataStream,
                              Object signature,
                              SignaturePolicy policy) throws InvalidKeyException, CertificateException, KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException,
            CodingException, PKIException, IOException {
        // Certificate values are checked before revocation values, so a reference mismatch or path
        // failure is reported first.
        verifyCertificateValues(certificateValuesAttrib,
                                signedDataStream,
                                signature,
                                policy);
        verifyRevocationValues(revocationValues,
                               signedDataStream,
                               signature,
                               policy);
    }

    /**
     * Tworzy strukturę ES-X Long: dodaje znacznik czasu podpisu oraz atrybuty CertificateValues i RevocationValues.
     *
     * @param signedDataStream
     * @param signerInfo
     * @param policy
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws InvalidKeyException
     * @throws PKIException
     * @throws UniCertificateStoreManagerException
     * @throws CodingException
     * @throws SignatureException
     * @throws CMSException
     */
    private void createXLongStructure(SignedDataStream signedDataStream,
                                     Object signerInfo,
                                     SignaturePolicy policy) throws InvalidKeyException,
            CertificateException, KeyStoreException, UniCertificateStoreManagerException,
            NoSuchAlgorithmException, NoSuchProviderException,
            IOException,
            PKIException, CodingException, SignatureException, CMSException {

        logger.debug("Tworzenie struktury ES-X Long podpisu");

        // The signature time-stamp is added first, using checkRevocation and the properties from
        // getBaseProperties. The two value attributes follow in the order CertificateValues, then
        // RevocationValues.
        SignatureAttributes.addSignatureTimeStamp(signerInfo, policy, checkRevocation, getBaseProperties(signerInfo));

        logger.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");

        addCertificateValuesAttribute(signedDataStream, signerInfo, policy);

        logger.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");

        // RevocationValues is built from the inherited crls and ocspResponses collections.
        addRevocationValuesAttribute(signedDataStream, signerInfo, policy);

        logger.debug("Tworzenie struktury ES-X Long podpisu zakończone");

    }

    /**
     * Dodaje atrybut CertificateValues z certyfikatów ścieżki z pominięciem pierwszego
     *
     * @param signedDataStream
     * @param signerInfo
     * @param policy
     * @throws CertificateException  -
     * @throws CodingException       -
     * @throws KeyStoreException
     * @throws IOException
     * @throws PKIException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws UniCertificateStoreManagerException
     */
    protected void addCertificateValuesAttribute(SignedDataStream signedDataStream,
                                        Object signerInfo, SignaturePolicy policy)
            throws InvalidKeyException, CertificateException, KeyStoreException,
            UniCertificateStoreManagerException, NoSuchAlgorithmException,
            NoSuchProviderException,
            IOException, PKIException, CodingException {


        // subList returns a view backed by the inherited certificates list, skipping index 0, so
        // that list must hold at least one element. For example, [signer, intermediate, root]
        // yields [intermediate, root].
        List<java.security.cert.X509Certificate> vector = new ArrayList<java.security.cert.X509Certificate>();
        //certificates /complete certificate refs - były wcześniej dodane
        //certificates /poniżej "path" czyli brak pierwszego, na którym zbudowany został ocsp
        vector = certificates.subList(1, certificates.size());

        //dodanie atrybutów
        SignatureAttributes.addCertificateValues(signedDataStream, signerInfo,
                                                 policy, vector);

    }

    /**
     * Weryfikuje atrybut CertificateValues
     *
     * @throws CodingException
     * @throws CertificateException
     * @throws PKIException
     * @throws KeyStoreException
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    private void verifyCertificateValues(CertificateValues certValuesAtributeInSignature,
                                         SignedDataStream signedDataStream,
                                         Object signerInfo,
                                         SignaturePolicy policy) throws CodingException, CertificateException, PKIException,
            KeyStoreException, IOException, InvalidKeyException,
            NoSuchProviderException, NoSuchAlgorithmException {
        logger.debug("Weryfikacja atrybutu CertificateValues");

        // Certificates carried in the signature's CertificateValues attribute; these are the only
        // candidates for the reference match and path build below.
        X509Certificate[] certificatesWithSignatureTimeStore = certValuesAtributeInSignature.getCertificates();

        logger.debug("Weryfikacja zgodności CertificateRefs z CertificateValues");

        Attribute attribute = null;
        CompleteCertificateRefs refelementsfromattribute = null;
        if (signerInfo instanceof SignerInfo) {

            // The CompleteCertificateRefs attribute is read without a null check, so it is
            // expected to be present whenever CertificateValues is being verified.
            refelementsfromattribute = new CompleteCertificateRefs(
                    ((SignerInfo) signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs)
                            .getAttributeValue().toASN1Object());
        } else {
            if (signerInfo instanceof CounterSignature) {
                refelementsfromattribute = new CompleteCertificateRefs(
                        ((CounterSignature) signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs)
                                .getAttributeValue().toASN1Object());
            } else {
                throw new IllegalArgumentException(
                        "Signer must be SignerInfo or CounterSignature");
            }

        }

        //sprawdzanie, czy wszystkie wymagane atrybuty (odnosniki) są w poprawnym atrybucie (certificate values)
        Collection certReferences = refelementsfromattribute.getCertificateRefs();
        // Each reference must identify at least one stored certificate, while extra certificates
        // without a reference are accepted. For example, three references against four values pass
        // if every reference matches one of them.
        for (Iterator it = certReferences.iterator(); it.hasNext(); ) {
            OtherCertID o = (OtherCertID) it.next();

            //flaga
            boolean foundReferenceInCertificates = false;

            for (int i = 0; i < certificatesWithSignatureTimeStore.length; i++) {

                //czy odnośnik wskazuje certyfikat z atrybutu CertificateValues
                if (o.identifiesCert(certificatesWithSignatureTimeStore[i])) {
                    foundReferenceInCertificates = true;
                    break;
                }

            }//for

            //czy znaleźliśmy chociaż jedno dopasowanie (wymagane jedno na jeden) ?

            if (false == foundReferenceInCertificates) {

                logger.error("Nie znaleziono wymaganej wartości w atrybucie CertificateValues. Wymagany certyfikat: "
                              + o.toString());

                // The first unmatched reference stops the check, and its text is carried in the
                // exception.
                throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CANNOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES, o.toString());

            }
        }

        logger.debug("Weryfikacja zgodności CertificateRefs z CertificateValues zakończona");


        // The inherited certificate field is the target whose path must be buildable from the
        // stored values alone.
        java.security.cert.X509Certificate certToVerify = certificate;

        if (certificatesWithSignatureTimeStore != null) {

            /*
             * Weryfikacja czy rzeczywiscie certyfikaty tworza sciezke certyfikacji
             */

            X509Certificate iaikCertToVeryfy = CertificateUtils.convert(certToVerify);
            java.security.cert.X509Certificate[] jcaCertsWithCMSCms = CertificateUtils.convert(certificatesWithSignatureTimeStore);

            try {

                List<java.security.cert.X509Certificate> vc = Arrays.asList(jcaCertsWithCMSCms);
                // The built path is discarded; only whether the collection yields a path to the
                // target matters.
                UniCertificateStoreManagerFactory.getInstance().getCertificationPathFromCollection(vc, iaikCertToVeryfy);

            } catch (Exception e) {
                logger.error("Nie udało się zbudować ścieżki certyfikacji z CertificateValues");

                // Any failure while building the path, whatever its type, is reported with this
                // single error code.
                throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_INCOMPLETE_CERTIFICATE_VALUES_ATTRIBUTE_CANT_BUILD_PATH);
            }

            logger.debug("Weryfikacja atrybutu CertificateValues zakończona");

        } //if certs tab != null
        else {
            logger.error("Brak certyfikatów w atrybucie CertificateValues");

            // A null certificate array is reported as a missing required attribute.
            throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_MISSING_REQUIRED_CERTIFICATE_VALUES_ATTRIBUTE);

        }

    }

    private void addRevocationValuesAttribute(SignedDataStream signedDataStream,
                                      Object signerInfo, SignaturePolicy policy) throws CodingException,
            InvalidKeyException, KeyStoreException, CertificateException,
            SignatureException, UniX509Exception,
            NoSuchProviderException, NoSuchAlgorithmException,
            UniCertificateStoreManagerException, UniCRLException,
            UniOCSPException, UniX509StatusException, IOException, PKIException, CMSException {


        /*
        * Dodanie atrybutu RevocationValues
        */
        logger.debug("Dodawanie atrybutu RevocationValues");

        // The inherited crls and ocspResponses hold collections of collections; both are flattened
        // in iteration order into the two vectors the attribute constructor takes.
        Vector<X509CRL> crlsVect = new Vector<X509CRL>();
        Vector<OCSPResponse> responseVect = new Vector<OCSPResponse>();
        X509CRL cr;
        OCSPResponse respo;
        for (Iterator it = crls.iterator(); it.hasNext(); ) {
            Collection<X509CRL> list = (Collection<X509CRL>) it.next();
            for (Iterator it2 = list.iterator(); it2.hasNext(); ) {
                cr = (X509CRL) it2.next();
                crlsVect.add(cr);
            }
        }

        for (Iterator it = ocspResponses.iterator(); it.hasNext(); ) {
            Collection<OCSPResponse> resp = (Collection<OCSPResponse>) it.next();
            for (Iterator it2 = resp.iterator(); it2.hasNext(); ) {
                respo = (OCSPResponse) it2.next();

                responseVect.add(respo);
            }
        }


        // Both vectors go into one RevocationValues attribute, encoded as a single ASN.1 value.
        RevocationValues rw = new RevocationValues(crlsVect, responseVect);
        Attribute signatureAttributeRevocationValues = new Attribute(ObjectID.id_aa_ets_revocationValues,
                                                                     new ASN1Object[]{rw.toASN1Object()});

        // The attribute is added only for SignerInfo or CounterSignature; any other signer object
        // is left unchanged without error.
        if (signerInfo instanceof SignerInfo) {
            ((SignerInfo) signerInfo).addUnSignedAttribute(signatureAttributeRevocationValues);
        } else {
            if (signerInfo instanceof CounterSignature) {
                CounterSignature cs = ((CounterSignature) signerInfo);
                cs.addUnsignedAttributes(new Attribute[]{
                        signatureAttributeRevocationValues});

            }
        }


        logger.debug("Dodawanie atrybutu RevocationValues zakończone");
    }


    private void verifyRevocationValues(RevocationValues revocationValues,
                                        SignedDataStream signedDataStream,
                                        Object signerInfo,
                                        SignaturePolicy policy) throws CodingException {
        logger.debug("Weryfikacja atrybutu RevocationValues");
        logger.debug("Weryfikacja zgodności RevocationRefs z RevocationValues");

        logger.debug("Weryfikacja zgodności RevocationRefs z RevocationValues zakończona");
        logger.debug("Weryfikacja atrybutu RevocationValues zakończona");
    }





    private void checkValuesAgainstTimestamps(
            CertificateValues certificateValues,
            RevocationValues revocationValues,
            Object signerInfo,
            SignaturePolicy policy) throws IOException, UniX509Exception, PKIException, CertificateException, CMSParsingException, CodingException {


        // Either token may be absent; its generation time then stays null and is passed as null to
        // the path check.
        TimeStampToken stoken = getSignatureTimeStampToken(signerInfo);
        TimeStampToken ctoken = getEscOrCrlTimeStamp(signerInfo);

        Date timeStampTime = null;
        if (null != stoken) {
            timeStampTime = stoken.getTSTInfo().getGenTime();
        }

        Date escOrCrlTime = null;
        if (null != ctoken) {
            escOrCrlTime = ctoken.getTSTInfo().getGenTime();
        }



        // Converts the stored values to JCA form for the policy checker; the list must be
        // non-empty, because its first entry is read.
        java.security.cert.X509Certificate[] x509certs = CertificateUtils.convert(
                certificateValues.getCertificates());


        List<java.security.cert.X509Certificate> certsList = new Vector<java.security.cert.X509Certificate>();
        List<java.security.cert.X509Certificate> x509valuesList = Arrays.asList(x509certs);

        //jesli ścieżkowy certyfikat jest na 0 miejscu
        if (x509valuesList.get(0).equals(certificate)) {
            // The path certificate already leads the values, so the list is used as is. For
            // example, values [S, CA] with certificate S stay [S, CA].
            certsList = x509valuesList;
        } else {
            //może brakowało go na liście, więc doklejam na początek
            certsList.add(certificate);
            // The path certificate is placed in front. For example, values [CA, root] with
            // certificate S become [S, CA, root].
            certsList.addAll(x509valuesList);

        }


        List crls = new ArrayList();

        // Stored CRLs are copied into a plain list; a null vector means no CRLs and leaves the
        // list empty.
        Vector crlsvectTMP = revocationValues.getCRLs();
        if (null != crlsvectTMP) {
            for (Iterator it = crlsvectTMP.iterator(); it.hasNext(); ) {
                crls.add((X509CRL) it.next());
            }
        }

        List ocsps = new ArrayList();

        // Stored OCSP entries are treated as BasicOCSPResponse and kept in encoded form, as the
        // checker receives them.
        List responsevectTMP = revocationValues.getOCSPs();
        if (null != responsevectTMP) {
            for (Iterator it = responsevectTMP.iterator(); it.hasNext(); ) {
                BasicOCSPResponse bor = (BasicOCSPResponse) it.next();
                ocsps.add(bor.getEncoded());
            }
        }



        // The path is rebuilt by the inherited store manager from the inherited certificates, then
        // validated against the stored certificates, CRLs and OCSP data at the time-stamp and
        // ESC/CRL time-stamp times. Any failure propagates to verify, which marks the task FAILED.
        SignaturePolicyChecker.verifyCertificationPathOnGivenData(
                policy, certificateStoreManager.getCertificationPath(this.certificates, this.certificate),
                timeStampTime, escOrCrlTime, certsList, crls, ocsps,
                checkRevocation);

    }

}
