/*
 * Extends verification up to ES-X-Long into ES-A handling. verify registers three check-list
 * tasks, runs the superclass, and then takes one of two paths. If the signature has archive
 * time-stamps, they are checked against a single imprint from computeArchiveTimeStampHash.
 * Otherwise a new one is requested and attached. The earliest archive generation time then becomes
 * the reference time for rechecking the TSA certificates of the signature, ES-C and cert-CRL
 * time-stamps. The policy, the check list and timeStampFlag are inherited state shared with the
 * superclass.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * ES-A verifier. The signature is first verified (and completed) up to ES-X-Long by the
 * superclasses. Then the archive time-stamps (id-aa-ets-archiveTimestamp) are verified: their
 * message imprint, their signature and their TSA certificate at the current time; the earlier
 * time-stamps (signature, ES-C) have their TSA certificates checked at the archive time-stamp
 * time. A signature without an archive time-stamp gets one.
 * <p>
 * The archive time-stamp covers, in this order: the signed content (the SHA-1 content digest
 * handed over by the verification listener is continued), the DER encodings of the certificates
 * and CRLs of the SignedData, the DER encoded signed attributes and the signature value of the
 * signer, and its unsigned attributes other than archive time-stamps.
 */
class ArchiveVerifier extends SignatureTimestampValidator {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveVerifier.class);

    /**
     * Fixes the validation data format to ES_A; the other arguments are passed through unchanged.
     */
    ArchiveVerifier(boolean qualified, VerifyProperties vp) {
        super(qualified, vp, ValidationDataFormat.ES_A, true);
    }

    @Override
    public void verify(SignedDataStream signedDataStream, Object signature, Object parent,
            X509Certificate signerCertificate, MessageDigest digesterForMC)
            throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {
        // Later code casts to CounterSignature whenever the object is not a SignerInfo, so this
        // check is what keeps those casts valid.
        if (!(signature instanceof SignerInfo) && !(signature instanceof CounterSignature)) {
            throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        }
        // These tasks are only set to SUCCEEDED or FAILED in verifyTimeStampAtArchiveTime. A task
        // whose time-stamp is absent keeps the state given here.
        getCheckList().putTasks(new SigVerTask[] {
                SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
                SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
                SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION });

        // ES to ES-X-Long, adding missing validation data
        super.verify(signedDataStream, signature, parent, signerCertificate, digesterForMC);

        // The null check comes after the superclass run, so a call without a content digest still
        // gets the ES to ES-X-Long processing before ES-A is refused.
        if (null == digesterForMC) {
            throw new IllegalArgumentException("Content digest is required for ES-A");
        }

        try {
            Attribute[] archiveAttrs = SignatureAttributes.getUnsignedAttributes(signature,
                    ObjectID.id_aa_ets_archiveTimestamp);
            Date archiveTime = null;
            // The imprint is computed once, outside the loop. Because the computation skips every
            // archive time-stamp attribute, all existing archive tokens are expected to carry the
            // same imprint.
            if (null != archiveAttrs && archiveAttrs.length > 0) {
                logger.info("Weryfikacja archiwalnych znaczników czasu");
                byte[] hash = computeArchiveTimeStampHash(signedDataStream, signature, digesterForMC);
                for (int i = 0; i < archiveAttrs.length; i++) {
                    TimeStampToken tst = new TimeStampToken(archiveAttrs[i].getAttributeValue().toASN1Object());
                    verifyArchiveTimeStamp(tst, hash);
                    Date genTime = tst.getTSTInfo().getGenTime();
                    // Keeps the earliest generation time. For tokens generated at T2 and then T1,
                    // with T1 before T2, archiveTime ends as T1.
                    if (null == archiveTime || genTime.before(archiveTime)) {
                        archiveTime = genTime;
                    }
                }
            } else {
                logger.info("Dodawanie archiwalnego znacznika czasu");
                // The new token is already attached to the signature here, so its own generation
                // time serves as the reference time.
                TimeStampToken tst = addArchiveTimeStamp(signedDataStream, signature, digesterForMC);
                archiveTime = tst.getTSTInfo().getGenTime();
            }

            // the time-stamps below the archive time-stamp are checked at its time
            verifyTimeStampAtArchiveTime(getSignatureTimeStampToken(signature), archiveTime,
                    SigVerTask.SIGNATURE_TST_CERT_PATH_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
                    PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_TIME_STAMP_VALIDATION_FAILED);
            // getTimeStampToken may yield null when the attribute is absent; the helper then
            // returns without touching the task.
            verifyTimeStampAtArchiveTime(getTimeStampToken(signature, ObjectID.id_aa_ets_escTimeStamp), archiveTime,
                    SigVerTask.SIG_AND_REFS_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
                    PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
            verifyTimeStampAtArchiveTime(getTimeStampToken(signature, ObjectID.id_aa_ets_certCRLTimestamp), archiveTime,
                    SigVerTask.REFS_ONLY_TIMESTAMP_ARCHIVE_TST_TIME_STATUS_VERIFICATION,
                    PKIErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
            logger.info("Weryfikacja ES-A zakończona");
        } catch (NoSuchAlgorithmException e) {
            // Each checked exception from the crypto and key-store calls is wrapped with its class
            // name as the error parameter.
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (InvalidKeyException e) {
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (KeyStoreException e) {
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (NoSuchProviderException e) {
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch (CloneNotSupportedException e) {
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Checks the imprint and the signature of an archive time-stamp and its TSA certificate
     * (policy trust and path status at the current time).
     */
    private void verifyArchiveTimeStamp(TimeStampToken tst, byte[] hash)
            throws PKIException, IOException, InvalidKeyException, KeyStoreException, CertificateException,
            SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException {
        // Compares the raw imprint bytes with the computed hash; on a mismatch the computed hash
        // is logged in hex.
        if (!Arrays.equals(tst.getTSTInfo().getMessageImprint().getHashedMessage(), hash)) {
            logger.error("Skrót w archiwalnym znaczniku czasu różni się od skrótu z danych: "
                    + HexUtil.bytesToHex(hash));
            throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESA_TIME_STAMP_VALIDATION_FAILED);
        }
        // The token is verified against the certificate it names itself, so the TSA certificate is
        // judged separately afterwards.
        java.security.cert.X509Certificate tsaCert = UniTSTUtils.getSigningCertificate(tst);
        try {
            tst.verifyTimeStampToken(tsaCert);
        } catch (TspVerificationException e) {
            logger.error("", e);
            throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_VERIFY_ESA_TIME_STAMP_VALIDATION_FAILED);
        }
        // First checks the TSA certificate against the signature policy, then checks its path. Per
        // the method comment, the null time means the status is checked at the current time.
        SignaturePolicyChecker.checkTimeStampCertificate(policy, false, tst);
        verifyTimeStampCertificate(tsaCert, policy, false, null);
    }

    /**
     * Requests an archive time-stamp over the signature and adds it as unsigned attribute.
     */
    private TimeStampToken addArchiveTimeStamp(SignedDataStream signedDataStream, Object signature,
            MessageDigest digesterForMC) throws PKIException, IOException, CodingException, CMSException,
            CloneNotSupportedException, InvalidKeyException, KeyStoreException, CertificateException,
            SignatureException, NoSuchProviderException, NoSuchAlgorithmException {
        // The hash is taken before the new attribute exists. Since archive time-stamps are skipped
        // anyway, a later verification computes the same imprint.
        byte[] hash = computeArchiveTimeStampHash(signedDataStream, signature, digesterForMC);
        byte[] tsp = UniTSTFactory.getInstance().getTimeStampFromHash(hash);
        TimeStampToken tst = new TimeStampToken(tsp);
        // The policy check runs before the token is attached, so a token the policy rejects never
        // becomes part of the signature.
        SignaturePolicyChecker.checkTimeStampCertificate(policy, false, tst);
        Attribute attr = new Attribute(ObjectID.id_aa_ets_archiveTimestamp, new ASN1Object[] { tst.toASN1Object() });
        // SignerInfo and CounterSignature expose different methods for adding unsigned attributes;
        // the counter signature takes an array.
        if (signature instanceof SignerInfo) {
            ((SignerInfo) signature).addUnSignedAttribute(attr);
        } else {
            ((CounterSignature) signature).addUnsignedAttributes(new Attribute[] { attr });
        }
        timeStampFlag = true;
        return tst;
    }

    /**
     * Verifies the TSA certificate of a time-stamp at the archive time-stamp time; a missing
     * time-stamp leaves the task untouched.
     */
    private void verifyTimeStampAtArchiveTime(TimeStampToken tst, Date archiveTime, SigVerTask task, PKIErrorCode error)
            throws PKIException, IOException {
        // A missing time-stamp is not an error here; the task keeps the state it was registered
        // with.
        if (null == tst) {
            return;
        }
        java.security.cert.X509Certificate tsaCert = UniTSTUtils.getSigningCertificate(tst);
        try {
            verifyTimeStampCertificate(tsaCert, policy, false, archiveTime);
            // Success is recorded only after the certificate check returns without an exception.
            getCheckList().putTask(task, Status.SUCCEEDED);
        } catch (PKIException e) {
            // The failure is recorded in the check list before the exception propagates, so the
            // check list shows it even though verification is aborted.
            getCheckList().putTask(task, Status.FAILED);
            logger.error("Błąd weryfikacji certyfikatu znacznika czasu na czas znacznika archiwalnego: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(tsaCert), e);
            throw new UniETSIVerifyException(e, error);
        }
    }

    /**
     * Computes the archive time-stamp imprint (SHA-1, see the class description).
     */
    private static byte[] computeArchiveTimeStampHash(SignedDataStream signedDataStream, Object signature,
            MessageDigest digesterForMC) throws CloneNotSupportedException, CodingException, CMSException,
            CertificateException {
        // Works on a clone so that continuing the content digest and calling digest() leave the
        // caller's digester untouched. This lets the digester be reused for a second computation.
        MessageDigest md = (MessageDigest) digesterForMC.clone();

        // The order below (certificates, CRLs, signed attributes, signature value, unsigned
        // attributes) defines the imprint. Changing it makes every existing archive token fail the
        // comparison.
        Certificate[] certs = signedDataStream.getCertificates();
        if (null != certs) {
            for (int i = 0; i < certs.length; i++) {
                md.update(certs[i].getEncoded());
            }
        }
        X509CRL[] crls = signedDataStream.getCRLs();
        if (null != crls) {
            for (int i = 0; i < crls.length; i++) {
                try {
                    md.update(crls[i].getEncoded());
                } catch (java.security.cert.CRLException e) {
                    // The CRL encoding failure is converted because this method declares
                    // CMSException but not CRLException.
                    throw new CMSException("Cannot encode CRL: " + e.getMessage());
                }
            }
        }

        Attribute[] signedAttrs;
        Attribute[] unsignedAttrs;
        byte[] signatureValue;
        if (signature instanceof SignerInfo) {
            signedAttrs = ((SignerInfo) signature).getSignedAttributes();
            unsignedAttrs = ((SignerInfo) signature).getUnsignedAttributes();
            signatureValue = ((SignerInfo) signature).getSignatureValue();
        } else {
            signedAttrs = ((CounterSignature) signature).getSignedAttributes();
            unsignedAttrs = ((CounterSignature) signature).getUnsignedAttributes();
            signatureValue = ((CounterSignature) signature).getSignatureValue();
        }
        if (null != signedAttrs) {
            for (int i = 0; i < signedAttrs.length; i++) {
                // Each signed attribute is DER-encoded and fed separately, so the digest covers
                // their concatenation rather than an encoded SET.
                md.update(DerCoder.encode(signedAttrs[i].toASN1Object()));
            }
        }
        if (null != signatureValue) {
            md.update(signatureValue);
        }
        if (null != unsignedAttrs) {
            for (int i = 0; i < unsignedAttrs.length; i++) {
                // Both archive time-stamp attribute types are excluded. For unsigned attributes
                // [signatureTST, escTST, archiveTST], only the first two are hashed, so adding an
                // archive token does not change the imprint.
                if (ObjectID.id_aa_ets_archiveTimestamp.equals(unsignedAttrs[i].getType())
                        || ObjectID.id_aa_ets_archiveTimestamp2.equals(unsignedAttrs[i].getType())) {
                    continue;
                }
                md.update(DerCoder.encode(unsignedAttrs[i].toASN1Object()));
            }
        }
        // digest() finalizes and resets only the clone.
        return md.digest();
    }
}
