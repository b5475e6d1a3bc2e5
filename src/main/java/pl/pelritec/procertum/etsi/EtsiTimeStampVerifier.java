/*
 * Extends the complete-signature verification of a CMS signer, a SignerInfo or a CounterSignature,
 * with the ESCTimeStamp and CertCRLTimeStamp unsigned attributes. verify first runs the inherited
 * verification and holds back its exception, then stops unless integrity, policy/structure and
 * signer path building all succeeded. When the target ValidationDataFormat reaches an ES-X level,
 * existing reference time-stamps are checked by recomputing their SHA-1 imprint and verifying the
 * token. If none exist and the reference check succeeded, a new token of the format's type is
 * requested from UniTSTFactory and attached. Outcomes are recorded as SigVerTask statuses in the
 * shared check list, and any held-back exception is thrown last.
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
import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Relies on inherited state: dataFormat, policy and the check list from getCheckList are shared
 * between verify and the private helpers, and dataFormat decides both which attribute is added and
 * whether a time-stamp certificate is checked now or left to the ES-A stage.
 */
class EtsiTimeStampVerifier extends CompleteSignatureVerifier {
  private static final Logger logger = LoggerFactory.getLogger(EtsiTimeStampVerifier.class);  
  /**
   * When false, missing reference time-stamps are never added, while existing ones are still
   * verified; the constructor always overwrites the default true.
   */
  private boolean certRefsCheckEnabled = true;

  
  
  /**
   * qualified and verifyProps go to the superclass; validationDataFormat sets the inherited
   * dataFormat, which verify reads through getLevel, so it must not be null.
   */
  EtsiTimeStampVerifier(boolean qualified,VerifyProperties verifyProps,ValidationDataFormat validationDataFormat,boolean certRefsCheckEnabled)
  {
    super(qualified, verifyProps);
    this.certRefsCheckEnabled = certRefsCheckEnabled;
    dataFormat = validationDataFormat;
  }
  
  @Override
  public void verify(SignedDataStream signedDataStream,Object signerInfo,Object parent, X509Certificate signingCert,MessageDigest digest)
      throws CertificateException, CodingException, IOException, PKIException,CMSException, SignatureException
  {
    SigVerCheckList checkList= getCheckList();
    // Registers both reference time-stamp tasks in the check list before any step reports on them;
    // the helpers below set them to SUCCEEDED when a token is added or verified at current time.
    checkList.putTasks( new SigVerTask[] {SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION,SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION});

    PKIException lastException=null;    
    try
    {     
      // Failures of the inherited verification are kept in lastException rather than thrown, so
      // the time-stamp stage can still run when the three required tasks passed; exceptions other
      // than PKIException are wrapped as a PKIException.
      super.verify(signedDataStream,  signerInfo,parent, signingCert, digest);
    }
    catch(PKIException ex)
    {
      //wyjątek jest zapamiętywany, a weryfikacja jest kontynuowana
      lastException=ex;
    }
    catch (Exception ex) {
      lastException=new PKIException(ex);
    }
    
    try
    {
      // Gate for the time-stamp stage: without integrity, policy/structure and a signer
      // certificate path, reference time-stamps would cover unverified data. On failure the held
      // exception is rethrown; a RuntimeException is thrown only when a required task failed yet
      // the inherited code threw nothing.
      checkList.require(Status.SUCCEEDED,
              new SigVerTask[] {SigVerTask.INTEGRITY_VERIFICATION,
              SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, SigVerTask.SIGNER_CERT_PATH_BUILDING});
    }
    catch(TaskStatusRequirementException otherException)
    {
      if (null == lastException) {
        throw new RuntimeException("One of required tasks did not succeed without throwing an exception",otherException);
      }
      throw lastException;
    }

    // The stage runs when the format's level is at or above either ES-X type level; a format below
    // both levels goes straight to rethrowing any held exception.
    if (dataFormat.getLevel() >= ValidationDataFormat.ES_X_TYPE_1.getLevel()
        || dataFormat.getLevel() >= ValidationDataFormat.ES_X_TYPE_2.getLevel()) 
    {
      try
      {
        Attribute escTimeStampAttr=null;
        Attribute certCrlTimeStampAttr=null;
        // Both attributes are looked up directly on the signer; if signerInfo is of neither type
        // both stay null and the else branch is taken.
        if (signerInfo instanceof SignerInfo) {
          escTimeStampAttr=((SignerInfo)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_escTimeStamp);            
          certCrlTimeStampAttr=((SignerInfo)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
        } else if (signerInfo instanceof CounterSignature) {
          escTimeStampAttr = ((CounterSignature) signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_escTimeStamp);
          certCrlTimeStampAttr = ((CounterSignature) signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);            
        }
        //sprawdzenie, czy istnieją znaczniki ESCTimeStamp lub CertCRLTimeStamp
        if (escTimeStampAttr!=null || certCrlTimeStampAttr!=null) {
          //istniejące znaczniki muszą być zweryfikowane
          verifyRefsTimeStamps(signedDataStream,signerInfo,policy);
        } else {
          //sprawdzenie, czy refsy były weryfikowane
          if (certRefsCheckEnabled && checkList.getTaskInfo(SigVerTask.CERT_AND_REV_REFS_OK).equals(Status.SUCCEEDED))
          {
            // Reached only when reference checking is enabled and CERT_AND_REV_REFS_OK succeeded.
            // Only the type 1 formats get an ESCTimeStamp and only the type 2 formats a
            // CertCRLTimeStamp; any other format adds nothing even when the references were
            // verified.
            if ((ValidationDataFormat.ES_X_TYPE_1.equals(dataFormat)) || (ValidationDataFormat.ES_X_LONG_TYPE_1.equals(dataFormat))) {
              //dodanie znacznika ESCTimeStamp
              addEscTimeStamp(signedDataStream, signerInfo,policy);              
            } else if (ValidationDataFormat.ES_X_TYPE_2.equals(dataFormat) || ValidationDataFormat.ES_X_LONG_TYPE_2.equals(dataFormat)) {
              addCertCrlTimeStamp(signedDataStream, signerInfo,policy);              
            }
          }          
       }
      }
      catch(InvalidKeyException ex)
      {
        // Each of these four checked exceptions is logged with the signing certificate's subject
        // and serial number and rethrown as UniETSIException with EXTERNAL_EXCEPTION and the
        // exception's class name as text. Any exception thrown in this stage propagates in place
        // of a held lastException.
        logger.error("Błąd podczas weryfikacji podpisu: "+CertificateInfoUtil.getSubjectAndSerialNumberString(signingCert));        
        throw new UniETSIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,"InvalidKeyException");
      }
      catch(NoSuchAlgorithmException ex)
      {
        logger.error("Błąd podczas weryfikacji podpisu: "+CertificateInfoUtil.getSubjectAndSerialNumberString(signingCert));        
        throw new UniETSIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,"NoSuchAlgorithmException");
      }
      catch(KeyStoreException ex)
      {
        logger.error("Błąd podczas weryfikacji podpisu: "+CertificateInfoUtil.getSubjectAndSerialNumberString(signingCert));        
        throw new UniETSIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,"KeyStoreException");
      }
      catch(NoSuchProviderException ex)
      {
        logger.error("Błąd podczas weryfikacji podpisu: "+CertificateInfoUtil.getSubjectAndSerialNumberString(signingCert));
        throw new UniETSIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,"NoSuchProviderException");
      }
    }
    // Reached after the time-stamp stage finished; a failure held from the inherited verification
    // in a task outside the three required ones still ends the call here, after any new attribute
    // has been attached.
    if (null!=lastException) {
      throw lastException;
    }

  }

  /**
   * Called when either attribute is present; each verifier logs and returns when its own attribute
   * is absent, so a signer with only one kind is handled. ESCTimeStamp is checked first, and its
   * first failure stops the CertCRLTimeStamp check.
   */
  private void verifyRefsTimeStamps(SignedDataStream signedDataStream,Object signerInfo,SignaturePolicy policy) throws InvalidKeyException, UniTSTException, NoSuchAlgorithmException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException, CodingException, PKIException, IOException, CMSException {
    verifyEscTimeStamp( signedDataStream,signerInfo,policy);
    verifyCertCrlTimeStamp(signedDataStream, signerInfo,policy);
  }

  /**
   * Requests a token over the ESC hash, checks its certificate against the policy at current time,
   * then attaches it as an unsigned attribute; unlike addCertCrlTimeStamp it does not look for an
   * existing attribute first. If the policy check throws, nothing is attached and the task keeps
   * its status.
   */
  private void addEscTimeStamp(SignedDataStream signedDataStream,Object signerInfo,SignaturePolicy policy) throws NoSuchAlgorithmException, FileNotFoundException, IOException, CodingException, UniTSTException, PKIException, CMSException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
    logger.info("Dodawanie atrybutu ESCTimeStamp");
    byte[] hash =computeEscTimeStampHash( signedDataStream, signerInfo);
    byte[] tsp=UniTSTFactory.getInstance().getTimeStampFromHash(hash);
    TimeStampToken createdTst=new iaik.tsp.TimeStampToken(tsp);
    SignaturePolicyChecker.checkTimeStampCertificate(policy,false,createdTst);
    Attribute newAttr=new Attribute(ObjectID.id_aa_ets_escTimeStamp,  new ASN1Object[] {createdTst.toASN1Object()} );
    if (signerInfo instanceof SignerInfo) {
      ((SignerInfo)signerInfo).addUnSignedAttribute(newAttr);    
    } else if (signerInfo instanceof CounterSignature) {
      ((CounterSignature)signerInfo).addUnsignedAttributes(new Attribute[] {newAttr});
    }

    super.getCheckList().putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION,Status.SUCCEEDED);
    logger.info("Dodawanie atrybutu ESCTimeStamp zakończone");
  }

  private void verifyEscTimeStamp(SignedDataStream signedDataStream,Object signerInfo, SignaturePolicy policy) throws CodingException, UniTSTException, PKIException, IOException, CMSException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
    logger.info("Weryfikacja atrybutu ESCTimeStamp");    
    // Null means the attribute is absent; every value found is checked, and a single failing token
    // throws.
    Attribute[] timeStampAttrs=SignatureAttributes.getUnsignedAttributes(signerInfo, ObjectID.id_aa_ets_escTimeStamp);

    if (timeStampAttrs!=null) {
      for (int i=0;i<timeStampAttrs.length;i++) {
        Attribute timestampAttr=timeStampAttrs[i];
        iaik.tsp.TimeStampToken tst = new iaik.tsp.TimeStampToken(timestampAttr.getAttributeValue().toASN1Object());
        // Recomputed for each token from the signer's current attributes, so every ESCTimeStamp
        // must cover the same signature value, signature time-stamp and references.
        byte[] hash =computeEscTimeStampHash( signedDataStream,signerInfo);
  
        // The token's message imprint must equal the recomputed SHA-1 byte for byte; the imprint's
        // algorithm is not compared, so a token made with another hash algorithm fails here.
        if (false==Arrays.equals(tst.getTSTInfo().getMessageImprint().getHashedMessage(), hash)) {
          logger.error("Błąd weryfikacji znacznika czasu ESCTimeStamp. Skrót w znaczniku różni się od skrótu z danych");
          throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
        }
        //weryfikacja podpisu znacznika czasu certyfikatem jego wystawcy
        java.security.cert.X509Certificate timStampCertificate=UniTSTUtils.getSigningCertificate(tst);
  
        try {
          // Checks the token signature with the certificate taken from the token itself; trust in
          // that certificate is established separately below or in the ES-A stage.
          tst.verifyTimeStampToken(timStampCertificate);
        } catch(TspVerificationException ex) {
          logger.error("",ex);
          throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
        }
        logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
        // Below ES-A the certificate is checked against the policy and validated at current time
        // with no reference time, and the task is marked SUCCEEDED. At ES-A and above no
        // certificate check happens here and the task is left untouched for the later stage.
        if (dataFormat.getLevel() < ValidationDataFormat.ES_A.getLevel()) {
          logger.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikację certyfikatu"+
                  "znacznika czasu na czas bieżący");
          SignaturePolicyChecker.checkTimeStampCertificate(policy,false,tst);
          //jeżeli poziom weryfikacji podpisu jest mniejszy niż A (nie obejmuje ES-A)
          //to weryfikujemy certyfikat na czas bieżący
          verifyTimeStampCertificate(timStampCertificate, policy, false,null);
          super.getCheckList().putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
        } else {
          logger.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu"+
                  "znacznika czasu zostanie przeprowadzonana późniejszym etapie weryfikacji");                
        }
      }
      logger.info("Weryfikacja elementu ESCTimeStamp zakończona");
    }
    else {
      //brak znacznika czasu
      logger.info("Brak elementu ESCTimeStamp w sygnaturze");
    }
  }

  private byte[] computeEscTimeStampHash(SignedDataStream signedDataStream,Object signerInfo) throws NoSuchAlgorithmException, IOException, UniETSIException, CodingException, CMSException {
    // Imprint input is the SHA-1 of four parts written in this order: signature value, signature
    // time-stamp, certificate references and revocation references. Changing the order or the
    // algorithm changes every imprint, so existing tokens would no longer match.
    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
    DigestOutputStream digOutStream = new DigestOutputStream(new NullOutputStream(), sha1);    
    byte[] signatureValue=null;
    if (signerInfo instanceof SignerInfo) {
      signatureValue=((SignerInfo)signerInfo).getSignatureValue();
    } else if (signerInfo instanceof CounterSignature) {
      signatureValue=((CounterSignature)signerInfo).getSignatureValue();
    }
    //digest podpisu
    IOUtils.write(signatureValue, digOutStream);
    ByteArrayOutputStream baos=null;
    Attribute attr=null;  
    
    baos=new ByteArrayOutputStream();
    // Each ASN.1 part is DER-encoded and only the bytes ASN1Utils.getValueFromTLV returns from
    // that encoding are digested. getSignatureTimeStamp throws IllegalArgumentException when the
    // signer has no signature time-stamp, so ESCTimeStamp requires one.
    DerCoder.encodeTo(getSignatureTimeStamp(signerInfo).toASN1Object(), baos);
    IOUtils.write(ASN1Utils.getValueFromTLV(baos.toByteArray()), digOutStream);
    //digest certRefs
    if (signerInfo instanceof SignerInfo) {
      // Both references attributes must be present: a null attribute fails on getAttributeValue
      // below, so no ESC hash can be computed without certificate and revocation references.
      attr=((SignerInfo)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);              
    } else if (signerInfo instanceof CounterSignature) {
      attr=((CounterSignature)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
    } else {
      throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
    }
    baos=new ByteArrayOutputStream();
    DerCoder.encodeTo(attr.getAttributeValue().toASN1Object(), baos);  
    IOUtils.write(ASN1Utils.getValueFromTLV(baos.toByteArray()), digOutStream);

    //digest revRefs
    baos=new ByteArrayOutputStream();
    if (signerInfo instanceof SignerInfo) {
      attr=((SignerInfo)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);              
    } else if (signerInfo instanceof CounterSignature) {
      attr=((CounterSignature)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
    }  else {
      throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
    }
    DerCoder.encodeTo(attr.getAttributeValue().toASN1Object(), baos);  
    IOUtils.write(ASN1Utils.getValueFromTLV(baos.toByteArray()), digOutStream);
    
    // The DigestOutputStream writes into a NullOutputStream, so only the digest accumulates;
    // calling digest() also resets the MessageDigest.
    byte[] digest=digOutStream.getMessageDigest().digest();
    if (logger.isDebugEnabled()) {
      logger.debug("Skrót wyliczony dla ESCTimeStamp: "+HexUtil.bytesToHex(digest) );
    }   
    return digest;
  }

  /**
   * Attaches a CertCRLTimeStamp only when the signer has none; when one exists it is verified
   * instead. Its imprint covers only the references, not the signature value or signature
   * time-stamp.
   */
  private void addCertCrlTimeStamp(SignedDataStream signedDataStream, Object signerInfo,SignaturePolicy policy) throws CodingException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, UniCRLException, UniOCSPException, UniX509StatusException, IOException, PKIException, CMSException {
    logger.info("Dodawanie atrybutu CertCRLTimeStamp");        
    //sprawdza, czy atrybut CertCRLTimeStamp już istnieje
    Attribute attr=null;
    if (signerInfo instanceof SignerInfo) {
      attr=((SignerInfo)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);    
    } else if (signerInfo instanceof CounterSignature) {
      attr=((CounterSignature)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
    }        
    if (attr==null) {            
      byte[] hash =computeCertCrlTimeStampHash( signedDataStream, signerInfo);
      byte[] tsp=UniTSTFactory.getInstance().getTimeStampFromHash(hash);
      iaik.tsp.TimeStampToken createdTst=new iaik.tsp.TimeStampToken(tsp);
      //sprawdza poprawność certyfikatu w atrybucie
      SignaturePolicyChecker.checkTimeStampCertificate(policy,false,createdTst);
      createdTst.toByteArray();
      Attribute certCRLTimeStampAttr=new Attribute(ObjectID.id_aa_ets_certCRLTimestamp,new ASN1Object[] {createdTst.toASN1Object()} );
      if (signerInfo instanceof SignerInfo) {
        ((SignerInfo)signerInfo).addUnSignedAttribute(certCRLTimeStampAttr);              
      } else if (signerInfo instanceof CounterSignature) {
        ((CounterSignature)signerInfo).addUnsignedAttributes(new Attribute[] {certCRLTimeStampAttr});
      }
      // Marked SUCCEEDED only after the new token passed the policy certificate check and the
      // attribute was built.
      getCheckList().putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION,Status.SUCCEEDED);      
    } else {
      logger.info("Atrybut CertCRLTimeStamp już istnieje");
      verifyCertCrlTimeStamp(signedDataStream, signerInfo,policy);     
    }
    logger.info("Dodawanie atrybutu CertCRLTimeStamp zakończone"); 
  }

  /**
   * Mirrors verifyEscTimeStamp with the CertCRLTimeStamp hash and error code; attributes are read
   * directly from the signer, and a signer of neither type counts as having no attribute.
   */
  private void verifyCertCrlTimeStamp(SignedDataStream signedDataStream, Object signerInfo,SignaturePolicy policy) throws CodingException, UniTSTException, PKIException, IOException, CMSException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
    logger.info("Weryfikacja elementu CertCRLTimeStamp");
    Attribute[] certCrlTimeStampAttrs=null;    
    if (signerInfo instanceof SignerInfo) {
      certCrlTimeStampAttrs=((SignerInfo)signerInfo).getUnsignedAttributes(ObjectID.id_aa_ets_certCRLTimestamp);
    } else if (signerInfo instanceof CounterSignature) {
      certCrlTimeStampAttrs=((CounterSignature)signerInfo).getUnsignedAttributes(ObjectID.id_aa_ets_certCRLTimestamp);
    }    

    if (certCrlTimeStampAttrs!=null) {
      for (int i=0;i<certCrlTimeStampAttrs.length;i++) {
        Attribute certCRLTimeStampAttr=certCrlTimeStampAttrs[i];
        iaik.tsp.TimeStampToken tst = new iaik.tsp.TimeStampToken(certCRLTimeStampAttr.getAttributeValue().toASN1Object());
          
        //kontrola skrótu

        byte[] hash =computeCertCrlTimeStampHash( signedDataStream, signerInfo);        
        
        // A mismatch means the certificate or revocation references differ from those the token
        // was created over.
        if (false==Arrays.equals(tst.getTSTInfo().getMessageImprint().getHashedMessage(), hash)) {
          logger.error("Błąd weryfikacji znacznika czasu CertCRLTimeStamp. Skrót w znaczniku różni się od skrótu z danych");
          throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
        }
        
        //weryfikacja podpisu znacznika czasu certyfikatem jego wystawcy
        java.security.cert.X509Certificate timStampCertificate=UniTSTUtils.getSigningCertificate(tst);
           
        try {
          tst.verifyTimeStampToken(timStampCertificate);
        } catch(TspVerificationException ex)
        {
          logger.error("",ex);
          throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
        }
        
        logger.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
        // Same level rule as for ESCTimeStamp, updating REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION
        // instead.
        if (dataFormat.getLevel()<ValidationDataFormat.ES_A.getLevel()) {
          logger.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikację certyfikatu"+
                  "znacznika czasu na czas bieżący");
          SignaturePolicyChecker.checkTimeStampCertificate(policy,false,tst);
          //jeżeli poziom weryfikacji podpisu jest mniejszy niż A (nie obejmuje ES-A)
          //to weryfikujemy certyfikat na czas bieżący
          verifyTimeStampCertificate(timStampCertificate, policy, false,null);
          super.getCheckList().putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
        } else {
          logger.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatu"+
                  "znacznika czasu zostanie przeprowadzonana późniejszym etapie weryfikacji");                
        }
      }
      logger.info("Weryfikacja elementu CertCRLTimeStamp zakończona");
    } 
    else {
      //brak atrybutu
      logger.info("Brak elementu CertCRLTimeStamp w sygnaturze");
    }
  }

  private byte[] computeCertCrlTimeStampHash(SignedDataStream signedDataStream, Object signerInfo) throws IOException, CodingException, NoSuchAlgorithmException {
    // Same layout as the ESC hash without the signature value and signature time-stamp: SHA-1 over
    // the value bytes of the certificate references followed by those of the revocation
    // references, both of which must exist.
    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
    DigestOutputStream digOutStream = new DigestOutputStream(new NullOutputStream(), sha1)    ;        
    ByteArrayOutputStream baos=null;
    Attribute attr=null;
    
    //digest certRefs
    if (signerInfo instanceof SignerInfo) {
      attr=((SignerInfo)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);              
    } else if (signerInfo instanceof CounterSignature) {
      attr=((CounterSignature)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
    } else {
      throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
    }
    baos=new ByteArrayOutputStream();
    DerCoder.encodeTo(attr.getAttributeValue().toASN1Object(), baos);  
    IOUtils.write(ASN1Utils.getValueFromTLV(baos.toByteArray()), digOutStream);
    
    //digest revRefs
    if (signerInfo instanceof SignerInfo) {
      attr=((SignerInfo)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);              
    } else if (signerInfo instanceof CounterSignature) {
      attr=((CounterSignature)signerInfo).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
    } else {
      throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
    }
    baos=new ByteArrayOutputStream();
    DerCoder.encodeTo(attr.getAttributeValue().toASN1Object(), baos);  
    IOUtils.write(ASN1Utils.getValueFromTLV(baos.toByteArray()), digOutStream);

    byte[] digest=digOutStream.getMessageDigest().digest();
    if (logger.isDebugEnabled()) {
      logger.debug("Skrót wyliczony dla CertCRLTimeStamp: "+HexUtil.bytesToHex(digest) );
    }   
    return digest;
  }

  // signature time-stamp covered by the ES-C time-stamp (the earliest one)
  private TimeStampToken getSignatureTimeStamp(Object signerInfo) throws CodingException, iaik.cms.CMSParsingException {
    // getSignatureTimeStampToken is inherited; its null result becomes an
    // IllegalArgumentException, which makes computeEscTimeStampHash fail when no signature
    // time-stamp exists.
    TimeStampToken tst = getSignatureTimeStampToken(signerInfo);
    if (null == tst) {
      throw new IllegalArgumentException("Signature does not contain signature time-stamp");
    }
    return tst;
  }
}
