package iaik.smime;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;

import org.apache.commons.io.IOUtils;

/**
 * The content of an application/pkcs10 MIME entity: a DER encoded PKCS#10 certification request
 * (RFC 2986; RFC 5751, section 3.7).
 */
public class PKCS10Content {

  private byte[] encoded;

  /**
   * Writes the DER encoded certification request to the given stream.
   */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    os.write(encoded);
  }

  /**
   * Reads the certification request from the given data source.
   *
   * @exception IOException if the data cannot be read or is no certification request
   */
  public PKCS10Content(DataSource ds) throws IOException {
    InputStream in = ds.getInputStream();
    try {
      encoded = IOUtils.toByteArray(in);
    } finally {
      in.close();
    }
    try {
      // CertificationRequest ::= SEQUENCE { certificationRequestInfo, signatureAlgorithm,
      //                                     signature BIT STRING }
      ASN1Object request = DerCoder.decode(encoded);
      if (!request.isA(ASN.SEQUENCE) || request.countComponents() != 3
          || !request.getComponentAt(0).isA(ASN.SEQUENCE)
          || !request.getComponentAt(1).isA(ASN.SEQUENCE)
          || !request.getComponentAt(2).isA(ASN.BIT_STRING)) {
        throw new IOException("No PKCS#10 certification request!");
      }
    } catch (CodingException ex) {
      throw new IOException("Invalid PKCS#10 certification request: " + ex.getMessage());
    }
  }
}
