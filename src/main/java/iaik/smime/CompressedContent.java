package iaik.smime;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.cms.CompressedDataStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * The content of an S/MIME compressed-data message (RFC 5751, section 3.6; RFC 3274).
 * The content is kept as the DER encoded CMS ContentInfo read from the MIME entity.
 */
public class CompressedContent implements CryptoContent {

  private byte[] encoded;

  /**
   * Returns the content type: application/pkcs7-mime with smime-type compressed-data.
   */
  public String getContentType() {
    return "application/" + SMimeParameters.pkcs7MimeContentType + "; smime-type=compressed-data; name=smime.p7z";
  }

  /**
   * Sets Content-Disposition (attachment, file name smime.p7z) and Content-Transfer-Encoding (base64)
   * on the given part.
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName("smime.p7z");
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
   * @exception IOException if the data cannot be read or is no ContentInfo of type compressed-data
   */
  public CompressedContent(DataSource ds) throws IOException {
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
          || !CompressedDataStream.contentType.equals(contentInfo.getComponentAt(0))) {
        throw new IOException("No CMS ContentInfo of type compressed-data!");
      }
    } catch (CodingException ex) {
      throw new IOException("Invalid CMS ContentInfo: " + ex.getMessage());
    }
  }
}
