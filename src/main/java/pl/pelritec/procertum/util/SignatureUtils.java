/*
 * Tests an input stream to tell whether it holds an ETSI signature, a time-stamp token or an XAdES
 * document, and lists the file extensions used for signature and policy files. Each check consumes
 * the stream it is given. Any parse failure is logged at debug level and turned into false, so
 * callers need a fresh stream for each check.
 */
package pl.pelritec.procertum.util;

import iaik.tsp.TimeStampToken;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.xml.XMLUtils;

public class SignatureUtils
{

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureUtils.class);
    
    /** "xades","xad" */
    public static final String[] XADES_SIG_EXTS = {"xades","xad"};
     
    /** "sig" */
    public static final String[] ETSI_SIG_EXTS = {"sig"};

    /** "spol" */
    public static final String[] ETSI_POLICY_SIG_EXT = {"spol"};
      
    /**
     * Extensions for XAdES policy files; like the arrays above, they are lowercase and have no
     * leading dot.
     */
    public static final String[] XADES_POLICY_SIG_EXT = {"xml"};
        
   
    /**
     * The stream counts as an ETSI signature exactly when UniETSI can determine its signature
     * type; any Exception gives false, not only a parse error.
     */
    public static boolean isETSISignature(InputStream in)
    {
        UniETSI uniETSI = UniETSIFactory.getInstance(); 
        try
        {
            uniETSI.getSignatureType(in);
            return true;
        }
        catch (Exception e)
        {
            LOGGER.debug("Błąd podczas parsowania podpisu ETSI", e);
            return false;
        }
    }
    
    public static boolean isTimeStampToken(InputStream in)
    {
        try
        {
            // The whole stream is buffered in memory, and a token is built only to see whether
            // construction throws; the object is then discarded.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(in, out);
            new TimeStampToken(out.toByteArray());
            return true;
        }
        catch (Exception e)
        {
            LOGGER.debug("Błąd podczas parsowania znacznika czasu", e);
            return false;
        }
    }
    
    public static boolean isXAdESSignature(InputStream in)
    {
        XMLReader xmlReader = XMLUtils.getXMLReader();
        // zewnetrzne encje nie sa rozwijane (ochrona przed XXE)
        try
        {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
            // A reader that does not support these features only logs the SAXException, and
            // parsing below still runs with the reader's own settings.
            LOGGER.debug("", e);
        }
        try
        {
            SignatureElementHandler handler = new SignatureElementHandler();
            xmlReader.setContentHandler(handler);
            // DefaultHandler ignores warnings and recoverable errors but rethrows fatal ones, so
            // malformed XML ends in the SAXException branch.
            xmlReader.setErrorHandler(new DefaultHandler());
            xmlReader.parse(new InputSource(in));
            // True only if some Signature element both opened and closed; well-formed XML without
            // one returns false.
            return handler.isSignatureFound();
        }
        catch (SAXException e)
        {
            LOGGER.debug("", e);
            return false;
        }
        catch (CharConversionException e)
        {
            LOGGER.debug("", e);
            return false;
        }
        catch (IOException e)
        {
            LOGGER.debug("", e);
            return false;
        }
    }
    
    /**
     * SAX handler that records whether any element with the local name Signature was started and
     * ended, in any namespace and at any depth.
     */
    static class SignatureElementHandler extends DefaultHandler {

        private boolean foundStart = false;
        private boolean foundEnd = false;

        public boolean isSignatureFound() {
            return foundStart && foundEnd;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals("Signature")) {
                foundEnd = true;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (localName.equals("Signature")) {
                foundStart = true;
            }
        }
    }
}
