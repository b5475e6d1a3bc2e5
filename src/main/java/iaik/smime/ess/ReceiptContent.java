package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.commons.io.IOUtils;

/**
 * The content of an S/MIME signed-receipt message (RFC 2634, section 2.4): a CMS SignedData
 * whose encapsulated content is a Receipt (id-ct-receipt). The content is kept as the DER encoded
 * ContentInfo read from the MIME entity.
 */
public class ReceiptContent implements CryptoContent {

  private byte[] encoded;

  /**
   * Returns the content type: application/pkcs7-mime with smime-type signed-receipt.
   */
  public String getContentType() {
    return "application/pkcs7-mime; smime-type=signed-receipt; name=smime.p7m";
  }

  /**
   * Sets Content-Disposition (attachment, file name smime.p7m) and Content-Transfer-Encoding
   * (base64) on the given part.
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
   * Reads the signed receipt from the given data source.
   *
   * @exception IOException if the data cannot be read or is no SignedData holding a Receipt
   */
  public ReceiptContent(DataSource ds) throws IOException {
    InputStream in = ds.getInputStream();
    try {
      encoded = IOUtils.toByteArray(in);
    } finally {
      in.close();
    }
    try {
      // ContentInfo ::= SEQUENCE { contentType, [0] EXPLICIT SignedData }
      ASN1Object contentInfo = DerCoder.decode(encoded);
      if (!contentInfo.isA(ASN.SEQUENCE) || contentInfo.countComponents() != 2
          || !ObjectID.cms_signedData.equals(contentInfo.getComponentAt(0))
          || !contentInfo.getComponentAt(1).isA(ASN.CON_SPEC)) {
        throw new IOException("No CMS SignedData!");
      }
      // SignedData ::= SEQUENCE { version, digestAlgorithms, encapContentInfo, ... }
      ASN1Object signedData = (ASN1Object) ((CON_SPEC) contentInfo.getComponentAt(1)).getValue();
      if (signedData == null || !signedData.isA(ASN.SEQUENCE) || signedData.countComponents() < 4) {
        throw new IOException("Invalid CMS SignedData!");
      }
      ASN1Object encapContentInfo = signedData.getComponentAt(2);
      if (!encapContentInfo.isA(ASN.SEQUENCE) || encapContentInfo.countComponents() < 1
          || !ObjectID.receipt.equals(encapContentInfo.getComponentAt(0))) {
        throw new IOException("SignedData does not contain a Receipt!");
      }
    } catch (CodingException ex) {
      throw new IOException("Invalid CMS ContentInfo: " + ex.getMessage());
    }
  }
}
