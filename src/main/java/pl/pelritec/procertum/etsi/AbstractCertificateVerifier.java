/*
 * Provides the shared base for verifiers that check a CMS signer and its certificate, together
 * with the per-verification state that subclasses fill in: validity flag, collected certificates,
 * CRL and OCSP collections, data format, policy, time-stamp flag and a check list. The verify
 * method here has an empty body. verifyTimeStampCertificate derives end-entity and CA revocation
 * requirements from an ETSI signature policy and the qualified flag, then validates the time-stamp
 * certificate's path at the given time. Path status failures become UniETSIVerifyException and JCA
 * failures become PKIException.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

abstract class AbstractCertificateVerifier {


	/**
	 * Flaga informująca czy certyfikat jest poprawny. Uzupełniana podczas weryfikacji
	 */
	protected boolean valid = false;
	/**
	 * Weryfikowany certyfikat
	 */
	protected X509Certificate certificate;

	/**
	 * The fields below are left for subclasses to populate; nothing in this class reads them. The
	 * certificate list uses the JCA type, unlike the IAIK type of the certificate field.
	 */
	protected List<java.security.cert.X509Certificate> certificates = new ArrayList<java.security.cert.X509Certificate>();
	protected List<Collection<X509CRL>> crls = new ArrayList<Collection<X509CRL>>();
	protected List<Collection<OCSPResponse>> ocspResponses = new ArrayList<Collection<OCSPResponse>>();
	protected ValidationDataFormat dataFormat = null;
	protected SignaturePolicy policy = null;
	protected boolean timeStampFlag = false;
	/**
	 * Created once per verifier instance and exposed only through getCheckList.
	 */
	private SigVerCheckList checkList = new SigVerCheckList();
	
	/**
	 * Metoda weryfikująca podpis na podstawie atrybutów przekazanych w sygnaturze.
	 * 
	 * 
	 *  
	 * @param sds SignedDataStream
	 * @param signer SignerInfo
	 * @param parent
	 * @param cert X509Certificate
	 * @param digest 
	 * @throws CMSException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws PKIException
	 * @throws SignatureException 
	 * @throws CodingException 
	 */
	public void verify(SignedDataStream sds, Object signer, Object parent, X509Certificate cert, MessageDigest digest) throws CodingException, IOException, CertificateException, PKIException, CMSException, SignatureException {
	}
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractCertificateVerifier.class);
	
	
	
	/**
	 * Weryfikuje certyfikat TTS
	 * 
	 * @param timeStampCert
	 * @param signaturePolicy
	 * @param qualifiedFlag
	 * @param verifyTime
	 * @throws UniETSIVerifyException
	 * @throws PKIException
	 * @throws IOException
	 */
	protected void verifyTimeStampCertificate(java.security.cert.X509Certificate timeStampCert, SignaturePolicy signaturePolicy, boolean qualifiedFlag, Date verifyTime) throws UniETSIVerifyException, PKIException, IOException {
		// Both null checks run before anything is logged or looked up, and they fail with an
		// unchecked exception rather than a PKI error.
		if (null == timeStampCert)
			throw new IllegalArgumentException("'timeStampCert' mustn't be null");
		if (null == signaturePolicy)
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		try {
			logger.debug("Weryfikacja certyfikatu znacznika czasu (cert: "+CertificateInfoUtil.getSubjectAndSerialNumberString(timeStampCert)+"; signaturePolicy: "+signaturePolicy+"; qualified: "+qualifiedFlag+"; verifyTime: "+verifyTime);
			// The qualified flag selects which of the policy's revocation requirements apply,
			// separately for the end-entity certificate and for the CA certificates above it.
			ETSIPolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
			EnuRevReq endEnuTTS = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, qualifiedFlag); 
			EnuRevReq caEnuTTS = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, qualifiedFlag);
			// The path is checked as of verifyTime, not the current time.
			UniX509Factory.getInstance().verifyCertificationPath(timeStampCert, endEnuTTS, caEnuTTS, verifyTime, null);	
		}
		catch (UniX509StatusException e) {
			// The status error code and its parameters are carried over unchanged, so callers see
			// the same code the path check produced.
			throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		} 
		catch (InvalidKeyException e) {
			// Each JCA failure below maps to the same EXTERNAL_EXCEPTION code, with the exception
			// class name as its only parameter.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
		catch (KeyStoreException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
		catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
		catch (SignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
		catch (NoSuchProviderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 
		catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}


	/**
	 * Returns the same instance on every call, so results added by one caller are seen by all
	 * later callers.
	 */
	protected SigVerCheckList getCheckList() {
		return checkList;
	}		
}
