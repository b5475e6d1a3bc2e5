/*
 * Maps a XAdES EncapsulatedTimeStamp element to a time-stamp token and back. When reading, the
 * superclass hands the element's decoded content to setEncodedPKIValue as a stream. That method
 * buffers the bytes and builds a TSPTimeStampTokenImpl from them. When writing, getEncodedPKIValue
 * returns the token's DER bytes. The token field is the only state. A parsing constructor must end
 * with a token, and a building constructor must be given one.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class EncapsulatedTimeStampImpl extends EncapsulatedPKIDataType {

    /*
     * (non-Javadoc)
     * 
     * @see iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedPKIDataType#setEncodedPKIValue(java.io.InputStream,
     *      java.lang.String)
     */
    @Override
    protected void setEncodedPKIValue(InputStream input, String encoding) throws MarshalException
    {

        // Check if encoding mechanism is supported.
        if (encoding != null && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER") && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
            // A null encoding passes this check. Any URI other than the DER and BER ones fails
            // here, before a single byte of input is read.
            throw new MarshalException("Failed to decode time-stamp token, encoding mechanism '" + encoding + "' is not supported");
        }

        // Decode and create time-stamp token.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The token constructor takes a complete byte array, so the stream is drained into memory
        // first in 4096-byte chunks. For example, a 10000-byte token is read as 4096, 4096 and
        // then 1808 bytes.
        byte[] buffer = new byte[4096];
        int read = -1;

        try {
            while ((read = input.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }

            byteArrayOutputStream.flush();
            // The field is assigned only after the whole input has been read and parsed, so a
            // failed decode never leaves a partly built token behind.
            this.timeStampToken = new TSPTimeStampTokenImpl(byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            // Read failures and token-parsing failures both become MarshalException with the
            // original exception kept as the cause, so callers of unmarshalling see one exception
            // type.
            throw new MarshalException("Failed to decode time-stamp token, " + e.getMessage(), e);
        } catch (TimeStampTokenException e) {
            throw new MarshalException("Failed to decode time-stamp token, " + e.getMessage(), e);
        }
    }

    public TimeStampToken getTimeStampToken()
    {
        return this.timeStampToken;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.crypto.dom.DOMStructure#getLocalName()
     */
    @Override
    public String getLocalName()
    {
        return "EncapsulatedTimeStamp";
    }

    /**
     * Creates a new <code>EncapsulatedTimeStampImpl</code> from an existing Encapsulated PKI Data Type
     *
     * @param context the XML-Signature validation context. Must not be <code>null</code>.
     * @param nodeToUnmarshal The <code>Node</code> that must be unmarshalled. Must not be <code>null</code>.
     *
     * @throws MarshalException If any errors occur while unmarshalling the specified node and creating the <code>EncapsulatedTimeStampImpl</code>.
     * @throws NullPointerException If <code>context</code> is <code>null</code>.
     */
    public EncapsulatedTimeStampImpl(DOMCryptoContext context, Node nodeToUnmarshal) throws MarshalException
    {
        super(nodeToUnmarshal);

        // Check for valid arguments.
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }

        // Unmarshal node.
        this.unmarshal(context);

        // Check that all required child elements where found.
        if (this.timeStampToken == null) {
            // If unmarshalling finished without setting a token, the element is rejected, so a
            // parsed object always holds a non-null token.
            throw new MarshalException("The content of element '".concat(String.valueOf(nodeToUnmarshal)).concat("' is not complete."));
        }
    }

    /**
     * Creates a new <code>EncapsulatedTimeStampImpl</code> from specified time-stamp token.
     *
     * @param timeStampToken the time-stamp token value. Must not be <code>null</code>.
     * @param id the ID attribute (as defined by XML-Schema) of this EncapsulatedPKIDataType
     *           object. May be <code>null</code>.
     * @param encoding the encoding mechanism as URI.
     *
     * @throws NullPointerException If <code>timeStampToken</code> is <code>null</code>.
     */
    public EncapsulatedTimeStampImpl(TSPTimeStampToken timeStampToken, String id, String encoding)
    {
        super(id, encoding);

        // Check for valid arguments.
        if (timeStampToken == null) {
            throw new NullPointerException("Argument 'timeStampToken' must not be null");
        }

        this.timeStampToken = timeStampToken;
    }

    @Override
    protected InputStream getEncodedPKIValue(String encoding) throws MarshalException
    {

        // Output is DER only. A null encoding is allowed, but the BER URI is refused here even
        // though it is accepted on input.
        if (encoding != null && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER") && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) { throw new MarshalException("Failed to encode time-stamp token, encoding mechanism '" + encoding + "' is not supported"); }

        try {
            // The inherited encoding_ field is set to the DER URI before the bytes are produced,
            // so the recorded encoding names DER even when the caller passed null.
            this.encoding_ = "http://uri.etsi.org/01903/v1.2.2#DER";
            return new ByteArrayInputStream(this.timeStampToken.getDEREncoded());
        } catch (TimeStampTokenException e) {
            throw new MarshalException("Failed to encode time-stamp token, " + e.getMessage(), e);
        }

    }

    /**
     * Set either by decoding or by the building constructor. Both constructors ensure it is
     * non-null once construction succeeds.
     */
    private TSPTimeStampToken timeStampToken;

}
