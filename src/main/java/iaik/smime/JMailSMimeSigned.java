package iaik.smime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;

/**
 * The detached SignedData of a multipart/signed message (RFC 5751, section 3.5.3). The signature
 * is computed, when it is written, over the canonical form of the body part holding the signed
 * content.
 */
public class JMailSMimeSigned extends SMimeSigned {

  private SMimeBodyPart bodyPart;

  /**
   * Sets the body part whose content is signed.
   */
  public void setBodyPart(SMimeBodyPart bodyPart) {
    this.bodyPart = bodyPart;
  }

  /**
   * Digests the canonical content of the body part, signs it and writes the DER encoding of the
   * SignedData (without content) to the given stream.
   */
  public void writeTo(OutputStream os) throws IOException {
    if (bodyPart == null) {
      throw new IOException("Cannot create signature: no content body part set!");
    }
    byte[] content;
    try {
      content = bodyPart.getCanonicalContent();
    } catch (MessagingException ex) {
      throw new IOException("Error writing content body part: " + ex.toString());
    }
    // signatures and messageDigest attributes of an earlier write are computed anew
    clearSignatures(false, true);
    setInputStream(new ByteArrayInputStream(content));
    InputStream in = getInputStream();
    byte[] buffer = new byte[4096];
    while (in.read(buffer) != -1) {
      // reading feeds the digest engines
    }
    super.writeTo(os);
  }

  /**
   * Creates a detached SignedData for the content given later by setBodyPart.
   *
   * @param in the content stream, normally null
   * @param mode the mode; 2 (EXPLICIT) for a detached signature
   */
  public JMailSMimeSigned(InputStream in, int mode) {
    super(in, mode);
  }
}
