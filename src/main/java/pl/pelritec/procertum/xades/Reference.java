/*
 * Holds the inputs for signing one document with XAdES: a binary flag, the SignatureType, the
 * document URI and a stream of its data. The constructor rejects a null type, URI or stream. The
 * getters return the stored objects as they are.
 */
package pl.pelritec.procertum.xades;

import java.io.InputStream;
import java.net.URI;

/**
 * Obiekt wskazujacy dokument podpisywany sygnatura XAdES
 */
public class Reference {

    /**
     * The default of true is always overwritten, because the only constructor assigns binaryIn.
     */
    private boolean binary = true;

    private SignatureType type;

    private URI fileToSignUri;

    /**
     * The stream is stored without being read here, so whoever consumes it reads from its current
     * position.
     */
    private InputStream dataToSign;

    private String elementsToSign;

    public Reference(boolean binaryIn, SignatureType type, URI fileToSingURI, InputStream dataToSign) {

    	if (null == type)
    		throw new IllegalArgumentException("Parameter type is null");
    	
    	if (null == fileToSingURI)
    		throw new IllegalArgumentException("Parameter fileToSignURI is null");
    	
    		
    	if (null == dataToSign)
    		throw new IllegalArgumentException("Parameter dataToSign is null");

        this.binary = binaryIn;
        this.type = type;
        this.fileToSignUri = fileToSingURI;
        this.dataToSign = dataToSign;
    }

    public final boolean isBinary() {
        return binary;
    }

    public final SignatureType getType() {
        return type;
    }

    public final URI getFileToSignURI() {
        return fileToSignUri;
    }

    public final InputStream getDataToSign() {
        return dataToSign;
    }

    public final String getElementsToSign() {
        return elementsToSign;
    }
}
