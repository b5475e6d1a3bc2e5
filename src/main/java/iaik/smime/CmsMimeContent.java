package iaik.smime;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.commons.io.IOUtils;

/**
 * Shared part of the application/pkcs7-mime contents (enveloped-data, compressed-data): the content
 * is kept as the DER encoded CMS ContentInfo read from the MIME entity.
 */
abstract class CmsMimeContent implements CryptoContent {

  private byte[] encoded;
  private final String fileName;

  /**
   * Reads the content from the given data source.
   *
   * @exception IOException if the data cannot be read or is no ContentInfo of the given type
   */
  CmsMimeContent(DataSource ds, ObjectID contentType, String typeName, String fileName) throws IOException {
    this.fileName = fileName;
    InputStream in = ds.getInputStream();
    try {
      encoded = IOUtils.toByteArray(in);
    } finally {
      in.close();
    }
    try {
      ASN1Object contentInfo = DerCoder.decode(encoded);
      if (!contentInfo.isA(ASN.SEQUENCE) || contentInfo.countComponents() < 1
          || !contentInfo.getComponentAt(0).isA(ASN.ObjectID)
          || !contentType.equals(contentInfo.getComponentAt(0))) {
        throw new IOException("No CMS ContentInfo of type " + typeName + "!");
      }
    } catch (CodingException ex) {
      throw new IOException("Invalid CMS ContentInfo: " + ex.getMessage());
    }
  }

  /**
   * Sets Content-Disposition (attachment with the file name) and Content-Transfer-Encoding (base64)
   * on the given part.
   */
  public void setHeaders(Part part) {
    try {
      part.setDisposition("attachment");
      part.setFileName(fileName);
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
}
