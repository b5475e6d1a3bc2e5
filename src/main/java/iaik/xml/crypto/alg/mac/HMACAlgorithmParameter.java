/*
 * Holds one HMAC output length in bits and converts it between an HMACParameterSpec, an XML
 * HMACOutputLength element in the XML Signature namespace, and a string. Either init path sets the
 * length, and the encoding and spec getters read it back, so an encoding made here parses back to
 * the same value. Until an init runs, the length is zero.
 */
package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * HMACAlgorithmParameter parameter for HMAC message authentication codes.
 */
public class HMACAlgorithmParameter extends AlgorithmParametersSpi {

    /**
     * Length in bits; no range check is made, so zero or negative values from XML or a spec are
     * kept as given.
     */
    private int outputLength_;

    /**
     * @see java.security.AlgorithmParametersSpi#engineToString()
     */
    protected String engineToString() {
        // The length follows the inherited string with no separator.
        return super.toString() + "OutputLength=" + outputLength_;
    }

    /**
     * @see java.security.AlgorithmParametersSpi#engineInit(byte[],
     *      String)
     */
    protected void engineInit(byte[] params, String format) throws IOException {
        // Only the "XML" format is accepted, in any letter case; null or any other name throws
        // IOException.
        if (format != null && "XML".equalsIgnoreCase(format)) {
            engineInit(params);
        } else {
            throw new IOException("Encoding format '" + format + "' is not supported.");
        }
    }

    /**
     * @see java.security.AlgorithmParametersSpi#engineInit(byte[])
     */
    protected void engineInit(byte[] params) throws IOException {
        // Parses the bytes as an XML document and takes the length from the single
        // HMACOutputLength element in the XML Signature namespace, wherever it sits.
        WrapInputStream wrappedText = new WrapInputStream(new ByteArrayInputStream(params), null);
        // parse using XSec DOM
        Document document;
        // Parser configuration, SAX and I/O failures are all rethrown as IOException that carries
        // the original message.
        try {
            document = DOMUtils.parse(wrappedText, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), null, null);
        } catch (ParserConfigurationException ex) {
            throw new IOException("Failed to parse HMAC parameter. " + ex.getMessage());
        } catch (SAXException ex) {
            throw new IOException("Failed to parse HMAC parameter. " + ex.getMessage());
        } catch (IOException ex) {
            throw new IOException("Failed to parse HMAC parameter. " + ex.getMessage());
        }
        // get element for parameters
        NodeList oLengths = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength");
        // Exactly one matching element is required; zero or several both fail.
        if (oLengths.getLength() == 1) {
            String lengthString = DOMUtils.getAllTextFromChildren((Element) oLengths.item(0));
            try {
                // The text must be a plain decimal integer: "160" gives 160, while " 160 " with
                // spaces throws NumberFormatException, which becomes IOException.
                outputLength_ = new Integer(lengthString).intValue();
            } catch (NumberFormatException ex) {
                throw new IOException("Failed to parse HMAC parameter. " + ex.getMessage());
            }
        } else {
            throw new IOException("Failed to parse HMAC parameter.");
        }
    }

    /**
     * @see java.security.AlgorithmParametersSpi#engineInit(java.security.spec.AlgorithmParameterSpec)
     */
    protected void engineInit(AlgorithmParameterSpec spec)
        throws InvalidParameterSpecException
    {
        // Any other spec type, including null, is rejected.
        if (spec instanceof HMACParameterSpec) {
            HMACParameterSpec hmacSpec = (HMACParameterSpec) spec;
            outputLength_ = hmacSpec.getOutputLength();
        } else {
            throw new InvalidParameterSpecException();
        }
    }


    /**
     * @see java.security.AlgorithmParametersSpi#engineGetParameterSpec(Class)
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException
    {
        // Succeeds when the requested class is HMACParameterSpec, SignatureMethodParameterSpec or
        // one of its supertypes, such as AlgorithmParameterSpec; the Class object is looked up on
        // first use and kept in the static field.
        if (paramSpec.isAssignableFrom(HMACParameterSpec.class)
                || paramSpec.isAssignableFrom((signatureMethodParameterSpecClass != null) ? signatureMethodParameterSpecClass
                : (signatureMethodParameterSpecClass = classForName("javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec"))))
        {
            return new HMACParameterSpec(outputLength_);
        } else {
            throw new InvalidParameterSpecException();
        }
    }

    /**
     * @see java.security.AlgorithmParametersSpi#engineGetEncoded(String)
     */
    protected byte[] engineGetEncoded(String format) throws IOException {
        // Same format rule as the byte-array init: only "XML", in any letter case.
        if (format != null && "XML".equalsIgnoreCase(format)) {
            return engineGetEncoded();
        } else {
            throw new IOException("Encoding format '" + format + "' is not supported.");
        }
    }

    /**
     * @see java.security.AlgorithmParametersSpi#engineGetEncoded()
     */
    protected byte[] engineGetEncoded() throws IOException {
        // Writes a single element in UTF-8 in the XML Signature namespace; for a length of 160 the
        // element text is 160.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Writer w = new OutputStreamWriter(baos, "UTF8");
        w.write("<HMACOutputLength xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" + outputLength_ + "</HMACOutputLength>");
        // Flushing moves the writer's buffered characters into the byte stream before its contents
        // are copied out.
        w.flush();
        return baos.toByteArray();
    }

    /**
     * Null until engineGetParameterSpec first needs it, then reused.
     */
    static Class signatureMethodParameterSpecClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked handler.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
