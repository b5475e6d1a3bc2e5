package iaik.smime;

import iaik.DebugCMS;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * Use this class otherwise than MimeMultipart if you need a more strict behaviour. 
 * 
 */
public class SMimeMultipart extends MimeMultipart {
  /**
   * Each instance copies the global setting when it is created; later changes in SMimeParameters
   * do not affect existing instances.
   */
  private boolean checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();

  /**
   * When the class is initialized the field is still false, so this always evaluates to false.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && SMimeMultipart.debugMode;

  // constructors

  /**
   * Default contructor, ConentType used is "multipart/mixed".
   */
  public SMimeMultipart() {
    super();
  }

  /**
   * Creates a SMimeMultipart of the given subtype.
   * 
   * @param subType
   *          The SubType value.
   */
  public SMimeMultipart(String subType) {
    super(subType);
  }

  /**
   * Create SMimeMultiPart from the given DataSource.
   * 
   * @param ds
   *          The DataSource containing the multi-part content.
   * @exception MessagingException
   *              If decoding failed.
   */
  public SMimeMultipart(DataSource ds) throws MessagingException {
    super(ds);
  }

  // methods

  /**
   * This should not be changed by users of this API since JavaMail uses this
   * method eventually indirectly through writeTo(OutputStream). JavaMail uses
   * it to update the Content-Type and its multipart boundary.
   * 
   * @exception MessagingException
   *              If the headers cannot be updated.
   */
  protected void updateHeaders() throws MessagingException {
    super.updateHeaders(); 
  }

  /**
   * Set whether this SMimeMultipart implementation shall check for explicit
   * S/MIME parts when adding parts (useful behaviour) or not.
   * 
   * @param checkForSMimeParts
   *          Whether to check for S/MIME parts or not.
   */
  public void checkForSMimeParts(boolean checkForSMimeParts) {
    this.checkForSMimeParts = checkForSMimeParts;
  }

  /**
   * Add and SMimeBodyPart as the index-th body part of this multipart.
   * 
   * @param part
   *          The part to be added.
   * @param index
   *          The index of the part.
   * @exception MessagingException
   *              If the part could not be added.
   */
  public synchronized void addBodyPart(BodyPart part, int index)
      throws MessagingException {
    // When checking is on, any part that is not an SMimeBodyPart is rejected before anything is
    // added.
    if (checkForSMimeParts && !(part instanceof SMimeBodyPart)) {
      throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
    } else {
      super.addBodyPart(part, index);
    }
  }

  /**
   * Add an S/MIMEBodyPart as the last body part of this multipart.
   * 
   * @param part
   *          The part to be added.
   * @exception MessagingException
   *              If the part could not be added.
   */
  public synchronized void addBodyPart(BodyPart part)
      throws MessagingException {
    // Same check as in the indexed form, so both ways of adding a part follow one rule.
    if (checkForSMimeParts && !(part instanceof SMimeBodyPart)) {
      throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
    } else {
      super.addBodyPart(part);
    }
  }
}
