/*
 * Signs, counter-signs, validates and verifies XAdES signatures by turning caller inputs
 * (certificate, private key, data streams, URIs or Reference arrays) into ReferenceDataSource
 * objects and passing them to XAdESSigner or XAdESVerifier. Each public method checks its
 * arguments first, then delegates to one of four private workers: createSignature,
 * createCounterSignature, validateSignature or verifySignature. Signing paths build the signer's
 * certification path and check it against an XMLSignaturePolicy before any output is written.
 * Default policies are read from classpath resources on first use and cached in instance fields. A
 * policy installed through setSignaturePolicy replaces the default for signing and
 * counter-signing. The instance's SignProperties and VerifyProperties objects are shared by every
 * call and exposed through getters.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.ByteArrayReferenceDataSource;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.internet.URIUtils;
import pl.pelritec.procertum.util.key.KeyUtils;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.x509.UniX509Exception;

/**
 * Instances hold mutable state (cached policies, the policy override and the two properties
 * objects), so settings made on one instance apply only to calls made through that same instance.
 */
class XAdESSignatureService implements UniXAdES
{

    private final String[] uriSchemes = { "http", "https" };
    
    /**
     * Classpath resource names, resolved through this class's class loader; the qualified variant
     * is chosen when the caller asks for qualified signing or verification.
     */
    private final String qualifiedSigningPolicyPath = "policy/default_signing_qualified.xml";
    private final String signingPolicyPath = "policy/default_signing.xml";
    private final String qualifiedVerificationPolicyPath = "policy/default_bes_verification_qualified.xml";
    private final String verificationPolicyPath = "policy/default_bes_verification.xml";
    /**
     * Lazily loaded policy caches. Each stays null until its getter first succeeds and is then
     * reused for the life of the instance; a failed load leaves it null, so the next call tries
     * again.
     */
    private XMLSignaturePolicy qualifiedSigningPolicy = null;
    private XMLSignaturePolicy signingPolicy = null;
    private XMLSignaturePolicy qualifiedVerificationPolicy = null;
    private XMLSignaturePolicy verificationPolicy = null;

    private static final Logger logger = LoggerFactory.getLogger(XAdESSignatureService.class);
    
    /**
     * Optional override installed by setSignaturePolicy. When non-null it is used instead of the
     * default signing policy in createSignature and createCounterSignature; verification never
     * reads it.
     */
    private XMLSignaturePolicy signaturePolicy = null;

    /**
     * Passed to every XAdESSigner this class creates (sign, counter-sign, getSignatures,
     * getContent); verifyProperties is handed to each XAdESVerifier. The getters return these same
     * objects, so a caller's changes affect later calls.
     */
    private SignProperties signProperties = new SignProperties();
    private VerifyProperties verifyProperties = new VerifyProperties();

    /**
     * Returns the qualified or non-qualified default signing policy, loading it from its classpath
     * resource on the first request and returning the cached object after that. Any exception
     * thrown while building the policy is logged and rethrown as UniXAdESException with
     * UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED. In this class the only callers pass false, so
     * signing falls back to the non-qualified default even when qualified is true; the qualified
     * flag goes separately to the validator and the signer.
     */
    XMLSignaturePolicy getSigningPolicy(boolean isQualified) throws UniXAdESException
    {
    	// This local has the same name as the field, so the non-qualified branch reaches the field
    	// through XAdESSignatureService.this.signingPolicy.
    	XMLSignaturePolicy signingPolicy = null;
    	InputStream policyFile = null;
    	
        if(true == isQualified)
        {
        	if(null == qualifiedSigningPolicy)
        	{
        		policyFile = getClass().getClassLoader().getResourceAsStream(qualifiedSigningPolicyPath);
        		try
        		{
        			qualifiedSigningPolicy = new XMLSignaturePolicy(policyFile);
        		}
        		catch(Exception e)
        		{
        			logger.error("Błąd podczas ustawiania polityki podpisu", e);
        			throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        		}
        		finally
        		{
        			// Runs on success and on failure. commons-io closeQuietly accepts a null
        			// stream and swallows close errors, so a missing resource or a failed parse
        			// cannot hide the original exception.
        			IOUtils.closeQuietly(policyFile);
        		}
        	}
        	signingPolicy = qualifiedSigningPolicy;
        }
        else
        {
        	if(null == XAdESSignatureService.this.signingPolicy)
        	{
        		policyFile = getClass().getClassLoader().getResourceAsStream(signingPolicyPath);
        		try
        		{
        			XAdESSignatureService.this.signingPolicy = new XMLSignaturePolicy(policyFile);
        		}
        		catch(Exception e)
        		{
        			logger.error("Błąd podczas ustawiania polityki podpisu", e);
        			throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        		}
        		finally
        		{
        			IOUtils.closeQuietly(policyFile);
        		}
        	}
        	signingPolicy = XAdESSignatureService.this.signingPolicy;
        }
        // Policy details are read only when debug logging is on. A PKIException while reading the
        // policy URL or id is logged and swallowed, so logging can never stop the policy from
        // being returned.
        if(logger.isDebugEnabled())
		{
        	PolicyInfo policyInfo = new XAdESPolicyInfo(signingPolicy);
        	try
        	{
        		logger.debug("Ustawiono politykę podpisu: " + policyInfo.getPolicyURL() + " (" + policyInfo.getPolicyId() + ")");
        	}
        	catch(PKIException e)
        	{
        		logger.error("", e);
        	}
		}
    	
        return signingPolicy;
    }

    /**
     * Same lazy load-and-cache pattern as getSigningPolicy, using the two verification resources
     * and their own cache fields. Only verifySignature calls it; validateSignature hands the
     * verifier a null policy.
     */
    XMLSignaturePolicy getVerificationPolicy(boolean isQualified) throws UniXAdESException
    {
    	// Shadows the field of the same name, which the non-qualified branch reaches through
    	// XAdESSignatureService.this.
    	XMLSignaturePolicy verificationPolicy = null;
        InputStream policyFile = null;
        
    	if(true == isQualified)
        {
        	if(null == qualifiedVerificationPolicy)
        	{
        		policyFile = getClass().getClassLoader().getResourceAsStream(qualifiedVerificationPolicyPath);
        		try
        		{
        			qualifiedVerificationPolicy = new XMLSignaturePolicy(policyFile);
        		}
        		catch(Exception e)
        		{
        			logger.error("Błąd podczas ustawiania polityki weryfikacji podpisu", e);
        			throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        		}
        		finally
        		{
        			IOUtils.closeQuietly(policyFile);
        		}
        	}
        	verificationPolicy = qualifiedVerificationPolicy;
        }
        else
        {
        	if(null == XAdESSignatureService.this.verificationPolicy)
        	{
        		policyFile = getClass().getClassLoader().getResourceAsStream(verificationPolicyPath);
        		try
        		{
        			XAdESSignatureService.this.verificationPolicy = new XMLSignaturePolicy(policyFile);
        		}
        		catch(Exception e)
        		{
        			logger.error("Błąd podczas ustawiania polityki weryfikacji podpisu", e);
        			throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
        		}
        		finally
        		{
        			IOUtils.closeQuietly(policyFile);
        		}
        	}
        	verificationPolicy = XAdESSignatureService.this.verificationPolicy;
        }
        
        if(logger.isDebugEnabled())
		{
        	PolicyInfo policyInfo = new XAdESPolicyInfo(verificationPolicy);
        	try
        	{
        		logger.debug("Ustawiono politykę weryfikacji podpisu: " + policyInfo.getPolicyURL() + " (" + policyInfo.getPolicyId() + ")");
        	}
        	catch(PKIException e)
        	{
        		logger.error("", e);
        	}
		}
        
        return verificationPolicy;
    }
    
    /**
     * Chooses a ReferenceDataSource implementation from the two inputs. With no stream, the bytes
     * come from the location: a URI with no scheme, or with scheme "file" that
     * URLReferenceDataSource does not support, becomes a FileReferenceDataSource; a scheme that
     * URLReferenceDataSource supports becomes a URLReferenceDataSource; any other scheme, or no
     * URI at all, gives null. With a stream, the bytes always come from the stream, and the URI
     * only sets the reference name. Every non-null result gets referenceName as its elements to
     * sign and the binary flag.
     */
    private ReferenceDataSource createDataSource(URI fileToSignURI, InputStream dataToSign, SignatureType signatureType, String referenceName, boolean binaryReference, boolean forValidation) throws IOException
    {
    	if(null != fileToSignURI)
    		logger.debug("Rozpoczęcie tworzenia źródła danych dla URI: " + fileToSignURI.toString() + " escaped: " + fileToSignURI.toASCIIString());
    	else
    		logger.debug("Rozpoczęcie tworzenia źródła danych bez podanej lokalizacji");
    	
    	ReferenceDataSource dataSource = null;
    	
    	if(null == dataToSign)
		{
			logger.debug("Nie podano strumienia z danymi. Tworzymy źródło danych z lokalizacji");
			
			//jeśli nie podano źródła danych, to musi zostać podana lokalizacja
			if(null != fileToSignURI)
			{
				// A URI without a scheme is taken as a local path, resolved to a File through
				// URIUtils.getFullPath.
				if(null == fileToSignURI.getScheme())
				{
					logger.debug("URI lokalizuje plik w lokalnym systemie plików");
					//dane pobierane z lokalnego pliku
					dataSource = new FileReferenceDataSource(new File(URIUtils.getFullPath(fileToSignURI)), URIUtils.getRawFileName(fileToSignURI), signatureType);
					dataSource.setElementsToSign(referenceName);
					dataSource.setBinary(binaryReference);
					return dataSource;
				}
				else if(URLReferenceDataSource.supportsProtocol(fileToSignURI))
				{
					logger.debug("Źródło danych pobiera dane ze zdalnego pliku");
					// The ASCII form percent-escapes non-ASCII characters, so the URL can be built
					// from it; the same string becomes the reference URI stored in the signature.
					dataSource = new URLReferenceDataSource(new URL(fileToSignURI.toASCIIString()), fileToSignURI.toASCIIString(), signatureType);
					dataSource.setElementsToSign(referenceName);
					dataSource.setBinary(binaryReference);
					return dataSource;
				}
				else
				{
					logger.debug("Protokół podanego URI (" + fileToSignURI.getScheme() + ") jest " +
								"nie obsługiwany przez URLReferenceDataSource.");
					
					// getScheme() is non-null here because the null-scheme case returned above.
					if(fileToSignURI.getScheme().equals("file"))
					{
						logger.debug("Protokuł URI to file (używamy FileReferenceDataSource)");
						dataSource = new FileReferenceDataSource(new File(URIUtils.getFullPath(fileToSignURI)), URIUtils.getRawFileName(fileToSignURI), signatureType);
						dataSource.setElementsToSign(referenceName);
						dataSource.setBinary(binaryReference);
						return dataSource;
					}
					else
						logger.debug("Protokuł URI nie jest obsługiwany");
					// A null result is not checked here; the signXML and signBinary callers pass
					// it straight on to createSignature.
					return null;
				}
			}
			else
			{
				logger.debug("Nie określona lokalizacja");
				// Neither a stream nor a location was given, so there is nothing to read.
				return null;
			}
		}
		else
		{
    		logger.debug("Tworzymy źródło danych ze strumienia");
    		
    		if(null == fileToSignURI)
    		{
    			logger.debug("Nie podana lokalizacja pliku");
    			
    			// The validation form uses an empty reference name and the two-argument
    			// constructor with no signature type. Every caller in this class passes false; the
    			// validate and verify methods build their ByteArrayReferenceDataSource directly
    			// instead.
    			if(forValidation == true)
    			{   
					logger.debug("Tworzymy źródło danych do użycia podczas weryfikacji");
					dataSource = new ByteArrayReferenceDataSource("", dataToSign);
					dataSource.setElementsToSign(referenceName);
					dataSource.setBinary(binaryReference);
    			}
    			else
    			{
	    			logger.debug("Tworzymy źródło danych do użycia podczas podpisu");
	    			// With no location to name the data, a signing reference gets the fixed
	    			// reference URI "DetachedReference".
	    			dataSource = new ByteArrayReferenceDataSource(dataToSign, "DetachedReference", signatureType);
	    			dataSource.setElementsToSign(referenceName);
	    			dataSource.setBinary(binaryReference);
    			}
    			return dataSource;
    		}
    		else
    		{
    			logger.debug("Podana lokalizacja pliku");

    			String dataSourceURI;
    			// A URI whose protocol URLReferenceDataSource supports is kept whole, e.g. an
    			// https address stays a full https reference. Any other URI is cut down to the
    			// value of URIUtils.getRawFileName, so a local path contributes only its file-name
    			// part.
    			if(URLReferenceDataSource.supportsProtocol(fileToSignURI))
    			{
    				logger.debug("Pole ReferenceURI źródła danych zawiera kompletne URI");
    				dataSourceURI = fileToSignURI.toASCIIString();
    			}
    			else
    			{
    				logger.debug("Pole ReferenceURI źródła danych zawiera nazwę pliku");
    				dataSourceURI = URIUtils.getRawFileName(fileToSignURI);
    			}
    			// The data itself is always read from the stream; the URI never causes a fetch on
    			// this branch.
    			dataSource = new ByteArrayReferenceDataSource(dataToSign, dataSourceURI, signatureType);
    			dataSource.setElementsToSign(referenceName);
    			dataSource.setBinary(binaryReference);
    			return dataSource;
    		}
		}
    }
    
    /**
     * Builds one data source per Reference, in the same order, after checking three rules: at most
     * one ENVELOPED reference, no ENVELOPED binary reference, and no element filter on binary
     * data. The checks for an index run before its data source is built, so [DETACHED, ENVELOPED,
     * ENVELOPED] creates sources for indexes 0 and 1 and then throws at index 2. The array and its
     * elements must be non-null; the public callers check only the array.
     */
    private ReferenceDataSource[] createDataSources(Reference[] references) throws IOException
    {
        ReferenceDataSource[] dataSources = new ReferenceDataSource[references.length];
        boolean enveloped = false;
        
        for(int i = 0; i < references.length; i++)
        {
            if(references[i].getType() == SignatureType.ENVELOPED)
            {
                // The flag is set by the first ENVELOPED reference, so only a second one throws.
                if(enveloped)
                    throw new IllegalArgumentException("XAdES signature must not contain more than one ENVELOPED reference");
                enveloped = true;
                
                if(references[i].isBinary())
                    throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
            }
            if(references[i].isBinary() && null != references[i].getElementsToSign())
            	throw new IllegalArgumentException("Binary data can not be filtered");
            
           	// Passes forValidation=false, so stream-only references receive the
           	// "DetachedReference" name.
           	dataSources[i] = createDataSource(
            			references[i].getFileToSignURI(), references[i].getDataToSign(), 
            			references[i].getType(), references[i].getElementsToSign(), references[i].isBinary(), false);
        }
        
        return dataSources;
    }
    
    /**
     * Common signing path. It picks the override policy or the non-qualified default, builds the
     * signer certificate's certification path, and validates that path against the policy with the
     * qualified flag. Only then does it build an XAdESSigner and write the signed document, so a
     * path that fails the policy check writes nothing to destination. The public callers always
     * pass null for id, signature bytes and elementsToSign here; the element filter reaches the
     * signer through the data sources instead.
     */
    private void createSignature(boolean qualified, 
    		String id,
    		byte[] signature,
    		String elementsToSign,
    		X509Certificate certificate, PrivateKey privateKey,
            OutputStream destination, ReferenceDataSource... references) throws IOException, UniXAdESException, PKIException
    {
    	XMLSignaturePolicy signingPolicy = null;
    	if(null != signaturePolicy)
    		signingPolicy = signaturePolicy;
    	else
    		signingPolicy = getSigningPolicy(false);
    	try
    	{
	        // The certificate store manager singleton resolves the chain from the signer
	        // certificate; a failure there propagates as one of the declared exceptions before any
	        // signing starts.
	        CertificationPath certPath = 
	        	UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate);
	    	SignaturePolicyValidator.validateCertificationPath(signingPolicy, certPath, qualified);
	        if(logger.isDebugEnabled())
	        {
	        	if(qualified)
	        		logger.debug("Tworzenie podpisu kwalifikowanego.");
	        	else
	        		logger.debug("Tworzenie podpisu niekwalifikowanego.");
	        }
			XAdESSigner xadesSigner = new XAdESSigner(id, signature, certPath, privateKey, signingPolicy, qualified, signProperties, references);
			xadesSigner.writeSignedDocument(destination);
    	}
    	catch(UnknownHostException e)
    	{
    		// UnknownHostException is an IOException, so it is caught on its own and rewrapped as
    		// a PKIException with EXTERNAL_EXCEPTION and the exception class name. All other
    		// IOExceptions propagate unchanged.
    		throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
    	}
    }
    
    /**
     * Same policy choice and certification-path check as createSignature, then parses the existing
     * signature document from the stream and adds a counter-signature. A null signatureId
     * counter-signs through counterSign, a non-null one targets that signature through
     * counterSignById. Both public callers pass null.
     */
    private void createCounterSignature(boolean qualified, InputStream signature, String signatureId, X509Certificate certificate, PrivateKey key, 
    		OutputStream destination) throws IOException, UniTSTException, UniX509Exception, UniCertificateStoreManagerException, UniXAdESException, PKIException
    {
    	XMLSignaturePolicy policy = null;
    	if(null != signaturePolicy)
    		policy = signaturePolicy;
    	else
    		policy = getSigningPolicy(false);
    	
    	CertificationPath certPath = 
    		UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate);
    	SignaturePolicyValidator.validateCertificationPath(policy, certPath, qualified);
    	// This constructor reads the existing signed document from the stream, so the stream must
    	// still be positioned at its start.
    	XAdESSigner xadesSigner = new XAdESSigner(signature, signProperties);
		if(null == signatureId)
    	{
			xadesSigner.counterSign(certPath, key, policy, qualified);
    	}
    	else
    	{
    		xadesSigner.counterSignById(signatureId, certPath, key, policy, qualified);
    	}
    	
    	xadesSigner.writeSignedDocument(destination);
    }

    /**
     * Checks signatures only: the verifier gets no output format, the qualified flag is false, no
     * policy is given, and nothing is written. A null signatureId checks every signature in the
     * document; otherwise it checks only the signature with that id.
     */
    private void validateSignature(String signatureId, InputStream signature, String baseUri, ReferenceDataSource... references) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
        XAdESVerifier xadesVerifier =
        	XAdESVerifierFactory.create(null, signature, getVerifyProperties());

        if(null == signatureId)
        	xadesVerifier.verifyAllSignatures(baseUri, false, null, references);
	    else
	        xadesVerifier.verifySignatureById(signatureId, baseUri, false, null, references);
    }
    
    /**
     * Full verification. It loads the default verification policy for the qualified flag, builds a
     * verifier for the requested output format, verifies all signatures or only the one with the
     * given id, and then writes the resulting document to destination. If verification throws,
     * writeDocument is never reached and nothing is written.
     */
    private void verifySignature(String signatureId, InputStream signature, String baseUri, ValidationDataFormat format,
            boolean qualified, OutputStream destination, ReferenceDataSource... references) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException
    {
        XMLSignaturePolicy policy = getVerificationPolicy(qualified);
        XAdESVerifier xadesVerifier =
        		XAdESVerifierFactory.create(format, signature, getVerifyProperties());
        if(null == signatureId)
        {
            xadesVerifier.verifyAllSignatures(baseUri, qualified, policy, references);
        }
        else
        {
            xadesVerifier.verifySignatureById(signatureId, baseUri, qualified, policy, references);
        }
        xadesVerifier.writeDocument(destination);
    }

    /**
     * Non-qualified signature over one or more references. The references decide whether each part
     * is detached or enveloped, subject to the createDataSources rules. Because the argument
     * createDataSources(references) is evaluated before createSignature runs, reference errors
     * surface before any policy loading or certificate-path work.
     */
    public void sign(X509Certificate certificate, PrivateKey signingKey, OutputStream destination, Reference... references) throws IOException, PKIException
    {
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        // Runs after the certificate null check, since it reads certificate.getPublicKey(); a key
        // that does not match the certificate is rejected before any data is read.
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        if(null == references)
            throw new IllegalArgumentException("Parameter references is null");
        if(0 == references.length)
            throw new IllegalArgumentException("Parameter references is empty");
                
        createSignature(false, 
        		null, 
        		null, 
        		null, 
        		certificate, 
        		signingKey, destination, createDataSources(references));
    }
    
    /**
     * Same argument checks and flow as sign, but passes qualified=true to the policy check and the
     * signer.
     */
    public void signQualified(X509Certificate certificate, PrivateKey signingKey, OutputStream destination, Reference... references) throws IOException, PKIException
    {
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        if(null == references)
            throw new IllegalArgumentException("Parameter references is null");
        if(0 == references.length)
            throw new IllegalArgumentException("Parameter references is empty");
                
        createSignature(true, 
        		null, 
        		null, 
        		null, 
        		certificate, 
        		signingKey, destination, createDataSources(references));
    }

    /**
     * The XML comes only from the stream, with no location, so the reference is named
     * "DetachedReference", and only the elements named by elementToSign are signed.
     */
    public void signXML(InputStream dataToSign, String elementToSign, X509Certificate certificate, PrivateKey signingKey,
            SignatureType signatureType, OutputStream destination) throws IOException, PKIException
    {
        if(null == dataToSign)
            throw new IllegalArgumentException("Parameter dataToSign is null");
        if(null == elementToSign)
            throw new IllegalArgumentException("Parameter elementToSign is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == signatureType)
            throw new IllegalArgumentException("Parameter signatureType is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        createSignature(false, null, null, elementToSign, certificate, signingKey, destination, 
        		createDataSource(null, dataToSign, signatureType, elementToSign, false, false));
    }
    
    /**
     * fileToSign names the reference: a full URI for a protocol URLReferenceDataSource supports,
     * otherwise a file name. The bytes still come from dataToSign, and with a null element filter
     * the whole document is signed.
     */
    public void signXML(InputStream dataToSign, URI fileToSign, X509Certificate certificate, PrivateKey signingKey,
            SignatureType signatureType, OutputStream destination) throws IOException, UniXAdESException, PKIException
    {
        if(null == dataToSign)
            throw new IllegalArgumentException("Parameter dataToSign is null");
        if(null == fileToSign)
        	throw new IllegalArgumentException("Parameter fileToSign is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == signatureType)
            throw new IllegalArgumentException("Parameter signatureType is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        createSignature(false, null, null, null, certificate, signingKey, destination, 
        		createDataSource(fileToSign, dataToSign, signatureType, null, false, false));
    }
    
    /**
     * Combines the two previous overloads: the URI names the reference and elementToSign limits
     * what is signed.
     */
    public void signXML(InputStream dataToSign, URI fileToSign, String elementToSign, X509Certificate certificate, PrivateKey signingKey,
            SignatureType signatureType, OutputStream destination) throws IOException, UniXAdESException, PKIException
    {
        if(null == dataToSign)
            throw new IllegalArgumentException("Parameter dataToSign is null");
        if(null == fileToSign)
        	throw new IllegalArgumentException("Parameter fileToSign is null");
        if(null == elementToSign)
            throw new IllegalArgumentException("Parameter elementToSign is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == signatureType)
            throw new IllegalArgumentException("Parameter signatureType is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        createSignature(false, null, null, elementToSign, certificate, signingKey, destination, 
        		createDataSource(fileToSign, dataToSign, signatureType, elementToSign, false, false));
    }    
    
    /**
     * Marks the data as binary. ENVELOPED is rejected up front because binary content cannot
     * enclose the signature, which matches the check in createDataSources for Reference arrays.
     */
    public void signBinary(InputStream dataToSign, URI fileToSignURI, X509Certificate certificate, PrivateKey signingKey,
            SignatureType signatureType, OutputStream destination) throws IOException, PKIException
    {
        if(null == dataToSign)
            throw new IllegalArgumentException("Parameter dataToSign is null");
        if(null == fileToSignURI)
        	throw new IllegalArgumentException("Parameter fileToSign is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == signatureType)
            throw new IllegalArgumentException("Parameter signatureType is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        
        // Uses equals, so a null signatureType has to be rejected earlier, as the check above
        // does.
        if(signatureType.equals(SignatureType.ENVELOPED))
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
        
        createSignature(false, null, null, null, certificate, signingKey, destination, 
        		createDataSource(fileToSignURI, dataToSign, signatureType, null, true, false));
    }
    
    /**
     * Qualified twin of the signXML overload that takes a URI and no element filter.
     */
    public void signXMLQualified(InputStream dataToSign, URI fileToSign, X509Certificate certificate, PrivateKey signingKey,
            SignatureType signatureType, OutputStream destination) throws IOException, UniXAdESException, PKIException
    {
        if(null == dataToSign)
            throw new IllegalArgumentException("Parameter dataToSign is null");
        if(null == fileToSign)
        	throw new IllegalArgumentException("Parameter fileToSign is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == signatureType)
            throw new IllegalArgumentException("Parameter signatureType is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
       
        createSignature(true, null, null, null, certificate, signingKey, destination,
        		createDataSource(fileToSign, dataToSign, signatureType, null, false, false));
    }
    
    /**
     * Qualified twin of the signXML overload that takes both a URI and elementToSign.
     */
    public void signXMLQualified(InputStream dataToSign, URI fileToSign, String elementToSign, X509Certificate certificate, PrivateKey signingKey,
            SignatureType signatureType, OutputStream destination) throws IOException, UniCertificateStoreManagerException,
            PKIException
    {
        if(null == dataToSign)
            throw new IllegalArgumentException("Parameter dataToSign is null");
        if(null == fileToSign)
        	throw new IllegalArgumentException("Parameter fileToSign is null");
        if(null == elementToSign)
            throw new IllegalArgumentException("Parameter elementToSign is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == signatureType)
            throw new IllegalArgumentException("Parameter signatureType is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        createSignature(true, null, null, elementToSign, certificate, signingKey, destination,
        		createDataSource(fileToSign, dataToSign, signatureType, elementToSign, false, false));
    }    
    
    /**
     * Qualified twin of signBinary, with the same ENVELOPED restriction.
     */
    public void signBinaryQualified(InputStream dataToSign, URI fileToSignURI, X509Certificate certificate, PrivateKey signingKey,
            SignatureType signatureType, OutputStream destination) throws IOException, UniCertificateStoreManagerException,
            PKIException
    {
        if(null == dataToSign)
            throw new IllegalArgumentException("Parameter dataToSign is null");
        if(null == fileToSignURI)
        	throw new IllegalArgumentException("Parameter fileToSign is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == signatureType)
            throw new IllegalArgumentException("Parameter signatureType is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        if(signatureType.equals(SignatureType.ENVELOPED))
            throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");

        createSignature(true, null, null, null, certificate, signingKey, destination,
        		createDataSource(fileToSignURI, dataToSign, signatureType, null, true, false));
    }
    
    /**
     * Adds a non-qualified counter-signature to the signature document read from the stream and
     * writes the updated document to destination. The key must match the certificate, as in
     * signing.
     */
    public void counterSign(InputStream signature, X509Certificate certificate, PrivateKey signingKey, OutputStream destination) throws IOException,
            UniTSTException, UniXAdESException, PKIException
    {
        if(null == signature)
            throw new IllegalArgumentException("Parameter signature is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        logger.debug("Kontrasygnowanie podpisu");

        createCounterSignature(false, signature, null, certificate, signingKey, destination);
    }
    
    
    /**
     * Same as counterSign but with qualified=true, which the certification-path check and the
     * signer receive.
     */
    public void counterSignQualified(InputStream signature, X509Certificate certificate, PrivateKey signingKey, OutputStream destination) throws IOException,
            UniTSTException, UniXAdESException, UniCertificateStoreManagerException, PKIException
    {
        if(null == signature)
            throw new IllegalArgumentException("Parameter signature is null");
        if(null == certificate)
            throw new IllegalArgumentException("Parameter certificate is null");
        if(null == signingKey)
            throw new IllegalArgumentException("Parameter key is null");
        if(false == KeyUtils.isKeyPair(signingKey, certificate.getPublicKey()))
            throw new IllegalArgumentException("Signing key and certificate public key are not pair");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        logger.debug("Kontrasygnowanie kwalifikowane podpisu");
        
        createCounterSignature(true, signature, null, certificate, signingKey, destination);
    }

    /**
     * Passes no data sources, so the verifier works only from the signature document and the base
     * URI ".".
     */
    public void validate(InputStream signature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
        if(null == signature)
            throw new IllegalArgumentException("Parameter signature is null");
        
        validateSignature(null, signature, ".");
    }
    
    /**
     * The detached data is wrapped with an empty reference name and no signature type, the same
     * form the forValidation branch of createDataSource builds.
     */
    public void validate(InputStream signature, InputStream data) throws IOException, UniXAdESException,
            UniXAdESVerifyException, PKIException
    {
        if(null == signature)
            throw new IllegalArgumentException("Parameter signature is null");
        if(null == data)
            throw new IllegalArgumentException("Parameter signedData is null");
        
        validateSignature(null, signature, ".", new ByteArrayReferenceDataSource("", data));
    }
    
    /**
     * Like validate(signature, data), but with baseDir instead of "." as the base URI passed to the
     * verifier.
     */
    public void validate(InputStream signature, InputStream data, String baseDir) 
    throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
        if(null == signature)
            throw new IllegalArgumentException("Parameter signature is null");
        if(null == data)
            throw new IllegalArgumentException("Parameter signedData is null");
        if(null == baseDir)
            throw new IllegalArgumentException("Parameter baseDir is null");
        
        logger.debug("Walidacja podpisu");
        // Only the base URI differs from the two-argument overload; baseDir replaces ".".
        validateSignature(null, signature, baseDir, new ByteArrayReferenceDataSource("", data));
    }

    /**
     * Non-qualified verification against the default verification policy, writing the verifier's
     * output in the requested format to destination.
     */
    public void verify(InputStream signature, InputStream signedData, ValidationDataFormat validationDataFormat,
            OutputStream destination) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
        if(null == signature)
            throw new IllegalArgumentException("Parameter signature is null");
        if(null == signedData)
            throw new IllegalArgumentException("Parameter signedData is null");
        if(null == validationDataFormat)
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        verifySignature(null, signature, ".", validationDataFormat, false, destination, new ByteArrayReferenceDataSource("", signedData));
    }
    
    /**
     * Same as verify but with the qualified default verification policy and qualified=true.
     */
    public void verifyQualified(InputStream signature, InputStream signedData, ValidationDataFormat validationDataFormat,
    		OutputStream destination) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
        if(null == signature)
            throw new IllegalArgumentException("Parameter signature is null");
        if(null == signedData)
            throw new IllegalArgumentException("Parameter signedData is null");
        if(null == validationDataFormat)
            throw new IllegalArgumentException("Parameter validationDataFormat is null");
        if(null == destination)
            throw new IllegalArgumentException("Parameter destination is null");
        
        verifySignature(null, signature, ".", validationDataFormat, true, destination, new ByteArrayReferenceDataSource("", signedData));
    }
    
    /**
     * A null stream clears the override, so later signing falls back to the default policy. A
     * parse failure is rethrown as UniXAdESException and leaves any earlier override in place,
     * because the field is assigned only after construction succeeds. The stream is not closed
     * here.
     */
    public void setSignaturePolicy(InputStream policyData) throws UniXAdESException
    {
    	if(policyData == null)
    	{
    		signaturePolicy = null;
    		return ;
    	}
    	
    	try
		{
    		signaturePolicy = new XMLSignaturePolicy(policyData);
		}
		catch(Exception e)
		{
			logger.error("Błąd podczas ustawiania polityki podpisu", e);
			throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
		}
    }

	/**
	 * Parses the signature document and wraps each XAdESSignature returned by getSignatures(true)
	 * in an XAdESSignatureInfo, keeping the iterator's order. The stream is not checked for null
	 * here.
	 */
	@Override
	public List<SignatureInfo> getSignatures(InputStream signature)
		throws IOException, PKIException
	{
		List<SignatureInfo> signatures = new SignatureInfoList();
		XAdESSigner xadesSigner = new XAdESSigner(signature, signProperties);
        for(Iterator<XAdESSignature> i = xadesSigner.getSignatures(true).iterator(); i.hasNext();)
        {
        	signatures.add(new XAdESSignatureInfo(i.next()));
        }
        return signatures;
	}

	/**
	 * Parses the signature document and writes its content to the given stream through
	 * XAdESSigner.writeContent. Neither argument is checked here.
	 */
	@Override
	public void getContent(InputStream signature, OutputStream document)
		throws IOException, PKIException
	{
		XAdESSigner xadesSigner = new XAdESSigner(signature, signProperties);
		xadesSigner.writeContent(document);
	}

	/**
	 * Returns the live settings object, not a copy; changes apply to every later signing,
	 * counter-signing and parsing call on this instance.
	 */
	public SignProperties getSignProperties()
	{
		return signProperties;
	}

	/**
	 * Returns the live object handed to each XAdESVerifier, so changes apply to later validate and
	 * verify calls.
	 */
	public VerifyProperties getVerifyProperties() 
	{
		return verifyProperties;
	}
}
