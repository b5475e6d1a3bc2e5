/*
 * URL-backed data source that also carries the reference URI, signature type, elements-to-sign
 * text and binary flag that describe how the referenced content is signed. Reading the URL content
 * comes from URLDataSource. This class adds that reference metadata and a check of which URI
 * schemes it accepts.
 */
package pl.pelritec.procertum.util;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import javax.activation.URLDataSource;

import pl.pelritec.procertum.xades.SignatureType;

public class URLReferenceDataSource extends URLDataSource implements ReferenceDataSource 
{
    /**
     * Must stay sorted in natural order, because supportsProtocol searches it with
     * Arrays.binarySearch.
     */
    private static final String[] SUPPORTED_PROTOCOLS = {"ftp","http","https"};
    private String referenceId;
    private String referenceURI;
    private SignatureType signatureType;
    private String elementsToSign;
    private boolean binary;
    
    /**
     * Matching is case-sensitive, so a scheme written as HTTP is rejected; a URI with no scheme
     * returns false.
     */
    public static boolean supportsProtocol(URI uri)
    {
        if (null == uri.getScheme())
        {
            return false;
        }
        return Arrays.binarySearch(SUPPORTED_PROTOCOLS, uri.getScheme()) >= 0;
    }
    
    /**
     * Konstruktor źródła wskazywanego przez URL
     * @param url adres wskazującego na dane źródło
     * @param referenceURI identfyikator URI podpisywanego elmentu
     */
    public URLReferenceDataSource(URL url, String referenceURI, SignatureType signatureType)
    {
        // super must come first in a Java constructor, so the null checks run only after
        // URLDataSource has been built.
        super(url);
        if (null == url)
        {
            throw new IllegalArgumentException("Parameter url is null");
        }
        if (null == referenceURI)
        {
            throw new IllegalArgumentException("Parameter referenceURI is null");
        }
        this.referenceURI = referenceURI;
        this.signatureType = signatureType;
    }
    
    public String getReferenceURI() 
    {
        return referenceURI;
    }

    public String getReferenceID() 
    {
        return referenceId;
    }

    public SignatureType getSignatureType() 
    {
        return signatureType;
    }

    public void setElementsToSign(String elementsToSign)
    {
        this.elementsToSign = elementsToSign;
    }  
    
    public String getElementsToSign()
    {
        return elementsToSign;
    }  

    public void setBinary(boolean binary)
    {
        this.binary = binary;
    }

    public boolean isBinary() 
    {
        return binary;
    } 
    
}
