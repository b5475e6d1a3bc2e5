package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.SignatureAttrSupport;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;

/**
 * Atrybuty podpisywane i niepodpisywane.
 */
public class XAdESSignaturePropertiesSupport extends SignatureAttrSupport<Class<?>> {


	private static final Logger log = LoggerFactory.getLogger(XAdESSignaturePropertiesSupport.class);
	
	private static void addSignedAttributes(Set<Class<?>> set) {
		set.addAll(Arrays.<Class<?>>asList(
				  SigningTime.class,
				  SigningCertificate.class,
				  SignatureProductionPlace.class));
	}

	private static void addUnsignedAttributes(Set<Class<?>> set) {
		set.addAll(Arrays.<Class<?>>asList(
				CounterSignature.class,
				SignatureTimeStamp.class,
				CompleteRevocationRefs.class,
				CompleteCertificateRefs.class,
				SigAndRefsTimeStamp.class,
				RefsOnlyTimeStamp.class,
				CertificateValues.class,
				RevocationValues.class,
				ArchiveTimeStamp.class));
	}

	public XAdESSignaturePropertiesSupport() {
		/* podpisywane i niepodpisywane atrybuty... */
        super();

        // Synchronized sets let the supported-attribute lists be read from several threads; each
        // instance builds its own sets.
        supportedSignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
        addSignedAttributes(supportedSignedAttributes);

        supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<Class<?>>());
        addUnsignedAttributes(supportedUnsignedAttributes);
	}
	
	/**
     * Sprawdza czy podpis moze zawierac wszystkies atrybuty podane jako parametr.
     * <br/>
     * W przypadku rozpoznania pewnego bledu lub niemoznosci sprawdzenia atrybutu 
     * w odniesieniu do implementowanej specyfikacji jako nieobslugiwany zwraca 
     * wyjatek SignatureAttributeSupportException. W przypadku gdy atrybut nie jest nieobslugiwany 
     * zakladamy ze jest to atrybut obslugiwany
     *  
     * @param attributes podpisane atrybuty
     */
    @Override
    public void checkSignedAttr(Class<?>... attributes) throws SignatureAttributeSupportException  {

    	for(Class<?> attr:attributes) {

    		boolean found = false;


    		for(Class<?> supportedAttribute: supportedSignedAttributes) {
    			// isAssignableFrom accepts subclasses, so an extended attribute type counts as
    			// supported.
    			if(supportedAttribute.isAssignableFrom(attr)) {
    				found = true;
    				break;
    			}
    		}

    		// Stops at the first unsupported attribute; later ones are not checked or logged.
    		if(!found) {
    			log.warn("Sprawdzany atrybut podpisany jest nieobs\u0142ugiwany (" + attr.toString() + ")");
    			throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED, attr.toString());
    		}

    		if(log.isDebugEnabled()) {
    			log.debug("Sprawdzany atrybut podpisany jest obs\u0142ugiwany (" + attr.toString() + ")");	
    		}
    	}
    }
    
    /**
     * Sprawdza czy podpis moze zawierac wszystkies atrybuty podane jako parametr.
     * <br/>
     * W przypadku rozpoznania pewnego bledu lub niemoznosci sprawdzenia atrybutu 
     * w odniesieniu do implementowanej specyfikacji jako nieobslugiwany zwraca 
     * wyjatek SignatureAttributeSupportException. W przypadku gdy atrybut nie jest nieobslugiwany 
     * zakladamy ze jest to atrybut obslugiwany
     * 
     * @param attributes niepodpisane atrybuty
     */
    @Override
    public void checkUnsignedAttr(Class<?>... attributes) throws SignatureAttributeSupportException {
    	
    	for(Class<?> attr:attributes) {
    		
    		boolean found = false;
    	 
    		for(Class<?> supportedAttribute: supportedUnsignedAttributes) {
    			if(supportedAttribute.isAssignableFrom(attr)) {
    				found = true;
    				break;
    			}
    		}

    		if(!found) {
    			log.warn("Sprawdzany atrybut niepodpisany jest nieobs\u0142ugiwany (" + attr.toString() + ")");
    			throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED, attr.toString());
    		}	    		
    		
    		if(log.isDebugEnabled()) {
    			log.debug("Sprawdzany atrybut niepodpisany jest obs\u0142ugiwany (" + attr.toString() + ")");	
    		}
    	}
	}
}
