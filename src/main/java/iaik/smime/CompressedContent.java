package iaik.smime;

import iaik.cms.CompressedDataStream;

import java.io.IOException;

import javax.activation.DataSource;

/**
 * The content of an S/MIME compressed-data message (RFC 5751, section 3.6; RFC 3274).
 * The content is kept as the DER encoded CMS ContentInfo read from the MIME entity.
 */
public class CompressedContent extends CmsMimeContent {

  /**
   * Returns the content type: application/pkcs7-mime with smime-type compressed-data.
   */
  public String getContentType() {
    return "application/" + SMimeParameters.pkcs7MimeContentType + "; smime-type=compressed-data; name=smime.p7z";
  }

  /**
   * Reads the content from the given data source.
   *
   * @exception IOException if the data cannot be read or is no ContentInfo of type compressed-data
   */
  public CompressedContent(DataSource ds) throws IOException {
    super(ds, CompressedDataStream.contentType, "compressed-data", "smime.p7z");
  }
}
