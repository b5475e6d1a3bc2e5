/*
 * Verifies a CMS signature to the ES-C level and, where both reference attributes are absent,
 * extends it with them. verify first runs the inherited time-stamp verification and keeps any
 * exception it throws. It then checks task results in the shared check list: integrity, policy and
 * signer path building must have succeeded, and for ES-C the signature time-stamp's path tasks as
 * well. Next it either adds CompleteCertificateRefs and CompleteRevocationRefs, built from the
 * inherited certificates, crls and ocspResponses lists, or checks that both already exist.
 * signingCertificate is set at the start of verify and is what addCompleteRefs later hands to
 * buildValidationData.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;

/**
 * Programowy interface do rozszerzania istniejących podpisów elektronicznych
 * do postaci CMS-AdES-C
 */
class CompleteSignatureVerifier extends EsTimeStampVerifier
{

    private static final Logger logger = LoggerFactory.getLogger(CompleteSignatureVerifier.class);

    /** Certyfikat podpisującego weryfikowanej sygnatury */
    protected X509Certificate signingCertificate;

    CompleteSignatureVerifier(boolean qualified, VerifyProperties verProperties)
    {
        super(qualified, verProperties);
        // Replaces whatever format the super constructor set; with ES_C the level check in verify
        // passes, so the refs are added or checked.
        this.dataFormat = ValidationDataFormat.ES_C;
    }

    /**
     * Weryfikuje podpis
     */
    @Override
    public void verify(SignedDataStream cms, Object signatureStructure, Object parent,
            X509Certificate verifiedCertificate, MessageDigest digest)
            throws CodingException, IOException, CertificateException, PKIException, CMSException, SignatureException
    {
        PKIException exception = null;
        // Kept for addCompleteRefs, which passes it to buildValidationData; each later call to
        // verify replaces it.
        this.signingCertificate = verifiedCertificate;

        final SigVerCheckList taskList = getCheckList();
        // Registers the refs task in the check list. Only addCompleteRefs and validateCompleteRefs
        // set it to SUCCEEDED, so a run that throws before either of them leaves the task without
        // that status.
        taskList.putTasks(SigVerTask.CERT_AND_REV_REFS_OK);

        try
        {
            super.verify(cms, signatureStructure, parent, verifiedCertificate, digest);
        }
        /*
         * W przypadku jeszcze kwalifikowalnych błędów nie przerywamy realizacji metody - chcemy
         * sprawdzić czy są wymagane atrybuty
         */
        catch (PKIException e)
        {
            exception = e;
        }
        catch (Exception e)
        {
            // Any other failure is wrapped, so that a single PKIException type is rethrown at the
            // end of the method.
            exception = new PKIException(e);
        }

        /*
         * Sprawdzamy, czy nie wystąpiły krytyczne błędy
         */
        try
        {
            // If any of these three tasks did not succeed, this is a hard stop: the exception kept
            // from super.verify is rethrown and no refs are checked or added.
            taskList.require(  Status.SUCCEEDED,
                    SigVerTask.INTEGRITY_VERIFICATION, SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, 
                    SigVerTask.SIGNER_CERT_PATH_BUILDING);
        }
        /*
         * Jeśli wystąpiły wymagane wyjątki, to sprawdzamy, czy nie wrzucić na górę oryginalnego
         * wyjątku, najpierw przerywamy dalsze procedowanie tj. proces weryfikacji
         */
        catch (TaskStatusRequirementException e)
        {
            /*
             * NIGDY NIE POWINNO SIĘ WYDARZYĆ
             */
            if (null == exception)
            {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }

            throw exception;
        }

        // This block runs when neither the current-time nor the time-stamp-time status check of
        // the signer path succeeded, for example when both FAILED. The refs are still checked, so
        // the check list records them. Any error from that check is only logged, and the finally
        // block then throws the kept exception, ending the method here.
        if (false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
            && false == Status.SUCCEEDED.equals(getCheckList().getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION)))
        {
            try
            {
                validateCompleteRefs(cms, signatureStructure, policy);
            }
            catch (Exception e)
            {
                logger.error("", e);
            }
            /*
             * zgłaszamy wyjątek zapamiętany podczas weryfikacji
             */
            finally
            {
                throw exception;
            }
        }

        // Formats below ES-C stop here. The kept exception, if any, is rethrown; otherwise
        // verification returns without touching the refs.
        if (dataFormat.getLevel() < ValidationDataFormat.ES_C.getLevel())
        {
            if (null != exception)
            {
                throw exception;
            }

            return;
        }

        try
        {
            // ES-C and higher also need the signature time-stamp's own certificate path to be
            // built and its current status checked.
            taskList.require(  Status.SUCCEEDED,
                    SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION);
        }
        /*
         * Jeśli wystąpiły wymagane wyjątki, to sprawdzamy, czy nie wrzucić na górę oryginalnego
         * wyjątku, najpierw przerywamy dalsze procedowanie tj. proces weryfikacji
         */
        catch (TaskStatusRequirementException e)
        {
            /*
             * NIGDY NIE POWINNO SIĘ WYDARZYĆ
             */
            if (null == exception)
            {
                throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
            }

            throw exception;
        }

        try
        {
            final CompleteCertificateRefs completeCertificateRefs = UniETSIUtils.getCompleteCertificateRefs(signatureStructure);
            final CompleteRevocationRefs completeRevocationRefs = UniETSIUtils.getCompleteRevocationRefs(signatureStructure);
            // The attributes are added only when both are missing. If just one exists,
            // validateCompleteRefs runs instead and fails on the other with a missing-property
            // error.
            if (null == completeCertificateRefs && null == completeRevocationRefs)
            {
                addCompleteRefs(cms, signatureStructure, policy);
            }
            else
            {
                validateCompleteRefs(cms, signatureStructure, policy);
            }
        }
        catch (InvalidKeyException e)
        {
            // Each of these four checked exceptions is logged with the signer's subject and serial
            // number. It is then rethrown as a UniETSIException with EXTERNAL_EXCEPTION and the
            // exception's class name as detail.
            logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertificate));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertificate));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
        }
        catch (KeyStoreException e)
        {
            logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertificate));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
        }
        catch (NoSuchProviderException e)
        {
            logger.error("Błąd podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertificate));
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
        }

        // An exception kept from super.verify surfaces only at this point. As a result, the refs
        // are still added or checked when the inherited verification failed outside the required
        // tasks.
        if (null != exception)
        {
            throw exception;
        }
    }

    /**
     * Order matters here. buildValidationData runs first, at the signature time-stamp's time,
     * because the two add methods read the inherited certificates, crls and ocspResponses lists.
     * The refs task is marked SUCCEEDED only if all three steps return normally.
     */
    protected void addCompleteRefs(SignedDataStream signedData, Object signatureStructure, SignaturePolicy signaturePolicy)
            throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
            UniCertificateStoreManagerException, NoSuchProviderException, CodingException, IOException, PKIException, SignatureException,
            CMSException
    {
        logger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu");
        buildValidationData(signatureStructure, signaturePolicy, this.signingCertificate, getValidationTime(signatureStructure));
        this.addCompleteCertificateRefs(signedData, signatureStructure, signaturePolicy);
        this.addCompleteRevocationRefs(signedData, signatureStructure, signaturePolicy);
        getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
        logger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs do podpisu zakończone");
    }

    protected void addCompleteCertificateRefs(SignedDataStream sd, Object signedDataObject, SignaturePolicy aPolicy)
            throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException,
            UniCertificateStoreManagerException, NoSuchProviderException, CodingException, IOException, PKIException
    {
        logger.debug("Dodawanie CompleteCertificateRefs");
        final List<X509Certificate> refs = new ArrayList<X509Certificate>();
        // Every entry of certificates except the first is referenced, so the list needs at least
        // one entry; on an empty list, subList(1, 0) throws IndexOutOfBoundsException.
        SignatureAttributes.addCertificateRefs(sd, signedDataObject, aPolicy, this.certificates.subList(1, certificates.size()));
        logger.debug("Dodawanie CompleteCertificateRefs zakończone");
    }

    /**
     * Checks presence only, and certificate refs come first, so when both attributes are missing
     * the CompleteCertificateRefs error is the one thrown. The task is marked SUCCEEDED only if
     * both attributes exist.
     */
    private void validateCompleteRefs(SignedDataStream signedData, Object signatureStructure, SignaturePolicy signaturePolicy)
            throws CodingException, UniETSIVerifyException
    {
        checkCompleteCertificateRefs(signedData, signatureStructure, signaturePolicy);
        checkCompleteRevocationRefs(signedData, signatureStructure, signaturePolicy);
        getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
    }

    private void checkCompleteRevocationRefs(SignedDataStream signedData, Object signatureStructure, SignaturePolicy signaturePolicy)
            throws UniETSIVerifyException
    {
        CompleteRevocationRefs completeRevocationRefs = null;
        try
        {
            completeRevocationRefs = UniETSIUtils.getCompleteRevocationRefs(signatureStructure);
        }
        catch (CodingException e)
        {
            // A decoding error is logged and treated like an absent attribute, so it ends in the
            // missing-property exception below.
            logger.error("", e);
        }
        if (completeRevocationRefs == null)
        {
            throw new UniETSIVerifyException(
                    PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteRevocationRefs");
        }
    }

    private void checkCompleteCertificateRefs(SignedDataStream signedData, Object signatureStructure, SignaturePolicy signaturePolicy)
            throws UniETSIVerifyException
    {
        CompleteCertificateRefs completeCertsRefs = null;
        try
        {
            completeCertsRefs = UniETSIUtils.getCompleteCertificateRefs(signatureStructure);
        }
        catch (CodingException e)
        {
            // As with the revocation refs, a CodingException here is logged and then reported as a
            // missing CompleteCertificateRefs.
            logger.error("", e);
        }
        if (completeCertsRefs == null)
        {
            throw new UniETSIVerifyException(
                    PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, "CompleteCertificateRefs");
        }
    }

    private void addCompleteRevocationRefs(SignedDataStream sd, Object signedDataObject, SignaturePolicy aPolicy) throws CodingException,
            InvalidKeyException, KeyStoreException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException,
            NoSuchAlgorithmException, UniCertificateStoreManagerException, UniCRLException, UniOCSPException, UniX509StatusException,
            IOException, PKIException, CMSException
    {
        logger.debug("Dodawanie atrybutu CompleteRevocationRefs");
        // Built from the CRLs and OCSP responses in the inherited lists; the attribute carries
        // this as its single ASN.1 value under the revocation-refs object ID.
        final CompleteRevocationRefs completeRevocationRef = new CompleteRevocationRefs(crls, ocspResponses);
        final Attribute attribute = new Attribute(ObjectID.id_aa_ets_revocationRefs, new ASN1Object[] { completeRevocationRef
                .toASN1Object() });
        // The attribute goes on whichever structure is being verified. For any other type nothing
        // is attached, yet the debug line still reports completion.
        if (signedDataObject instanceof SignerInfo)
        {
            ((SignerInfo) signedDataObject).addUnSignedAttribute(attribute);
        }
        else if (signedDataObject instanceof CounterSignature)
        {
            ((CounterSignature) signedDataObject).addUnsignedAttributes(new Attribute[] { attribute });
        }
        logger.debug("Dodawanie atrybutu CompleteRevocationRefs zakończone");
    }

    // fills certificates, crls and ocspResponses with the validation data of the signer at the given time
    private void buildValidationData(Object signatureStructure, SignaturePolicy signaturePolicy, X509Certificate cert,
            java.util.Date validationTime) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException,
            KeyStoreException, NoSuchProviderException, CodingException, IOException, PKIException, SignatureException, CMSException
    {
        // A certificate that is already set is kept: cert fills the field only when the field is
        // null, and a null cert leaves the field unchanged.
        if (null != cert && null == this.certificate)
        {
            this.certificate = cert;
        }
        ensureCertificateVerified(signatureStructure, signaturePolicy, checkAtCurrentTime, validationTime);
    }

    // time of the signature time-stamp; null (current time) if there is none
    private java.util.Date getValidationTime(Object signatureStructure) throws CodingException, NoSuchAlgorithmException,
            PKIException, IOException, CMSException
    {
        return getSignatureTimeStampDate(signatureStructure);
    }
}
