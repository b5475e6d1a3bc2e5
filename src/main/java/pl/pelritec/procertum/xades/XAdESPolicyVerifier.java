/*
 * Static checks that apply an XML signature policy to a XAdES signature and to its signer's
 * certification path. Each entry point builds its own XAdESPolicyInfo from the policy and reads
 * what it needs from it: revocation requirements, trust points, a TTS caution period or mandated
 * properties. Failures that concern the signature or certificate are thrown as
 * UniXAdESVerifyException, while library exceptions are wrapped in PKIException with
 * EXTERNAL_EXCEPTION and the exception class name. Apart from the logger there is no shared state.
 * The caller supplies the CRL and OCSP lists that verifyCertificationPath fills.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Holds only static methods, so nothing carries over between verifications.
 */
class XAdESPolicyVerifier 
{
    private static final Logger log = LoggerFactory.getLogger( XAdESPolicyVerifier.class );

    /**
     * Flattens the per-step CRL and OCSP collections filled by path verification into the caller's
     * lists. A CRL is added only if no CRL already in crls has the same DER encoding, and this
     * includes CRLs that were in the list before the call. OCSP responses are appended with no
     * duplicate check.
     */
    private static void collectRevocationData( List<Collection<X509CRL>> crlCol,
    	                                       List<Collection<byte[]>> ocspCol,
    	                                       List<X509CRL> crls,
    	                                       List<byte[]> ocsps) throws PKIException {
    	try {
    		for (Collection<X509CRL> crlColItem : crlCol) {
				for (X509CRL crl : crlColItem) {
					X509CRL foundCrl = null;
					for (X509CRL newCrl : crls) {
						// Matches on the encoded bytes. For example, with crlCol = [[A], [A, B]]
						// and crls empty, crls ends as [A, B].
						if (Arrays.equals(crl.getEncoded(),
								newCrl.getEncoded())) {
							foundCrl = newCrl;
							break;
						}
					}
					if (foundCrl == null) {
						crls.add(crl);
					}
				}

			}
			for (Collection<byte[]> ocspColItem : ocspCol) {
				for (byte[] ocsp : ocspColItem) {
					ocsps.add(ocsp);
				}
			}
		} catch (CRLException e) {
			// getEncoded can fail on either CRL, and that failure aborts the whole merge. CRLs
			// already added stay in crls.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
    }

	/**
	 * Runs the checks in a fixed order: critical extensions on the whole path, key usage of the
	 * target certificate, qualified issuer when required, and finally the policy's signer trust
	 * points. The first failing check throws, and the later checks are not run.
	 */
	private static void checkSignerCertificateUsage( XMLSignaturePolicy sigPol,
			                                         CertificationPath certPath,
                                                     boolean requireQualificationChecking ) throws UniXAdESVerifyException, PKIException 
    {
		log.debug("Sprawdzenie obecności certyfikatu wystawcy końcowego certyfikatu podpisującego w CertificateTrustTrees polityki podpisu");

        try 
        {
            // Checks the full path rather than only the signer's certificate. A
            // CertificateException raised here becomes a PKIException, not a verification failure.
            CertificateExtensionsSupport.checkUnsupportedCriticalExtensions( certPath.getPath() );
        } catch ( CertificateException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }

        try
        {
        	// sprawdzenie czy certyfikat moze byc uzywany do podpisu
        	if (requireQualificationChecking)
        	{
        		log.debug("Certyfikat ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy ma ustawiony tylko bit NonRepudiation w keyUsage");

        		// The qualified case asks CertificateUsage.isQualified about the target
        		// certificate. A negative answer is reported as
        		// CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION.
        		if (!CertificateUsage.isQualified(certPath.getTargetCertificate()))
        		{
        			log.error("Certyfikat ma nieprawidłowe wartości bitów w keyUsage");
        			throw new UniXAdESVerifyException(
        					PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, 
        					CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
        		}
        		
        		log.debug("Certyfikat ma prawidłowe wartości flag w keyUsage");	
        	}
        	else
        	{
        		if (log.isDebugEnabled()) log.debug("Certyfikat ma byc użyty do podpisu zwykłego. Sprawdzanie czy może być użyty.");
        		// The non-qualified case only requires the certificate to be usable for digital
        		// signatures.
        		if (!CertificateUsage.isForDigitalSignature(certPath.getTargetCertificate()))
        		{
        			throw new UniXAdESVerifyException(
        					PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
        					CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
        		}
        		if (log.isDebugEnabled()) log.debug("Certyfikat może być użyty do podpisu zwykłego.");	
        	}
        }
        catch (CertificateException e)
        {
        	throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }	

        // This check is separate from the key-usage check above. It asks the certification path
        // whether its issuer is qualified, not the signer's certificate.
        if (requireQualificationChecking)
        {
    		log.debug("Certyfikat ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy wystawca koncowy certyfikatu jest kwalifikowany");

        	if ( !certPath.isQualified() )
        	{
        		log.debug("Wystawca końcowy certyfikatu nie jest wystawcą kwalifikowanym");	
        		throw new UniXAdESVerifyException(
        				PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT,
        				CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
        	}
        }
	    try
	    {
	    	log.debug("Pobieranie z polityki listy akceptowanych certyfikatów wystawców końcowych");
	    	XAdESPolicyInfo axsi = new XAdESPolicyInfo(sigPol);
	    	// The raw Collection is read as X509Certificate elements in the loop below.
	    	Collection certs = axsi.getSignerTrustPoints();
	    	// An empty trust point list means the policy sets no restriction, so every root is
	    	// accepted. A non-empty list must contain the path's root.
	    	if (certs.size() > 0)
	    	{
	    		log.debug("Pobrano listę akceptowanych certyfikatów wystawców końcowych");
	    		boolean result = false;
	    		for (Iterator i = certs.iterator(); i.hasNext(); ) 
	         	{
	         		X509Certificate cert = (X509Certificate)i.next();
	         		log.debug("Porównywanie certyfikatu zaufanego: [" + cert.getSubjectDN().getName() + "] z certyfikatem [" + certPath.getRootCertificate().getSubjectDN().getName() + "]");
	         		// Compares the DER encoding of the path's root certificate with each trust
	         		// point. A certificate with the same subject but different bytes does not
	         		// match.
	         		if (Arrays.equals(certPath.getRootCertificate().getEncoded(), cert.getEncoded()))
	         		{
	         			log.debug("Odnaleziono w liście certyfikatów akceptowanych wystawców końcowych, certyfikat wystawcy certyfikatu podpisującego");
	         			result = true;
	         			break;
	         		}
	         	}
	         	if (!result)
	         	{
	         		log.debug("Końcowy wystawca certyfikatu podpisującego nie występuje w liście akceptowanych certyfikatów podpisujących polityki");
	         		throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_CERTIFICATE_ISSUER_IS_NOT_SIGNER_TRUST_POINT);
	         	}
	    	}
	    	else 
	    	{
	    		log.debug("Lista pobranych certyfikatów jest pusta. Nie ma ograniczeń co do użycia certyfikatów podpisujących");
	    	}
	    }
	    catch (CertificateException e)
	    {
	     	throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	    }
    }

    /**
     * Requires every OID the policy lists as a mandated signed attribute to be present among the
     * signature's signed properties. The first missing OID is thrown as its string. An empty list
     * passes, and any PKIException from reading the policy propagates.
     */
    private static void checkMandatedSignedAttributes( XAdESSignature signature, XMLSignaturePolicy sigPol ) throws UniXAdESVerifyException, PKIException 
    {
    	log.debug("Testowanie zgodności zestawu właściwości podpisanych  sygnatury z polityką podpisu");

        XAdESPolicyInfo axsi = new XAdESPolicyInfo( sigPol );
        Collection<ObjectID> props = axsi.getMandatedSignedAttr();
        for ( ObjectID id : props ) 
        {
        	log.debug("Sprawdzenie obecności właściwości id: " + id.getID() + " w atrybutach podpisanych"); 
            if ( !SignatureUtil.hasSignedProperty( signature, id ) )
            {
                log.debug("Właściwość id: " + id.getID() + " nie została znaleziona wśród atrybutów " + "podpisanych");
                throw new UniXAdESVerifyException( 
                		PKIErrorCode.UNI_XADES_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, 
                		id.getID() );
            }
            log.debug("Właściwość id: " + id.getID() + "została znaleziona wśród atrybutów podpisanych"); 
        }
    }

    /**
     * Like the signed check, but for unsigned properties. A policy that lacks the field is treated
     * as having nothing to check.
     */
    private static void checkMandatedUnsignedAttributes( XAdESSignature signature, XMLSignaturePolicy sigPol ) throws UniXAdESVerifyException, PKIException 
    {
    	log.debug("Testowanie zestawu właściwości nie podpisanych.");
    	
        XAdESPolicyInfo spi = new XAdESPolicyInfo( sigPol );
        Collection list = null;
        try {
        	list = spi.getMandatedUnsignedAttr();
        } catch (PKIException e) {
        	// polityka bez wymaganych atrybutow niepodpisanych - nic do sprawdzenia
        	if (PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD.equals(e.getErrorCode())) {
        		return;
        	}
        	throw e;
        }
        // The list holds raw elements that are cast to ObjectID one at a time.
        for ( Iterator it = list.iterator(); it.hasNext(); ) {
            ObjectID id = ( ObjectID ) it.next();
            log.debug("Sprawdzenie obecności właściwości id: " + id.getID() + "w atrybutach nie podpisanych."); 
            if ( !SignatureUtil.hasUnsignedProperty( signature, id ) ) {
                log.debug("Właściwość id: " + id.getID() + " nie została znaleziona wśród atrybutów nie podpisanych."); 
            	throw new UniXAdESVerifyException( PKIErrorCode.UNI_XADES_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY, 
            			id.getID() );
            }
            log.debug("Właściwość id: " + id.getID() + " została znaleziona wśród atrybutów nie podpisanych."); 
        }
    }

    /**
     * Verifies the certification path against the revocation requirements of the policy
     * and collects the CRLs and OCSP responses used during verification.
     */
    static void verifyCertificationPath( XMLSignaturePolicy sigPol,
    		                              CertificationPath certPath,
    		                              Date validationDate,
                                          List<X509Certificate> additionalCerts, 
                                          List<X509CRL> crls,
                                          List<byte[]> ocsps,
                                          boolean requireQualification) throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException
    {
    	// Picks the end-entity and CA revocation requirements from the policy. The choice depends
    	// on whether qualification is required.
    	PolicyInfo axsi = new XAdESPolicyInfo( sigPol );
        EnuRevReq endEntity = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(axsi, requireQualification);
        EnuRevReq caCert = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(axsi, requireQualification);

        try 
        {
        	// Fresh collections receive the revocation data used at each step of the path. They
        	// are merged into the caller's lists only after verification returns.
        	List<Collection<X509CRL>> crlCols = new ArrayList<Collection<X509CRL>>();
        	List<Collection<byte[]>> ocspCols = new ArrayList<Collection<byte[]>>();
            UniX509Factory.getInstance().verifyCertificationPath( 
            			certPath,
            			endEntity,
            			caCert,
            			validationDate,
            			null,
            			additionalCerts,
            			crlCols,
            			ocspCols);
            
            // Reached only on success. If verification throws, this call adds nothing to crls or
            // ocsps.
            collectRevocationData(crlCols, ocspCols, crls, ocsps);
        } catch ( NoSuchProviderException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( NoSuchAlgorithmException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( InvalidKeyException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( CertificateException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( UniX509StatusException e ) 
        {
            // A certificate status failure keeps its own error code and parameters. All other
            // library errors become generic EXTERNAL_EXCEPTION PKIExceptions.
            throw new UniXAdESVerifyException( e, e.getErrorCode(), e.getErrorCodeParams() );
        }

    }

    /**
     * Verifies the certification path using only the given certificates, CRLs and OCSP responses.
     */
    static void verifyCertificationPathOnGivenData( XMLSignaturePolicy sigPol, 
    		                                         CertificationPath certPath, 
    		                                         Date validationDate,
                                                     Date cautionDate,
                                                     List<X509Certificate> additionalCerts, 
                                                     List<X509CRL> crls,
                                                     List<byte[]> ocsps,
                                                     boolean requireQualification ) throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException 
    {
    	// Uses the same revocation requirement selection as verifyCertificationPath.
    	PolicyInfo axsi = new XAdESPolicyInfo( sigPol );
        EnuRevReq endEntity = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(axsi, requireQualification);
        EnuRevReq caCert    = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(axsi, requireQualification);   

        try 
        {
            // caCheckDate stays null when the policy has no TTS caution period. In that case no
            // separate CA check date is passed on.
            Date caCheckDate = null;
            // data sprawdzenia CA przesunieta o okres karencji TTS z polityki
            DeltaTime cautionPeriodTTS = axsi.getCautionPeriodTTS();
            if (cautionPeriodTTS != null) {
            	// Derives the CA check date from the validation date and the policy's TTS caution
            	// period using DateTimeUtil. The cautionDate argument is not used here.
            	caCheckDate = DateTimeUtil.calculateCautionDate(validationDate, cautionPeriodTTS);
            } 
            
            // Uses only the supplied certificates, CRLs and OCSP responses. Unlike
            // verifyCertificationPath, it fetches and collects nothing.
            UniX509Factory.getInstance().verifyCertificationPathOnGivenData( 
                certPath, endEntity, caCert,
                validationDate, cautionDate, caCheckDate,
                additionalCerts, crls, ocsps );
            
        } catch ( NoSuchProviderException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( NoSuchAlgorithmException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( InvalidKeyException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( SignatureException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( KeyStoreException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( CertificateException e ) 
        {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        } catch ( UniX509StatusException e ) 
        {
            // Status failures become verification failures. Key store, signature and provider
            // errors are wrapped as PKIException.
            throw new UniXAdESVerifyException( e, e.getErrorCode(), e.getErrorCodeParams() );
        }
    }

    /**
     * Checks the signing certificate against the signature policy.
     */
    static void checkSigningCertificatePolicy( XMLSignaturePolicy sigPol, CertificationPath certPath, final boolean requireQualification ) throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException 
    {
    	log.debug("Sprawdzanie zgodności certyfikatu podpisującego z polityką podpisu");
        // Delegates the whole check, including the qualification-dependent key-usage and issuer
        // checks.
        checkSignerCertificateUsage(sigPol, certPath, requireQualification);
    }

    /**
     * Checks that the signature contains the signed and unsigned properties mandated by the policy.
     */
    static void checkPolicyConformance(XAdESSignature signature, XMLSignaturePolicy sigPol, boolean requireQualification) throws IOException, UniX509StatusException, UniX509Exception, PKIException 
    {
        // Checks signed properties first. A missing signed property throws before unsigned
        // properties are examined.
        checkMandatedSignedAttributes( signature, sigPol );
    	checkMandatedUnsignedAttributes(signature, sigPol);
    }

    /**
     * Checks the time stamping certificate against the TTS certificate trust trees of the policy.
     */
    static void checkCertificateTrustTrees(XMLSignaturePolicy sigPol, X509Certificate signingCertificate, final boolean requireQualification) throws UniCertificateStoreManagerException, PKIException {
    	
    	// The checker receives both the policy and the qualification flag, and it performs the TTS
    	// trust-tree comparison itself.
    	PolicyInfo pi = new XAdESPolicyInfo(sigPol);
    	AbstractPolicyConditionsChecker acc = new AbstractPolicyConditionsChecker(pi, requireQualification);
    	try {
			acc.checkTtsCertificateTrustTrees(signingCertificate);
		} catch (SignaturePolicyConditionsException e) {
			// A policy-condition failure is rethrown as a verification failure that wraps the
			// original exception.
			throw new UniXAdESVerifyException(e);
		}
	}	
    
}
