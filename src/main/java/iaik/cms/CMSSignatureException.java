package iaik.cms;

import java.security.SignatureException;

/**
 * Subclasses SignatureException with various constructors so that you can wrap other exceptions within this one and also
 * set the exception message.
 */
public class CMSSignatureException
  extends SignatureException
{

  /**
   * The wrapped exception.
   */
  protected Exception wrappedException_;

  /**
   * The identifier of the signer.
   */
  protected CertificateIdentifier signerID_;

  /**
   * Gets the wrapped exception.
   *
   * @return The wrapped inner exception.
   */
  public Exception getWrappedException() {
    // Null unless a constructor taking an exception was used.
    return wrappedException_;
  }

  /**
   * Gets the identifier of the signer, which caused this exception.
   *
   * @return the signer identifier.
   */
  public CertificateIdentifier getSignerID() {
    // Null for the constructors that take no signer ID.
    return signerID_;
  }

  /**
   * Constructor for CMSSignatureException.
   */
  public CMSSignatureException(String msg, Exception wrappedException, CertificateIdentifier signerID) {
    // The wrapped exception is stored only in the field, not set as the standard cause.
    super(msg);
    signerID_ = signerID;
    wrappedException_ = wrappedException;
  }

  /**
   * Constructs a CMSSignatureException.
   */
  public CMSSignatureException(String msg, CertificateIdentifier signerID) {
    super(msg);
    signerID_ = signerID;
  }

  /**
   * Constructs a CMSSignatureException.
   */
  public CMSSignatureException(String msg) {
    // Signer ID and wrapped exception both stay null.
    super(msg);
  }

  /**
   * Constructs a CMSSignatureException.
   */
  public CMSSignatureException(Exception wrappedException, CertificateIdentifier signerID) {
    // The message comes from wrappedException.toString(), so a null argument throws
    // NullPointerException.
    super(wrappedException.toString());
    signerID_ = signerID;
    wrappedException_ = wrappedException;
  }

  /**
   * Constructs a CMSSignatureException.
   */
  public CMSSignatureException() {
    super();
  }
}
