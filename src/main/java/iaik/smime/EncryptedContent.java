package iaik.smime;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * The content of an S/MIME enveloped-data message (RFC 5751, section 3.3).
 * The content is kept as the DER encoded CMS ContentInfo read from the MIME entity.
 */
public class EncryptedContent implements CryptoContent {

  private byte[] encoded;

  /**
   * Returns the content type: application/pkcs7-mime with smime-type enveloped-data.
   */
  public String getContentType() {
    return "application/" + SMimeParameters.pkcs7MimeContentType + "; smime-type=enveloped-data; name=smime.p7m";
  }

  /**
   * Sets Content-Disposition (attachment, file name smime.p7m) and Content-Transfer-Encoding (base64)
   * on the given part.
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p7m");
      part.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new SMimeRuntimeException("Error setting headers: " + ex.toString(), ex);
    }
  }

  /**
   * Writes the DER encoded ContentInfo to the given stream.
   */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    os.write(encoded);
  }

  /**
   * Reads the content from the given data source.
   *
   * @exception IOException if the data cannot be read or is no ContentInfo of type enveloped-data
   */
  public EncryptedContent(DataSource ds) throws IOException {
    InputStream in = ds.getInputStream();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) != -1) {
        buffer.write(chunk, 0, read);
      }
    } finally {
      in.close();
    }
    encoded = buffer.toByteArray();
    try {
      ASN1Object contentInfo = DerCoder.decode(encoded);
      if (!contentInfo.isA(ASN.SEQUENCE) || contentInfo.countComponents() < 1
          || !contentInfo.getComponentAt(0).isA(ASN.ObjectID)
          || !ObjectID.cms_envelopedData.equals(contentInfo.getComponentAt(0))) {
        throw new IOException("No CMS ContentInfo of type enveloped-data!");
      }
    } catch (CodingException ex) {
      throw new IOException("Invalid CMS ContentInfo: " + ex.getMessage());
    }
  }
}
