/*
 * Represents an EncapsulatedOCSPValue element of OCSPValues: a DER encoded OCSPResponse. The
 * encoding is kept as given or as read; a parsed value is checked by decoding it as an
 * OCSPResponse.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the EncapsulatedOCSPValue XAdES element.
 *
 * @see EncapsulatedOCSPValue
 */
public class EncapsulatedOCSPValueImpl extends EncapsulatedPKIDataType implements
    EncapsulatedOCSPValue {

  /** The encoded OCSPResponse. */
  private byte[] encodedResponse;

  protected void setEncodedPKIValue(InputStream input, String encoding) throws MarshalException {
    if (encoding != null && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER")
        && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
      throw new MarshalException("Failed to decode OCSP response, encoding mechanism '" + encoding
          + "' is not supported");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    try {
      while ((read = input.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      throw new MarshalException("Failed to decode OCSP response, " + e.getMessage(), e);
    }
    byte[] encoded = out.toByteArray();
    try {
      new OCSPResponse(encoded);
    } catch (Exception e) {
      throw new MarshalException("Failed to decode OCSP response, " + e.getMessage(), e);
    }
    encodedResponse = encoded;
  }

  protected InputStream getEncodedPKIValue(String encoding) throws MarshalException {
    if (encoding != null && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER")
        && !encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
      throw new MarshalException("Failed to encode OCSP response, encoding mechanism '" + encoding
          + "' is not supported");
    }
    return new ByteArrayInputStream(encodedResponse);
  }

  /**
   * @see iaik.xml.crypto.xades.EncapsulatedOCSPValue#getOCSPResponse()
   */
  public byte[] getOCSPResponse() {
    return encodedResponse != null ? encodedResponse.clone() : null;
  }

  /**
   * Returns the element name.
   *
   * @return <code>EncapsulatedOCSPValue</code>
   */
  public String getLocalName() {
    return "EncapsulatedOCSPValue";
  }

  /**
   * Creates an <code>EncapsulatedOCSPValue</code> from the specified node.
   *
   * @param context the context used for unmarshalling
   * @param node the node to unmarshal
   * @throws MarshalException if the content is not an OCSP response
   * @throws NullPointerException if <code>context</code> is <code>null</code>
   */
  public EncapsulatedOCSPValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (encodedResponse == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates an <code>EncapsulatedOCSPValue</code>.
   *
   * @param ocspResponse the OCSP response; must not be <code>null</code>
   * @param id the Id attribute, may be <code>null</code>
   * @param encoding the Encoding attribute, may be <code>null</code>
   */
  public EncapsulatedOCSPValueImpl(OCSPResponse ocspResponse, String id, String encoding) {
    super(id, encoding);
    if (ocspResponse == null) {
      throw new NullPointerException("Argument 'ocspResponse' must not be null");
    }
    this.encodedResponse = ocspResponse.getEncoded();
  }
}
