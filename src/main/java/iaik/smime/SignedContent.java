package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * This class implements the S/MIME content for signedData and certs-only messages.
 * A SignedContent created with <code>SignedContent(true)</code> builds a new
 * message in pkcs7-mime format, one created with <code>SignedContent(false)</code>
 * builds a multipart/signed message with a detached signature.<br>
 * The <code>SignedContent(InputStream)</code> and <code>SignedContent(DataSource)</code>
 * constructors parse a received signedData or certs-only message, which then
 * may be verified using one of the <code>verify</code> methods.<br>
 * An optional <code>SecurityLabelHandler</code> processes the ESSSecurityLabel
 * attributes of the signer infos before the content is accessed.
 */
public class SignedContent extends MimeMultipart implements CryptoContent,
                                                            EOFListener  {

	/**
	 * Header settings for the content to be encapsulated.
	 */
	private TransferEncodingHeaders headerOverrides;

  /**
   * The Canonicalizer to use for detached SignedData.
   */
  private Canonicalizer canonicalizer;

  /**
   * The line input stream used.
   */
  private LineInputStream lineInput;

  /**
   * Set to true, if the content or signers of this class are changed,
   * false otherwise.
   */
  private boolean modified;

  /**
   * Set to true, if multipart contents have to be SMimeMultipart objects.
   */
  private boolean checkSMimeParts;

  /**
   * Shadow content object as set by the user if any.
   */
  private CryptoContent sourceContent;

  /**
   * Holds the content message.
   */
  private MimeMessage contentMessage;

  /**
   * The security label handler.
   */
  private SecurityLabelHandler securityLabelHandler;

  /**
   * The S/MIME type of this message.
   */
  private String smimeType;

  /**
   * True for the pkcs7-mime format, false for a multipart/signed
   * message with a detached signature.
   */
  private boolean implicit = true;

  /**
   * Data Handler object for this CryptoContent object.
   */
  private DataHandler dataHandler;

  /**
   * The signed data instance.
   */
  private SMimeSigned signedData;

  /**
   * MIME line buffer size
   */
  private static int lineBufferSize = SignedContent.DEFAULT_LINE_BUFFER_SIZE;

  /**
   * Default MIME line buffer size
   */
  private static final int DEFAULT_LINE_BUFFER_SIZE = 8192;

  /**
   * Constant for certs-only messages.
   */
  public static final String CERTS_ONLY = "certs-only";

  /**
   * Constant for signedData messages.
   */
  public static final String SIGNED_DATA = "signed-data";

  /**
   * The debug flag.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SignedContent.debug;

  /**
   * Writes this content to the given stream.
   * An unmodified parsed content is copied from its data source.
   *
   * @param out The stream to write to.
   * @exception MessagingException
   * @exception IOException
	 */
	public void writeTo(OutputStream out)
		throws MessagingException, IOException {
    // Any change to content, signers, certificates or headers sets modified, so a stale copy of
    // the parsed source is never written out; the source data source is dropped for good, not just
    // skipped once.
    if (modified) {
      ds = null;
    }
    // An unmodified parsed message is copied byte for byte from its data source, which keeps the
    // original encoding and any existing signature untouched.
    if (ds != null) {
			InputStream dsis = ds.getInputStream();
      // If the data source yields no stream, writing falls through and the message is rebuilt from
      // signedData instead.
      if (dsis != null) {
        try {
          Utils.copyStream(dsis, out, new byte[DEFAULT_LINE_BUFFER_SIZE]);
        } finally {
          if (dsis != null) {
      			try {
      			  dsis.close();
      			} catch (IOException ex) {
                  // ignore
      			}
      	  }
        }
        return;
      }
    }
    // In pkcs7-mime format the whole message is the encoded SignedData; for a detached signature
    // the multipart body parts are written by the superclass.
    if (implicit) {
      PipedInputStream pin = null;
      MessagePipeWriter writer = null;
      // A certs-only message carries no content to sign, so only the certificate and CRL lists are
      // checked and no content pipe is started.
      if (CERTS_ONLY.equals(smimeType)) {
        // certs-only message
        // check if certificates or CRLs are included
        if (((signedData.getCertificates() == null) ||
             (signedData.getCertificates().length == 0)) &&
            ((signedData.getCRLs() == null) ||
             (signedData.getCRLs().length == 0))) {
          // A certs-only message needs at least one certificate or one CRL; an empty or null array
          // on both sides is rejected.
          throw new IOException("Cannot create certs-only message. No certificates or crls are set!");
        }
      } else {
        // signedData message
        if ((dataHandler == null) || (contentMessage == null)) {
          throw new NullPointerException("Cannot send message! No content data available!");
        }

        if (signedData == null) {
          throw new NullPointerException("Cannot sign message! Missing signer information!");
        }

        // pipe message content
        PipedOutputStream os = new PipedOutputStream();
        // The content message is written on a separate thread into the pipe while signedData reads
        // from the other end, so the content is never held in memory as a whole.
        pin = new PipedInputStream(os);
        writer = new MessagePipeWriter(contentMessage, os);
        // start the pipe
        writer.start();
        // clear signatures prior to feeding them
        signedData.clearSignatures(false, true);
        // read the content from the pipe
        signedData.setInputStream(pin);
      }
      // Cleared before writing so that a later unmodified write does not fall back to a data
      // source; it is set even when writing then fails.
      modified = false;
      try {
        // Reading the pipe inside signedData.writeTo drives the writer thread; the pipe only
        // empties while this call consumes it.
        signedData.writeTo(out);
      } catch (Exception e) {
        throw new MessagingException(e.toString());
      } finally {
        if (pin != null) {
          // Closing the reading end lets a writer thread still blocked on a full pipe stop with an
          // error instead of waiting forever.
          pin.close();
        }
        if (writer != null) {
          // An error raised on the writer thread is only seen here; it is reported as a
          // MessagingException after the signed data has been written, and it replaces any
          // exception thrown from the try block.
          Throwable thr = writer.getException();
          if (thr != null) {
            throw new MessagingException(thr.toString());
          }
        }
      }
    } else {
      // The multipart/signed parts were built in setContentInternal; writing them here relies on
      // SMimeBodyPart and the signature part to create the signature.
      modified = false;
      super.writeTo(out);
    }
  }

  /**
   * Verifies the signature of the signer info at the given index
   * with the given public key.
   * If no data handler is set, the content is loaded prior to
   * verifying the signature.
   *
   * @param key The public key.
   * @param index The index of the signerInfo to check.
   * @exception CMSSignatureException The signature could not be verified.
   */
  public void verify(PublicKey key,
                     int index)
    throws CMSSignatureException {
    // A certs-only message has no signer infos to check, so verifying it is reported as a
    // signature error rather than attempted.
    if ((smimeType != null) && (smimeType.equals(CERTS_ONLY))) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }
    // Parsing the content feeds it through the digest before the signature is checked; a failure
    // here is swallowed and left for signedData.verify to report.
    if (dataHandler == null) {
      try {
        // fill content
        loadDataHandler(false);
      } catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }
    signedData.verify(key, index);
  }

  /**
   * Verifies the signature of the first signer info with the given public key.
   *
   * @param key The public key.
   * @exception CMSSignatureException The signature could not be verified.
   */
  public void verify(PublicKey key) throws CMSSignatureException {
    // Index 0 is the first signer info; a message with no signer infos fails inside
    // signedData.verify.
    verify(key, 0);
  }

  /**
   * Verifies the signature of the signer identified by the given certificate.
   * If no data handler is set, the content is loaded prior to
   * verifying the signature.
   *
   * @param signerCert The certificate of the signer.
   * @return The SignerInfo of the signer.
   * @exception CMSSignatureException The signature could not be verified.
   */
  public SignerInfo verify(X509Certificate signerCert) throws CMSSignatureException {
    if ((smimeType != null) && (smimeType.equals(CERTS_ONLY))) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData parsed!");
    }
    // The content is read through the digest first, as in verify(PublicKey, int); load errors show
    // only in debug mode.
    if (dataHandler == null) {
      try {
        // fill content
        loadDataHandler(false);
      } catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }
    return signedData.verify(signerCert);
  }

  /**
   * Verifies the signature of the signer info at the given index
   * using the certificates contained in the signedData message.
   *
   * @param index The index of the signerInfo to check.
   * @return The signing certificate.
   * @exception CMSSignatureException The signature could not be verified.
   */
  public X509Certificate verify(int index) throws CMSSignatureException {
    if ((smimeType != null) && (smimeType.equals(CERTS_ONLY))) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }
    // Same lazy load as the other verify methods; without it the digest over the content would not
    // have been computed.
    if (dataHandler == null) {
      try {
        // fill content
        loadDataHandler(false);
      } catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }
    return signedData.verify(index);
  }

  /**
   * Verifies the signature of the first signer info
   * using the certificates contained in the signedData message.
   *
   * @return The signing certificate.
   * @exception CMSSignatureException The signature could not be verified.
   */
  public X509Certificate verify() throws CMSSignatureException {
    return verify(0);
  }

  /**
   * Does nothing; the headers are maintained by this class itself.
   *
   * @exception MessagingException
   */
  protected void updateHeaders() throws MessagingException {
  }

  /**
   * Sets the micalg parameter of the content type from the digest
   * algorithms of the signed data. Only used for detached signatures.
   */
  private void updateMicAlg() {
    // The micalg parameter only belongs to the multipart/signed content type, so pkcs7-mime
    // messages are left alone.
    if (!implicit) {
      try {
        AlgorithmID[] algs = signedData.getDigestAlgorithms();
        if (algs == null) {
          return;
        }
        // A single sha1 digest matches the default micalg set in the constructor, so the content
        // type is only rewritten for other or multiple digests. For example, sha1 plus sha256
        // yields a lowercased list like "sha1,sha256".
        if ((algs.length != 1) ||
            (!algs[0].equals(AlgorithmID.sha1))) {
          StringBuffer micAlgs = new StringBuffer();
          for (int i=0; i<algs.length; i++) {
            if (i > 0) {
              micAlgs.append(",");
            }
            String alg;
            try {
              // The implementation name is preferred; if no implementation is known, the
              // registered algorithm name is used instead, and a null name leaves an empty entry
              // between the commas.
              alg = algs[i].getImplementationName();
            } catch (NoSuchAlgorithmException ex) {
              alg = algs[i].getAlgorithm().getName();
            }
            if (alg != null) {
              micAlgs.append(alg.toLowerCase());
            }
          }
          ContentType cType = new ContentType(contentType);
          cType.setParameter("micalg", micAlgs.toString());
          contentType = cType.toString();
        }
      } catch (ParseException ex) {
        // The content type was produced by this class, so a parse failure is treated as an
        // internal error and not as bad input.
        throw new InternalErrorException(ex);
      }
    }
  }

  /**
   * Convenience method to set a text (plain) content.
   *
   * @param text The text to set as a plain text content.
   * @exception MessagingException
   */
  public void setText(String text) throws MessagingException {
    this.setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Set the security label handler for this content.
   *
   * @param handler The security label handler.
   */
  public void setSecurityLabelHandler(SecurityLabelHandler handler) {
    this.securityLabelHandler = handler;
  }

  /**
   * Set the MIME line buffer size.
   * NOTE: this is a static parameter, so it will be used by all
   * instances of this class.
   *
   * @param bufferSize The new MIME line buffer size, default is 8192 bytes.
   */
  public static void setLineBufferSize(int bufferSize) {
    // A zero or negative size resets to the default of 8192 bytes. The value is static, so it
    // affects every instance that parses later.
    lineBufferSize = (bufferSize <= 0) ? DEFAULT_LINE_BUFFER_SIZE : bufferSize;
  }

  /**
   * Sets the Content-Disposition, file name and
   * Content-Transfer-Encoding headers of the given part
   * for signedData and certs-only messages.
   *
   * @param part The Part object to set the headers on.
   */
  public void setHeaders(Part part) {
    try {
      // A multipart/signed message keeps its own headers, so disposition, file name and transfer
      // encoding are only set for pkcs7-mime.
      if (!implicit) {
        // nothing to set for detached signatures
        return;
      }
      // ensure there is an appropriate content disposition
      part.setDisposition("attachment");
      // set the filename, so mail clients know what type of message this is
  		if (CERTS_ONLY.equals(smimeType)) {
  			// The .p7c name marks a certs-only message and .p7m a signedData message, matching the
  			// name parameter chosen in the constructor.
  			part.setFileName("smime.p7c");
  		} else {
  			part.setFileName("smime.p7m");
  		}
      // The encoded SignedData is binary, so the wrapping part is always declared as base64.
      part.setHeader("Content-Transfer-Encoding", "base64");
    } catch (javax.mail.MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Sets the content to be signed.
   *
   * @param dh The DataHandler of the content.
   * @param setSource True to take the source content object from the data handler.
   * @param updateHeaders True to save the changes of the content message.
   * @param useHeaders True to apply the content header settings made before.
   * @param headers Additional headers to set on the content, may be null.
   * @exception MessagingException
   */
  private void setContentInternal(DataHandler dh,
                                  boolean setSource,
                                  boolean updateHeaders,
                                  boolean useHeaders,
                                  Enumeration headers)
    throws MessagingException {

    // Null content is refused before any state changes, so a failed call leaves the previous
    // content in place.
    if (dh == null) {
      throw new NullPointerException("Cannot set null content!");
    }

    if (checkSMimeParts) {
      String contentType = dh.getContentType();
      // Only nested multiparts are checked; multipart/signed content is let through, and for the
      // others the content object must be an SMimeMultipart.
      if (contentType.startsWith("multipart") &&
          !contentType.startsWith("multipart/signed")) {
        // multipart contents have to be SMimeMultipart objects
        Object object = null;
        try {
          object = dh.getContent();
          if (!(object instanceof SMimeMultipart)) {
            throw new SMimeRuntimeException("Please use SMimeMultipart instead of MimeMultipart!");
          }
        } catch (java.io.IOException io) {
          throw new SMimeRuntimeException("Error accessing content: "+io.toString());
        } finally {
          // getContent may return a stream, which is closed here because only its type was needed.
          if (object != null) {
            if (object instanceof java.io.InputStream) {
              try {
                ((java.io.InputStream) object).close();
              } catch (IOException ex) {}
            }
          }
        }
      }
    }

    this.dataHandler = dh;
    if (setSource) {
      this.sourceContent = SMimeParameters.getCryptoContent(dh);
    }
    // New content makes any parsed data source stale, so the next writeTo re-signs instead of
    // copying.
    modified = true;

    if (implicit) {
      // The smime-type parameter is added lazily, at the first content set, when no mode was given
      // at construction.
      if (smimeType == null) {
        smimeType = SIGNED_DATA;
        // create content type now
        ContentType cType = new ContentType(this.contentType);
        cType.setParameter("smime-type", smimeType);
        this.contentType = cType.toString();
      }
      // the content to sign is held by a MimeMessage
      boolean msgSet = false;
      if (this.dataHandler.getContentType().startsWith("message")) {
        // if the content of this data handler is a message, use it
        // as the content message
        Object content = null;
        try {
          content = this.dataHandler.getContent();
          if (content instanceof MimeMessage) {
            contentMessage = (MimeMessage)content;
            msgSet = true;
          }
        } catch (IOException e) {
          throw new MessagingException(e.getMessage());
        } finally {
          if (content != null) {
            if (content instanceof java.io.InputStream) {
              try {
                ((java.io.InputStream) content).close();
              } catch (IOException ex) {}
            }
          }
        }
      }
      if (!msgSet) {
        // Other content is wrapped in a new session-less MimeMessage so that it can be written out
        // through MessagePipeWriter.
        contentMessage = new MimeMessage((Session)null);
        // create a message containing the DataHandler
        contentMessage.setDataHandler(this.dataHandler);
      }
      // add the given headers
      if (headers != null) {
        Header nextHeader;
        while (headers.hasMoreElements()) {
          nextHeader = (Header)headers.nextElement();
          contentMessage.setHeader(nextHeader.getName(), nextHeader.getValue());
        }
      }
      // add/modify content headers if respective user options are set
      if (headerOverrides != null && useHeaders) {
        // The last argument false passes these overrides on to copyHeaders in a different mode
        // than the true used in setContentContentHeaders.
        SMimeUtil.copyHeaders(contentMessage, headerOverrides.getHeaders(), false);
      }

      // if the content we are going to set is a CryptoContent do
      // something about its headers
      if (sourceContent != null) {
        // A nested crypto content sets its own disposition, file name and transfer encoding on the
        // wrapping message.
        sourceContent.setHeaders(contentMessage);
      }

      if (updateHeaders) {
        // saveChanges makes the message fill in its content headers; it also adds Message-ID and
        // Mime-Version, which are removed below.
        contentMessage.saveChanges();
      }

      // Message-ID and Mime-Version are removed only from messages created here; a given
      // MimeMessage keeps its own.
      if (!msgSet) {
        // remove mime version and message-id if autocreated
        contentMessage.removeHeader("Message-ID");
        contentMessage.removeHeader("Mime-Version");
      }
    } else {
      // create the signature part
      MimeBodyPart signaturePart = new MimeBodyPart();
			ContentType signaturePartType = new ContentType(SMimeParameters.pkcs7SignatureContentType);
		  signaturePartType.setParameter("name", "smime.p7s");
      // The signature part's content is the SignedData object itself, so it is encoded when the
      // part is written.
      signaturePart.setContent(this.signedData, signaturePartType.toString());

      signaturePart.setDisposition("attachment");
  		signaturePart.setFileName("smime.p7s");
      signaturePart.setHeader("Content-Transfer-Encoding", "base64");

      // set the body part of the signed data
      SMimeBodyPart cBodyPart = new SMimeBodyPart(dataHandler,
                      (JMailSMimeSigned) signedData);
      cBodyPart.setCanonicalizer(canonicalizer);

      // add the given headers
      if (headers != null) {
        Header nextHeader;
        while (headers.hasMoreElements()) {
          nextHeader = (Header)headers.nextElement();
          cBodyPart.setHeader(nextHeader.getName(), nextHeader.getValue());
        }
      }
      // add/modify content headers if respective user options are set
      if (headerOverrides != null && useHeaders) {
        SMimeUtil.copyHeaders(cBodyPart, headerOverrides.getHeaders(), false);
      }
      // if the content we are going to set is a CryptoContent do
      // something about its headers
      if (sourceContent != null) {
        sourceContent.setHeaders(cBodyPart);
      }

      ((JMailSMimeSigned) signedData).setBodyPart(cBodyPart);

      // replace any parts set before
      while (super.getCount() > 0) {
        super.removeBodyPart(0);
      }
      // content part first, signature part second
      super.addBodyPart(cBodyPart, 0);
      // super.addBodyPart is needed because this class's own addBodyPart ignores its arguments.
      // The content part must be first and the signature part second, as multipart/signed
      // requires.
      super.addBodyPart(signaturePart, 1);

      // The multipart's own updateHeaders is called directly because this class overrides it to do
      // nothing.
      super.updateHeaders();
    }
  }

  /**
   * Set the DataHandler object for this SignedContent; this method
   * encapsulates the handler's content into this CryptoContent object.
   *
   * @param dh The DataHandler object to be wrapped.
   * @exception MessagingException
   */
  public void setDataHandler(DataHandler dh)
    throws MessagingException {
    // Called from outside, so the source content is taken from the handler and any header
    // overrides set earlier are applied.
    setContentInternal(dh, true, true, true, null);
  }

  /**
   * Set the content transfer encoding of the content
   * to be encapsulated.
   * If the content of this object has already been set, the header
   * is overriden immediately, otherwise the header will be applied
   * to the content when it is set.
   *
   * @param encoding The new content transfer encoding value for the contents
   *                  to be encapsulated.
   */
  public void setContentContentTransferEncoding(String encoding) {
    // Overrides are kept even when no content is set yet, so setContentInternal can apply them
    // later.
    if (headerOverrides == null)
      headerOverrides = new TransferEncodingHeaders();
    // Nothing happens when setTransferEncoding reports no change.
    if (headerOverrides.setTransferEncoding(encoding)) {
      modified = true;
      // set the new transfer encoding to the current content
    	Part targetPart = contentMessage;
      // For a detached signature the target is the content body part, but only once both parts
      // exist; before that it stays contentMessage, which may be null.
      if (!implicit) {
        try {
          if (super.getCount() == 2) {
            targetPart = (MimePart) super.getBodyPart(0);
          }
        } catch (Exception ex) {
          if (debug) {
                                    System.out.println(
                                        "Cannot set content content transfer encoding: ");
            ex.printStackTrace();
          }
        }
      }
      if (targetPart != null) {
        try {
              targetPart.setHeader("Content-Transfer-Encoding",
                                   encoding);
          // Only a MimeMessage needs saveChanges; a body part already carries the header that was
          // just set.
          if (targetPart instanceof MimeMessage == false) {
            return;
          }
          contentMessage.saveChanges();
        } catch (MessagingException ex) {
          throw new SMimeRuntimeException("Error setting header: "+ex.toString(), ex);
        }
      }
    }
  }

  /**
   * Set headers of the content to be encapsulated. If the content of this
   * object has already been set, the headers are overriden immediately,
   * otherwise the headers will be applied to the content when it is set.
   *
   * @param headers The headers to set.
   */
  public void setContentContentHeaders(Header[] headers) {
    if (headerOverrides == null)
      headerOverrides = new TransferEncodingHeaders();
    if (headerOverrides.updateHeaders(headers)) {
      modified = true;
      // update the headers of the current content
      InternetHeaders ih = headerOverrides.getHeaders();
      if (ih != null) {
      	// As in setContentContentTransferEncoding, the content body part is the target only when
      	// both detached parts exist.
      	MimePart targetPart = contentMessage;
        if (!implicit) {
          try {
            if (super.getCount() == 2) {
              targetPart = (MimePart) super.getBodyPart(0);
            }
          } catch (Exception ex) {
            if (debug) {
              System.out.println("Cannot set content content headers: ");
              ex.printStackTrace();
            }
          }
        }
        try {
        	// If no content has been set yet, targetPart may be null here, and copyHeaders is
        	// still called with it.
        	SMimeUtil.copyHeaders(targetPart, ih, true);
        } catch (MessagingException ex) {
          throw new SMimeRuntimeException("Error setting header: "+ex.toString(), ex);
        }
      }
    }
  }

  /**
   * Sets the content of this CryptoContent object to be the given multipart.
   *
   * @param p The Multipart to be encapsulated.
   * @exception javax.mail.MessagingException
   */
  public void setContent(Multipart p)
    throws MessagingException {
    if (p instanceof SignedContent) {
      // Only a SignedContent is kept as the source here; any other multipart gets no source, so
      // its headers are not adjusted.
      this.sourceContent = (SignedContent)p;
    } else {
      this.sourceContent = null;
    }
    setContentInternal(new DataHandler(p, p.getContentType()), false, true, true, null);
  }

  /**
   * This method sets the source object this CryptoContent object is to
   * be filled with. The headers of a Part object are copied to the content.
   *
   * @param o The object to be wrapped into a CryptoContent object.
   * @param type The content type for this object.
   * @exception javax.mail.MessagingException
   */
  public void setContent(Object o,
                         String type)
    throws MessagingException {
  	boolean handled = false;
  	if (o instanceof Part) {
  		// use the data handler of the part and copy its headers,
  		// so headers like transfer encoding are not lost
  		try {
  			Part p = (Part)o;
  			DataHandler dh = p.getDataHandler();
  			if (dh != null) {
  				// ensure the content type of the part we are just about to
  				// encapsulate is set
  				if (p.getContentType() == null) {
  					p.setHeader("Content-Type", type);
  				}
  				// The part's own headers are copied onto the content message, so headers such as
  				// Content-Transfer-Encoding survive the wrap.
  				setContentInternal(dh, true, true, true, ((Part)o).getAllHeaders());
          handled = true;
  			}
      } catch (Exception e) {
        if (debug) {
          System.out.println("Error setting content data handler: ");
          e.printStackTrace();
        }
        throw new MessagingException("Error setting content data handler: " + e.toString(), e);
      }
    }
    if (!handled) {
      if (o instanceof CryptoContent) {
        this.sourceContent = (CryptoContent)o;
      } else {
        this.sourceContent = null;
      }
      setContentInternal(new DataHandler(o, type), false, true, true, null);
    }
  }

  /**
   * Set the certificates to be included in the SignedData message.
   *
   * @param certificates The array of certificates to set.
   */
  public void setCertificates(Certificate[] certificates) {
    signedData.setCertificates(certificates);
    modified = true;
  }

  /**
   * Set the CRLs to be included in the SignedData message.
   *
   * @param crls The array of CRLs to set.
   */
  public void setCRLs(X509CRL[] crls) {
    signedData.setCRLs(crls);
    modified = true;
  }

  /**
   * Called when the signed content part of a detached signature has
   * been read; parses and decodes the following signature part.
   */
  public void notifyEOF() throws IOException {
    // The signature part's headers are read until the first empty line; without a
    // Content-Transfer-Encoding header the MIME default 7bit applies.
    String cte = "7bit"; // MIME default
    String nextLine;

    do {
      // This runs once the canonicalized content has hit its closing boundary, so the line stream
      // now sits on the signature part's headers.
      nextLine = lineInput.readLine();
      if (nextLine == null) {
        throw new IOException("Unexpected end of signature part headers");
      }
            String lcNextLine = nextLine.toLowerCase();
            // The match is a plain substring test on the lowercased line, so the first matching
            // encoding name in the header line wins.
            if (lcNextLine.indexOf("content-transfer-encoding") != -1) {
        if (lcNextLine.indexOf("binary") != -1) {
          cte = "binary";
        } else if (lcNextLine.indexOf("base64") != -1) {
          cte = "base64";
        } else if (lcNextLine.indexOf("8bit") != -1) {
          cte = "8bit";
        } else if (lcNextLine.indexOf("quoted-printable") != -1) {
          cte = "quoted-printable";
        }
      }
      if (debug) {
        System.out.println(nextLine);
      }
    } while (nextLine.length() > 0);
    // we found the end of the signature entity's header
    // decode the signature and store it
    try {
	    // The rest of the line stream, up to the closing boundary, is decoded and parsed as the
	    // detached SignedData.
	    signedData.decode(MimeUtility.decode(lineInput, cte));
    } catch (iaik.cms.CMSException cmse) {
      throw new IOException("SignedData decoding error: "+cmse.toString());
    } catch (MessagingException mex) {
    	throw new IOException("Error in content transfer encoding: "+mex.toString());
    }
  }

	/**
	 * Returns the signer information objects of this S/MIME SignedData
	 * message. If there are none yet and no data handler is set, the
	 * content is loaded first.
	 *
	 * @return The signer information objects of this signed data message;
	 *         never null!
	 */
	public SignerInfo[] getSignerInfos() {
		SignerInfo[] signerInfos = null;
		if (signedData != null) {
			signerInfos = signedData.getSignerInfos();
			// A parsed signedData message may have no signer infos before its content has been
			// read, so the content is loaded once and the list fetched again.
			if ((signerInfos.length == 0) && (dataHandler == null)) {
				// fill content
				try {
				  loadDataHandler(false);
				} catch (Exception e) {
                    if (debug) {
                      e.printStackTrace();
                    }
				}
				signerInfos = signedData.getSignerInfos();
			}
		}
		// Without signedData an empty array is returned, never null.
		if (signerInfos == null) {
			signerInfos = new SignerInfo[0];
		}
		return signerInfos;
	}

  /**
   * Return the security label handler of this content.
   *
   * @return The security label handler or null if none has been set.
   */
  public SecurityLabelHandler getSecurityLabelHandler() {
    return this.securityLabelHandler;
  }

  /**
   * Returns the S/MIME type of this message.
   *
   * @return The S/MIME type, SIGNED_DATA if none is set.
   */
  public String getSMimeType() {
    // A missing type is fixed as signedData from the first call on, not just reported as such.
    if (smimeType == null) {
      smimeType = SIGNED_DATA;
    }
    return smimeType;
  }

  /**
   * Returns the input stream of the data handler of this message.
   *
   * @return The data of this SignedData object as an InputStream
   *  or null, if no data handler is available.
   * @exception java.io.IOException
   */
  public InputStream getInputStream()
    throws SecurityLabelException, MessagingException, IOException {
    InputStream is = null;
    DataHandler dh = getDataHandler();
    if (dh != null) {
      is = dh.getInputStream();
    }
    return is;
  }

  /**
   * Loads the content into the data handler and optionally processes the
   * security label first.
   *
   * @param applySecLabel True, if security label should be processed, false otherwise.
   */
  private DataHandler loadDataHandler(boolean applySecLabel)
    throws SecurityLabelException, MessagingException {
    // The security label is checked before anything is loaded, so a refused label stops access to
    // the content.
    if (applySecLabel) {
      applySecurityLabel();
    }
    // The content is parsed only once; later calls return the cached handler.
    if (dataHandler == null && signedData != null) {
			// parse the content of the signed data
      InputStream is = new BufferedInputStream(signedData.getInputStream());
      // With a temp directory configured, the content is buffered there before it is parsed.
      if (SMimeParameters.hasTempDirectory()) {
        try {
          is = SMimeUtil.bufferStream(is);
        } catch (IOException ex) {
          throw new MessagingException(ex.toString());
        }
      }

      // The content of signedData is itself a MIME entity, so it is parsed as a session-less
      // message.
      contentMessage = new MimeMessage((Session) null, is);
      dataHandler = contentMessage.getDataHandler();
    }
    return dataHandler;
  }

	/**
	 * Returns the DataHandler object for this SignedData message.
	 * The security label is processed before.
	 *
	 * @return The DataHandler object for this SignedData message.
	 */
  public DataHandler getDataHandler() throws SecurityLabelException, MessagingException {
  	return loadDataHandler(true);
  }

  /**
   * Returns the content input stream of this S/MIME SignedData message.
   * The security label is processed before.
   *
   * @return The content of the message as an InputStream.
   * @exception java.io.IOException
   * @exception SecurityLabelException
   */
  public InputStream getContentInputStream()
    throws SecurityLabelException, IOException {
    applySecurityLabel();
    InputStream is = null;
    // Before the content is loaded, the raw stream of signedData is returned, so reading it also
    // feeds the digest.
    if (dataHandler == null) {
      is = this.signedData.getInputStream();
    } else {
      if (contentMessage == null) {
        throw new NullPointerException("No content to read!");
      }
      MessagePipeWriter writer = null;
      try {
        // pipe message content
        PipedOutputStream os = new PipedOutputStream();
        is = new PipedInputStream(os);

        writer = new MessagePipeWriter(contentMessage, os);
        writer.start();
      } finally {
        // Only an error the writer has raised by this point is reported; later errors on the
        // writer thread show as a broken pipe to the reader.
        if (writer != null) {
          Throwable thr = writer.getException();
          if (thr != null) {
            throw new IOException("Error reading content: "+thr.toString());
          }
        }
      }
    }
    return is;
  }

  /**
   * Returns the content of the data handler of this message.
   * The security label is processed before.
   *
   * @return The content or null, if no data handler is available.
   * @exception SecurityLabelException
   * @exception MessagingException
   * @exception java.io.IOException
   */
  public Object getContent()
    throws SecurityLabelException, MessagingException, IOException {
    Object content = null;
    DataHandler dh = loadDataHandler(true);
    if (dh != null) {
      content = dh.getContent();
    }
    return content;
  }

  /**
   * Returns the certificates contained in this signedData object.
   * If there are none yet and no data handler is set, the content
   * is loaded first.
   *
   * @return The certificates contained in this signedData object or
   *  an empty array, if this object does not contain certificates.
   * Never returns null.
   */
  public Certificate[] getCertificates() {
    Certificate[] certificates = null;
    if (signedData != null) {
      certificates = signedData.getCertificates();
      // Certificates may only be known after the content is read, so an empty list triggers one
      // load and a second lookup.
      if ((certificates.length == 0) && (dataHandler == null)) {
        // fill content
        try {
          loadDataHandler(false);
        } catch (Exception ex) {
          if (debug) {
              ex.printStackTrace();
          }
        }

        certificates = signedData.getCertificates();
      }
    }
    if (certificates == null) {
      certificates = new Certificate[0];
    }
    return certificates;
  }

  /**
   * Find a certificate matching the given certificate identifier.
   *
   * @param certId The certificate identifier.
   * @return The certificate or null if not available.
   */
  public X509Certificate getCertificate(CertificateIdentifier certId)
    throws CMSException {
    X509Certificate cert = null;
    if (signedData != null) {
      // Without a loaded content and with no certificates known yet, the content is read once so
      // the embedded certificates become available.
      if ((dataHandler == null) &&
          (signedData.getCertificates().length == 0)) {
        // fill content
        try {
          loadDataHandler(false);
        } catch (Exception ex) {
          if (debug) {
                                    ex.printStackTrace();
          }
        }
      }
      cert = signedData.getCertificate(certId);
    }
    return cert;
  }

  /**
   * Returns the CRLs contained in this signedData object.
   * If there are none yet and no data handler is set, the content
   * is loaded first.
   *
   * @return The CRLs contained in this signedData object or
   *  an empty array, if this object does not contain CRLs.
   * Never returns null.
   */
  public X509CRL[] getCRLs() {
    X509CRL[] crls = null;
    if (signedData != null) {
      crls = signedData.getCRLs();
      if ((crls.length == 0) && (dataHandler == null)) {
        // fill content
        try {
          loadDataHandler(false);
        } catch (Exception ex) {
          if (debug) {
              ex.printStackTrace();
          }
        }

        crls = signedData.getCRLs();
      }
    }
    if (crls == null) {
      crls = new X509CRL[0];
    }
    return crls;
  }

  /**
   * Clear the signers for this SignedData message.
   */
  public void clearAllSigners() {
    try {
      // Exceptions are swallowed, so a failed clear leaves the old signers in place without
      // notice.
      signedData.setSignerInfos(new SignerInfo[0]);
    } catch (Exception ex) {
      // ignored
    }
  }

  /**
   * Set whether multipart contents have to be SMimeMultipart objects.
   * Default is the setting of SMimeParameters.
   *
   * @param check True to enable checking, false to disable it.
   */
  public void checkForSMimeParts(boolean check) {
    this.checkSMimeParts = check;
  }

  /**
   * Passes the ESSSecurityLabel of the signer infos to the security
   * label handler, if one is set.
   *
   * @exception SecurityLabelException
   */
  private void applySecurityLabel() throws SecurityLabelException {
    if (securityLabelHandler != null) {
      // process ESS SecurityLabels
      SignerInfo[] signerInfos = getSignerInfos();
      // With no signer infos there is no label to check, and the handler is not called.
      if (signerInfos.length > 0) {
        ESSSecurityLabel label = null;
        try {
          // All signer infos must carry the same ESSSecurityLabel; a mismatch is reported as an
          // ESSException and turned into a SecurityLabelException.
          label = ESSUtil.getESSSecurityLabel(signerInfos);
        } catch (CodingException ex) {
          throw new SecurityLabelException("Error parsing ESSSecurityLabel attribute: "+ex.toString());
        } catch (ESSException ex) {
          throw new SecurityLabelException("Not all SignerInfos contain the same ESSSecurityLabel attribute as required.");
        }

        // The handler is called even when the label is null, so it also decides what to do with
        // unlabelled messages.
        securityLabelHandler.processESSSecurityLabel(label, signerInfos);
      }
    }
  }

  /**
	 * Adds a new signer from the given private key and signing certificate.
	 *
	 * @param privKey The private key of the signing entity.
	 * @param signerCert The signing certificate of the entity indicated by the private
	 *        key.
	 * @exception NoSuchAlgorithmException The key/algorithm is not supported.
	 */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signerCert) throws java.security.NoSuchAlgorithmException {
    signedData.addSigner(privKey, new IssuerAndSerialNumber(signerCert));
    // A new signer may bring a new digest algorithm, so the micalg parameter is rebuilt after each
    // addSigner.
    updateMicAlg();
    modified = true;
  }

  /**
	 * This method adds a signerInfo object to the SignedData.
	 *
	 * @param signerInfo The signer info to add.
	 * @exception NoSuchAlgorithmException The algorithms are not supported.
	 */
  public void addSigner(SignerInfo signerInfo) throws java.security.NoSuchAlgorithmException {
    signedData.addSignerInfo(signerInfo);
    updateMicAlg();
    modified = true;
  }

  /**
	 * Adds a new signer from the given private key and signing certificate.
	 * If an additional certificate is given, it is passed on together with
	 * the given flag.
   *
	 * @param privKey The private key of the signing entity.
	 * @param signerCert The signing certificate of the entity indicated by the
   *        private key.
	 * @param signerCertHint An additional certificate, may be null.
	 * @param useSigningCertificate The flag passed on with the additional certificate.
	 * @exception NoSuchAlgorithmException The key/algorithm is not supported.
	 */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signerCert,
                        X509Certificate signerCertHint,
                        boolean useSigningCertificate) throws java.security.NoSuchAlgorithmException {
    if (signerCertHint == null) {
      signedData.addSigner(privKey, new IssuerAndSerialNumber(signerCert));
    } else {
      signedData.addSigner(privKey, new IssuerAndSerialNumber(signerCert), new IssuerAndSerialNumber(signerCertHint), useSigningCertificate);
    }
    updateMicAlg();
    modified = true;
  }

  /**
	 * Adds a new signer from the given private key, signing certificate and
	 * algorithms. If an additional certificate is given, it is passed on
	 * together with the given flag.
   *
	 * @param privKey The private key of the signing entity.
	 * @param signerCert The signing certificate of the entity indicated by the
   *        private key.
	 * @param digestAlgorithm The digest algorithm identifier.
	 * @param signatureAlgorithm The signature algorithm identifier.
	 * @param signerCertHint An additional certificate, may be null.
	 * @param useSigningCertificate The flag passed on with the additional certificate.
	 * @exception NoSuchAlgorithmException The key/algorithm is not supported.
	 */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signerCert,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        X509Certificate signerCertHint,
                        boolean useSigningCertificate) throws java.security.NoSuchAlgorithmException {
    if (signerCertHint == null) {
      signedData.addSigner(privKey, new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm);
    } else {
      signedData.addSigner(privKey, new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, new IssuerAndSerialNumber(signerCertHint), useSigningCertificate);
    }
    updateMicAlg();
    modified = true;
  }

  /**
	 * Adds a new signer from the given private key, signing certificate and
	 * algorithms, passing on the given certificate identifier and flag.
   *
	 * @param privKey The private key of the signing entity.
	 * @param signerCert The signing certificate of the entity indicated by the
   *        private key.
	 * @param digestAlgorithm The digest algorithm identifier.
	 * @param signatureAlgorithm The signature algorithm identifier.
	 * @param signerCertHint An additional certificate identifier.
	 * @param useSigningCertificate The flag passed on with the certificate identifier.
	 * @exception NoSuchAlgorithmException The key/algorithm is not supported.
	 */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signerCert,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        CertificateIdentifier signerCertHint,
                        boolean useSigningCertificate) throws java.security.NoSuchAlgorithmException {
    signedData.addSigner(privKey, new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, signerCertHint, useSigningCertificate);
    updateMicAlg();
    modified = true;
  }

  /**
	 * Adds a new signer from the given private key, signing certificate
	 * and algorithms.
	 *
	 * @param privKey The private key of the signing entity.
	 * @param signerCert The signing certificate of the entity indicated by the private
	 *        key.
	 * @param digestAlgorithm The digest algorithm identifier.
	 * @param signatureAlgorithm The signature algorithm identifier.
	 * @exception NoSuchAlgorithmException The key/algorithm is not supported.
	 */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signerCert,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm) throws java.security.NoSuchAlgorithmException {
    signedData.addSigner(privKey, new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm);
    updateMicAlg();
    modified = true;
  }

  /**
   * Adds a new signer from the given private key, signing certificate,
   * algorithms and attributes.
   *
   * @param privKey the private key of the signing entity
   * @param signerCert the signing certificate of the entity indicated by the
   * private key
   * @param digestAlgorithm The digest algorithm identifier.
   * @param signatureAlgorithm The signature algorithm identifier.
   * @param attributes A set of attributes.
 	 * @exception NoSuchAlgorithmException The key/algorithm is not supported.
  */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signerCert,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        Attribute[] attributes) throws NoSuchAlgorithmException {
    signedData.addSigner(privKey, new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, attributes);
    updateMicAlg();
    modified = true;
  }

	/**
	 * Body parts are managed by this class itself; the given part is ignored.
	 */
	public void addBodyPart( BodyPart bodyPart )
		throws MessagingException
	{
	}

	/**
	 * Body parts are managed by this class itself; the given part is ignored.
	 */
	public void addBodyPart( BodyPart bodyPart, int index)
		throws MessagingException
	{
  }

  /**
   * Creates a new SignedContent instance.
   *
   * @param implicit Set to <code>true</code> for the pkcs7-mime format,
   * <code>false</code> for a multipart/signed message with a detached signature.
   * @param mode The S/MIME type; SIGNED_DATA or CERTS_ONLY. A certs-only
   * message always uses the pkcs7-mime format.
   */
  public SignedContent(boolean implicit, String mode) {
    // The subtype "signed" is only used as given for detached signatures; pkcs7-mime replaces the
    // content type below.
    super("signed");
    this.implicit = implicit;
    // Starting as modified means a newly built message is always signed on writeTo and never
    // copied from a data source.
    modified = true; // modified value must be initialized with true
    this.checkSMimeParts = SMimeParameters.getCheckForSMimeParts();
    // look at mode
    if (mode != null) {
      smimeType = mode.trim();
      if (smimeType.length() > 0) {
        if (CERTS_ONLY.equals(smimeType)) {
          // A certs-only message always uses the pkcs7-mime format, whatever implicit flag was
          // passed.
          this.implicit = true;
        }
      }
    }
    if (this.implicit) {
      signedData = new SMimeSigned(null, SMimeSigned.IMPLICIT);
      // set the content type for a pkcs7-mime message
      ContentType cType = new ContentType("application", SMimeParameters.pkcs7MimeContentType, null);
      cType.setParameter("name", "smime.p7m");
      // Without a mode no smime-type is set here; setContentInternal adds signed-data when content
      // is first set.
      if (smimeType != null && smimeType.length() > 0) {
        cType.setParameter("smime-type", smimeType);
        if (CERTS_ONLY.equals(smimeType)) {
          // reset filename
          cType.setParameter("name", "smime.p7c");
        }
      }
      this.contentType = cType.toString();
    } else {
      // switch the implementation for detached signature
      signedData = new JMailSMimeSigned(null, SMimeSigned.EXPLICIT);
      try {
        ContentType cType = new ContentType(this.contentType);
        cType.setParameter("protocol", SMimeParameters.pkcs7SignatureContentType);
        // sha1 is only a placeholder; updateMicAlg replaces it when a signer with another or more
        // digests is added.
        cType.setParameter("micalg", "sha1"); // default
        this.contentType = cType.toString();
      } catch (ParseException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }

  /**
   * Creates a new SignedContent instance.
   *
   * @param implicit Set to <code>true</code> for the pkcs7-mime format,
   * <code>false</code> for a multipart/signed message with a detached signature.
   * @param c The canonicalizer to use.
   */
  public SignedContent(boolean implicit, Canonicalizer c) {
    this(implicit, (String)null);
    this.canonicalizer = c;
  }

  /**
   * Creates a new SignedContent instance.
   *
   * @param implicit Set to <code>true</code> for the pkcs7-mime format,
   * <code>false</code> for a multipart/signed message with a detached signature.
   */
  public SignedContent(boolean implicit) {
    this(implicit, (String)null);
  }

  /**
   * Creates a new SignedContent instance by parsing a signedData or
   * certs-only message from the given DataSource.
   *
   * @param ds The DataSource containing a signedData MIME message.
   * @param c The canonicalizer to use for detached signatures; if null,
   *  the one of SMimeParameters is used.
   * @exception IOException The message could not be decoded.
   */
  public SignedContent(DataSource ds, Canonicalizer c)
    throws java.io.IOException {
    this.canonicalizer = c;
    this.checkSMimeParts = SMimeParameters.getCheckForSMimeParts();
    try {
      this.ds = ds;
      ContentType cType = new ContentType(ds.getContentType());
      contentType = cType.toString();
      // For multipart/signed, the content part is read as a stream while the signature is decoded
      // later in notifyEOF, once the content has been consumed.
      if (cType.match("multipart/signed")) {
        implicit = false;
        // detached signature
        String boundary = cType.getParameter("boundary");
        String micalg = cType.getParameter("micalg");
        AlgorithmID[] digestAlgs = SecurityProvider.getSecurityProvider().getMicAlgs(micalg);
        // The digests must be known before the content is read, because it is digested while
        // streaming; an unknown micalg ends parsing here.
        if (digestAlgs == null || digestAlgs.length == 0) {
          throw new java.io.IOException("Unknown MIC algorithm: "+micalg);
        }
        InputStream is = ds.getInputStream();
        lineInput = new BufferedLineInputStream(is, lineBufferSize);
        // The stream is placed at the start of the first body part; everything before the boundary
        // is skipped.
        SMimeUtil.skipToBoundary(lineInput, boundary);
        if (canonicalizer == null) {
          canonicalizer = SMimeParameters.getCanonicalizer();
        }
        // The canonicalized stream reports EOF at the closing boundary of the content part, which
        // calls notifyEOF to parse the signature that follows.
        NotifyEOFInputStream cinput = new NotifyEOFInputStream(canonicalizer.canonicalizeInputStream(lineInput, boundary));
        cinput.addEOFListener(this);
        signedData = new SMimeSigned(cinput, digestAlgs);
      } else if (cType.match("application/x-pkcs7-mime") ||
               cType.match("application/pkcs7-mime")) {
        // verify SMIME Type
        smimeType = cType.getParameter("smime-type");
        // A pkcs7-mime message without a smime-type parameter is treated as signedData.
        if (smimeType == null) {
          smimeType = SIGNED_DATA;
        }
        signedData = new SMimeSigned(ds.getInputStream());
      } else {
        // Only multipart/signed and the two pkcs7-mime types are accepted.
        throw new java.io.IOException("Unknown mime type: "+contentType);
      }
    } catch (MessagingException ex) {
      throw new java.io.IOException("Error reading message content: "+ex.toString());
    }
  }

  /**
   * Creates a new SignedContent instance by parsing a signedData or
   * certs-only message from the given DataSource.
   *
   * @param ds The DataSource containing a signedData MIME message.
   * @exception IOException The message could not be decoded.
   */
  public SignedContent(DataSource ds)
    throws java.io.IOException {
    this(ds, null);
  }

  /**
   * Creates a new SignedContent instance by parsing a signedData or
   * certs-only MIME message from the given InputStream.
   *
   * @param signedDataInput The InputStream containing the signedData MIME message.
   * @param c The canonicalizer to use for detached signatures.
   * @exception IOException The message could not be decoded.
   */
  public SignedContent(InputStream signedDataInput, Canonicalizer c)
    throws java.io.IOException {
    // The stream is first parsed as a MIME message and then handled like any other data source.
    this(new MimePartDataSource(SMimeUtil.parseMimeMessage(signedDataInput)), c);
  }

  /**
   * Creates a new SignedContent instance by parsing a signedData or
   * certs-only MIME message from the given InputStream.
   *
   * @param signedDataInput The InputStream containing the signedData MIME message.
   * @exception IOException The message could not be decoded.
   */
  public SignedContent(InputStream signedDataInput)
    throws java.io.IOException {
    this(signedDataInput, null);
  }

  /**
   * Creates a new signed content holding the given crypto content.
   *
   * @param content The crypto content to sign.
   * @param implicit True for the pkcs7-mime format with the
   *  S/MIME type SIGNED_DATA, false for a detached signature.
   * @exception MessagingException The given crypto content cannot be set.
   */
  public SignedContent(CryptoContent content,
                       boolean implicit)
    throws MessagingException {
    // The boolean is passed on unchanged; only the pkcs7-mime format gets the signed-data type at
    // once, while the detached form gets none.
    this((implicit) ? true : false, (implicit) ? SIGNED_DATA : null);
    setContent(content, content.getContentType());
  }

}
