package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

import javax.mail.internet.MimeBodyPart;

/**
 * A MIME body part of an S/MIME message. It is written in the canonical form of RFC 5751
 * (section 3.1.1, lines ending with CRLF) unless its Content-Transfer-Encoding is binary, so the
 * bytes written are the bytes signed. As the first part of a multipart/signed message it holds the
 * signed content, whose signature the associated JMailSMimeSigned computes over
 * {@link #getCanonicalContent}.
 */
public class SMimeBodyPart extends MimeBodyPart {

  /**
   * The sentinel boundary appended to find the end of the content when canonicalizing.
   */
  private static final String SENTINEL = "----=_iaik_smime_canonical_end_7f3c1a9e";

  private Canonicalizer canonicalizer;
  private JMailSMimeSigned signedData;

  /**
   * Sets the canonicalizer for writing this part; null selects the one of SMimeParameters.
   */
  public void setCanonicalizer(Canonicalizer canonicalizer) {
    this.canonicalizer = canonicalizer;
  }

  /**
   * Returns the bytes of this part (headers and content) in canonical form.
   */
  byte[] getCanonicalContent() throws IOException, MessagingException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    super.writeTo(raw);
    String[] cte = getHeader("Content-Transfer-Encoding");
    if (cte != null && cte.length > 0 && "binary".equalsIgnoreCase(cte[0].trim())) {
      return raw.toByteArray();
    }
    // a sentinel delimiter line ends the content: its preceding line break is dropped by the
    // canonicalizer, so any line break ending the content itself is kept
    raw.write(("\r\n--" + SENTINEL + "\r\n").getBytes("US-ASCII"));
    Canonicalizer c = canonicalizer;
    if (c == null) {
      c = SMimeParameters.getCanonicalizer();
    }
    LineInputStream lines =
        new LineInputStream(new PushbackInputStream(new ByteArrayInputStream(raw.toByteArray())));
    InputStream in = c.canonicalizeInputStream(lines, SENTINEL);
    ByteArrayOutputStream canonical = new ByteArrayOutputStream(raw.size());
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) != -1) {
      canonical.write(buffer, 0, read);
    }
    return canonical.toByteArray();
  }

  /**
   * Writes this part in canonical form.
   */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    os.write(getCanonicalContent());
  }

  /**
   * Creates an empty body part.
   */
  public SMimeBodyPart() {
    super();
  }

  /**
   * Creates the content body part of a multipart/signed message.
   *
   * @param dh the content
   * @param signedData the detached signature computed over this part
   */
  public SMimeBodyPart(DataHandler dh, JMailSMimeSigned signedData) throws MessagingException {
    super();
    setDataHandler(dh);
    this.signedData = signedData;
  }

  /**
   * Returns the detached signature belonging to this part, null if none.
   */
  JMailSMimeSigned getSignedData() {
    return signedData;
  }
}
