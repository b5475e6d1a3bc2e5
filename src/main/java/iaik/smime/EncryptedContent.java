package iaik.smime;

import iaik.asn1.ObjectID;

import java.io.IOException;

import javax.activation.DataSource;

/**
 * The content of an S/MIME enveloped-data message (RFC 5751, section 3.3).
 * The content is kept as the DER encoded CMS ContentInfo read from the MIME entity.
 */
public class EncryptedContent extends CmsMimeContent {

  /**
   * Returns the content type: application/pkcs7-mime with smime-type enveloped-data.
   */
  public String getContentType() {
    return "application/" + SMimeParameters.pkcs7MimeContentType + "; smime-type=enveloped-data; name=smime.p7m";
  }

  /**
   * Reads the content from the given data source.
   *
   * @exception IOException if the data cannot be read or is no ContentInfo of type enveloped-data
   */
  public EncryptedContent(DataSource ds) throws IOException {
    super(ds, ObjectID.cms_envelopedData, "enveloped-data", "smime.p7m");
  }
}
