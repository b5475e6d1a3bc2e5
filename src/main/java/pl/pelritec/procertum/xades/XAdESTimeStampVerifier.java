/*
 * Adds XAdES-T time-stamp handling on top of XAdESPolicyVerifier2's signature verification.
 * verifySignatureElement runs the base checks and then requires integrity, policy/structure and
 * signer path building to have succeeded. If the signer's path failed the current-status check,
 * the signature time-stamp is verified and its token time is used to re-check the signing
 * certificate. Otherwise, for formats from XADES_T up to the X-Long types and for
 * non-counter-signatures, a missing time-stamp is added and then verified. Results are written as
 * task statuses to the shared check list. An exception from the base step is rethrown only when a
 * required task failed or no time-stamp time is available.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * The time-stamp steps work on the inherited signature and document fields rather than on the
 * sigElem argument, so the base verification must have set them first.
 */
class XAdESTimeStampVerifier extends XAdESPolicyVerifier2 {


	private static final Logger tLevelLogger = LoggerFactory.getLogger(XAdESTimeStampVerifier.class);

	/** Policy checks of the time-stamp authority certificate. */
	protected final XAdESPolicyVerifier policyVerifier = new XAdESPolicyVerifier();

	/**
	 * Appends a SignatureTimeStamp to the inherited signature inside document. Its id is "-" plus
	 * a random UUID, so repeated calls get distinct ids. Each of the three checked XML or crypto
	 * exceptions is wrapped as PKIException with EXTERNAL_EXCEPTION and the exception's class
	 * name.
	 */
	private void addTimeStamp(XMLSignaturePolicy policy, boolean isQualified) throws IOException, UniX509Exception,
			UniXAdESVerifyException, PKIException {
		try {
			tLevelLogger.debug("Tworzenie struktury XAdES-T podpisu");
			tLevelLogger.debug("Dodanie znacznika czasu do podpisu");			
			SignatureUtil.addSignatureTimeStamp(document, signature, "-" + UUID.randomUUID().toString(), policy, isQualified, verifyProperties);
			tLevelLogger.debug("Dodanie znacznika czasu do podpisu zako\u0144czone");
			tLevelLogger.debug("Tworzenie struktury XAdES-T podpisu zako\u0144czone");
		} catch (XPathExpressionException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Checks a time-stamp in two stages. First the token is validated against validateContext,
	 * which marks SIGNATURE_TST_INTEGRITY_VERIFICATION succeeded. Then the TSA certificate is
	 * checked against the policy trust trees, followed by the inherited four-argument overload at
	 * validTime.
	 */
	protected void verifyTimeStamp(XAdESTimeStamp ts, XAdESSignature sig, XMLSignaturePolicy policy, boolean isQualified, Date validTime) throws IOException, UniXAdESVerifyException,
			PKIException {

		tLevelLogger.debug("Weryfikacja znacznika czasu sygnatury id: " + sig.getId());

		// walidacja matematyczna tokenu
		try {

			if (!ts.validate(validateContext)) {
				tLevelLogger.debug("Walidacja znacznika czasu id: " + ts.getId() + " sygnatury id: " + sig.getId() + " nieudana");				
				// A failed validation and an XMLSignatureException both end as
				// UNI_TST_TIME_STAMP_VERIFY_ERROR carrying the time-stamp id.
				throw new UniXAdESVerifyException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, ts.getId());
			}
			getCheckList().putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);			
		} catch (XMLSignatureException e) {
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, ts.getId());
		}

		tLevelLogger.debug("Walidacja znacznika czasu id: " + ts.getId() + " sygnatury id: " + sig.getId() + " zako\u0144czona");

		// weryfikacja certyfikatu TSA
		try {
			tLevelLogger.debug("Weryfikacja certyfikatu znacznika czasu id: " + ts.getId() + " sygnatury id: " + sig.getId());
			// The TSA certificate is checked by the separate policyVerifier instance, not by this
			// verifier's own checks.
			this.policyVerifier.checkCertificateTrustTrees(policy, ts.getTimeStampToken().getTSACertificate(), false);

			verifyTimeStamp(ts, policy, false, validTime);
			
		} catch (UniX509StatusException e) {
			// Status errors from the TSA certificate keep their original error code and
			// parameters.
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}

		tLevelLogger.debug("Weryfikacja znacznika czasu sygnatury id: " + sig.getId() + " zako\u0144czona");
	}

	@Override
	protected void verifySignatureElement(Element sigElem, boolean isCounterSignature, XMLSignaturePolicy policy, boolean deepVerification)
			throws IOException, UniXAdESVerifyException, PKIException {
		// Holds any base verification failure so that it can be rethrown later, only if the later
		// checks need it; a non-PKI exception is wrapped first.
		PKIException t = null;

		SigVerCheckList checkList = this.getCheckList();
		// Registers the four time-stamp tasks in the check list before any verification runs.
		checkList.putTasks(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION,
				   		   SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION,
                           SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING,
                           SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION);

		try {

			super.verifySignatureElement(sigElem, isCounterSignature, policy, deepVerification);

		} catch (PKIException e) {
			t = e;

		} catch (Exception e) {
			t = new PKIException(e);
		}
		
		
		try {
			// The base step may throw after these three tasks succeeded; in that case processing
			// continues and t is not thrown here.
			checkList.require(Status.SUCCEEDED, 
							  SigVerTask.INTEGRITY_VERIFICATION,
							  SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
							  SigVerTask.SIGNER_CERT_PATH_BUILDING);
			
		} catch (TaskStatusRequirementException e) {
			if(null == t) {
				// With no recorded exception, a failed required task is reported as a
				// RuntimeException whose cause is the requirement error.
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			} else {
				throw t;
			}
		}
						
		/**
		 * Certyfikat podpisujacego nie jest wazny w oparciu o biezacy czas.
		 * Konieczne sprawdzenie statusu certyfikatow w odniesieniu do czasu z atrybutu TimeStamp.
		 */		
		if(!Status.SUCCEEDED.equals(checkList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))) {
			// deepVerification is passed as the qualified flag and validTime as null; the result
			// is the token time, or null when the time-stamp is absent or fails verification.
			Date firstValidTime = getFirstValidTime(this.signature, null, policy, deepVerification); // walidacja znacznika czasu
			// Without a usable time-stamp there is no earlier time to check the signer against, so
			// the base failure is thrown, or a RuntimeException if there was none.
			if(null == firstValidTime) {
				if(null == t) {
					throw new RuntimeException("One of required tasks did not succeed without throwing an exception");
				} else {
					throw t;
				}
			}
			
			// A non-null time is returned only after verifyTimeStamp passed, so the TST path tasks
			// can be marked succeeded here.
			checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
	    	checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
	    	
			// A signer certificate that failed the current-time status check is re-verified as of
			// the time-stamp token time.
			verifySigningCertificate(policy, deepVerification, firstValidTime);
			checkList.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION, Status.SUCCEEDED);
			
		} else {
	    	/**
	    	 * Ponizej poziomu XAdES-T oraz dla XAdES-A nie weryfikujemy tu znacznika czasu
	    	 */			
			if (validationDataFormat.getLevel() < ValidationDataFormat.XADES_T.getLevel() || ValidationDataFormat.XADES_A.equals(validationDataFormat)) {
				// For example, XADES (level 1) stops here, and so does XADES_A (level 6) even
				// though its level is above XADES_T's level of 2.
				return; 
			}
	
	
			/**
			 * Jesli podpis parametrem jest kontrasygnata - koniec - nie dodajemy do niej nic. 
			 */
			if (isCounterSignature) {
				tLevelLogger.debug("Weryfikowana sygnatura jest kontrasygnat\u0105. Na poziomie XAdES-T nie dodajemy \u017cadnych atrybut\u00f3w");
				return;
			}
	
			// weryfikacja
			SignatureTimeStamp sigTimeStamp = SignatureUtil.getSignatureTimeStamp(signature);
	
			// When the signature has no time-stamp, one is created and then re-read from the
			// signature, so the verification below always works on the stored element.
			if (null == sigTimeStamp) {
				addTimeStamp(policy, deepVerification);
				sigTimeStamp = SignatureUtil.getSignatureTimeStamp(signature);
				checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
				checkList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
			}
	
			// A newly added time-stamp and an existing one are both verified with a null
			// validTime. Any failure propagates before the three tasks below are marked succeeded.
			verifyTimeStamp(sigTimeStamp, signature, policy, deepVerification, null);
			checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_BUILDING, Status.SUCCEEDED);
	    	checkList.putTask(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);
		    checkList.putTask(SigVerTask.SIGNATURE_TST_INTEGRITY_VERIFICATION, Status.SUCCEEDED);
		}
						
	}

	
	/**
	 * Weryfikuje znacznik czasu sygnatury i zwraca czas z jego tokenu
	 * lub null, gdy znacznika brak albo nie jest zaufany lub wazny.
	 */
	protected Date getFirstValidTime(XAdESSignature xAdESSignature, Date validTime, XMLSignaturePolicy policy, boolean isQualified) {

		// Stays null if the signature has no time-stamp, if its token is null, or if verification
		// throws.
		Date firstValidTime = null;
		
		
		SignatureTimeStamp xadesSigTimeStamp = SignatureUtil.getSignatureTimeStamp(xAdESSignature);

		try {

			if (null != xadesSigTimeStamp) {
				verifyTimeStamp(xadesSigTimeStamp, xAdESSignature, policy, isQualified, validTime);
				
				TimeStampToken token = xadesSigTimeStamp.getTimeStampToken();
				
				if(null != token) {
					firstValidTime = token.getTime();
				}
			}
		} catch (UniXAdESVerifyException e) {
			// Each of the three verification failures is only logged at debug level; the caller
			// learns of it through the null result alone.
			if(tLevelLogger.isDebugEnabled()) {
				tLevelLogger.debug("Znacznik czasu z podpisu nie jest zaufany lub wa\u017cny", e);
			}
		} catch (IOException e) {
			if(tLevelLogger.isDebugEnabled()) {
				tLevelLogger.debug("Znacznik czasu z podpisu nie jest zaufany lub wa\u017cny", e);
			}
		} catch (PKIException e) {
			if(tLevelLogger.isDebugEnabled()) {
				tLevelLogger.debug("Znacznik czasu z podpisu nie jest zaufany lub wa\u017cny", e);
			}			
		}

		if(tLevelLogger.isDebugEnabled()) {
			tLevelLogger.debug("Pierwszy wa\u017cny czas ze znacznika czasu z podpisu: " + firstValidTime);
		}
				
		return firstValidTime;
	}
	
	/**
	 * The base constructor receives the stream and verifyProperties. validationDataFormat,
	 * assigned afterwards, decides in verifySignatureElement whether the time-stamp branch runs.
	 */
	public XAdESTimeStampVerifier(InputStream is, VerifyProperties verifyProperties, ValidationDataFormat validationDataFormat) throws IOException, PKIException  {
		super(is, verifyProperties);
		this.validationDataFormat = validationDataFormat;		
	}

}
