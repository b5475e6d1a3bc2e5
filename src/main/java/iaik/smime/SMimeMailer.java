package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * This class can be used to create mail messages in an S/MIME conform format.
 *  
 */
public class SMimeMailer extends SmtpMailer {

  /**
   * Mode: the body is signed and encrypted.
   */
  public static final int SIGNED_AND_ENCRYPTED = 3;
  
  /**
   * Mode: the body is only signed.
   */
  public static final int SIGNED = 2;
  
  /**
   * Mode: the body is only encrypted.
   */
  public static final int ENCRYPTED = 1;
  
  /**
   * The mailer operating mode.
   */
  private int mode;

  /**
   * The vector with recipient information for sending mails.
   */
  private Vector recipientInfos;
  
  /**
   * The additional mail header fields (date, sent from, etc.). 
   */
  private Vector additionalFields = new Vector();

  /**
   * The array of certificates to include in the signature.
   */
  private X509Certificate[] certificates;
  
  /**
   * The SignerInfo object used for signing the mail.
   */
  private SignerInfo signerInfo;
  
  /**
   * The SecureRandom to generate the message id.
   */
  private SecureRandom secureRandom;
  
  /**
   * The content encryption algorithm.
   */
  private AlgorithmID encryptionAlgorithm;
  
  // key length
  private int keyLength;

  /**
   * When the class is initialized the field is still false, so this always evaluates to false.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && SMimeMailer.debugMode;

  // public methods
  
  /**
   * get a string representation of this SMimeMailer
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("S/MIME EMail type: ");
    switch (mode) {
    case ENCRYPTED:
      result.append("ENCRYPTED\n");
      break;
    case SIGNED:
      result.append("SIGNED\n");
      break;
    case SIGNED_AND_ENCRYPTED:
      result.append("SIGNED_AND_ENCRYPTED\n");
      break;
    default: result.append("undefined\n");
    }
    result.append("Content encryption algorithm: ");
    // "none" is shown if setEncryption was never called.
    result.append((encryptionAlgorithm == null ? "none" : encryptionAlgorithm.getName()) + "\n");
    result.append("Key length [bits]: " + keyLength + "\n\n");
    result.append(super.toString());
    return result.toString();
  }

  /**
   * Set the random number generator for generating the message id.
   * 
   * @param secureRandom The random number generator to use.
   */
  public void setSecureRandom(SecureRandom secureRandom) {
    this.secureRandom = secureRandom;
  }
  
  /**
   * Set the From mail address together with the X.509v3 certificate chain for
   * this signed mail.
   * 
   * @param sender
   *          The sender's email address.
   * @param senderName
   *          The sender's name.
   * @param chain
   *          The X509Certificate chain to include in the SMIME object (one
   *          should at least include the certificate used for signing in this
   *          array).
   * @param senderCert
   *          The certificate used for signing this mail.
   * @param senderKey
   *          The key used for signing this mail.
   * @param encryptionAlgorithm
   *          The algorithm id used for encrypting this mail when in
   *          SmimeMailer.SIGNED_AND_ENCRYPTED mode.
   * @param recipientCertificate
   *          The (single) recipient's certificate to which the mail shall be
   *          sent to. This is needed if the mailer operates in
   *          SmimeMailer.SIGNED_AND_ENCRYPTED mode in order to encrypt the
   *          message. If you operate in SmimeMailer.SIGNED mode, you will
   *          supply null here. Please do not forget to add the recipients mail
   *          address to the TO or CC field in the header.
   * @param digestAlgorithm
   *          The digest algorithm to be used for the signing process.
   * @param signatureAlgorithm
   *          The signature algorithm to be used for the signing process.
   * @exception SMimeException
   *              If something goes wrong while initializing the SignerInfo
   *              object.
   */
  public void setFrom(String sender, String senderName, X509Certificate[] chain,
                      X509Certificate senderCert, X509Certificate recipientCertificate,
                      AlgorithmID encryptionAlgorithm, PrivateKey senderKey,
                      AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm) 
                      throws SMimeException {
    
    // The signing setup only applies in the two signing modes; ENCRYPTED mode or an unknown mode
    // is rejected at once.
    if ((mode != SIGNED) && (mode != SIGNED_AND_ENCRYPTED)) {
      throw new IllegalArgumentException(
          "Mode has to be SMimeMailer.SIGNED or SMimeMailer.SIGNED_AND_ENCRYPTED!");
    }
    
    certificates = chain;
    setFrom(sender, senderName);
    Attribute[] signedAttributes = SMimeUtil.createStandardAttributes(
        ((recipientCertificate == null) ? null : new IssuerAndSerialNumber(recipientCertificate)), true);
    signerInfo = new SignerInfo(new IssuerAndSerialNumber(senderCert), 
        digestAlgorithm, signatureAlgorithm, senderKey);
    signerInfo.setSignedAttributes(signedAttributes);
    // The recipient's key transport info is only added when the mode also encrypts and both the
    // certificate and the algorithm are present.
    if ((mode == SIGNED_AND_ENCRYPTED) && (recipientCertificate != null) && 
        (encryptionAlgorithm != null)) {
      recipientInfos.addElement(new KeyTransRecipientInfo(recipientCertificate, encryptionAlgorithm));
    }
  }
  
  /**
   * Set the From mail address together with the X.509v3 certificate for this
   * encrypted mail.
   * 
   * @param sender
   *          The sender's email address.
   * @param senderName
   *          The sender's name.
   * @param senderCert
   *          The certificate to use for encrypting this mail.
   * @param encryptionAlgorithm
   *          The algorithm id used for encrypting this mail.
   */
  public void setFrom(String sender, String senderName, X509Certificate senderCert, 
                      AlgorithmID encryptionAlgorithm) {
    setFrom(sender, senderName);
    // The sender is added as a recipient, so the sender can also decrypt the mail.
    recipientInfos.addElement(new KeyTransRecipientInfo(senderCert, encryptionAlgorithm));
  }
  
  /**
   * Set the encryption algorithm and key length used in when operating in
   * SmimeMailer.ENCRYPTED or SmimeMailer.SIGNED_AND_ENCRYPTED mode.
   * 
   * @param encryptionAlgorithm
   *          The encryption algorithm id.
   * @param keyLength
   *          The key length to be used [bits].
   */
  public void setEncryption(AlgorithmID encryptionAlgorithm, int keyLength) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keyLength = keyLength;
  }
  
  /**
   * Actually send the mail. Make sure that you have set at least one
   * recipient's email address using one of the setTo(), addTo(), setCc(),
   * addCc(), setBcc(), or addBcc() methods.
   * 
   * @return The result of sending the mail.
   * @exception SmtpException
   *              If something goes wrong during the mail process.
   */
  public boolean sendMail() throws SmtpException {
    
    try {    
      String messageID;
      if (mode == ENCRYPTED) {
        // do encryption:
        SMimeEncrypted envData = new SMimeEncrypted(new ByteArrayInputStream(this.buildBody()), encryptionAlgorithm, keyLength);
        // The collected RecipientInfos are copied into an array, so recipients added after this
        // call are not part of this message.
        RecipientInfo[] rInfos = new RecipientInfo[recipientInfos.size()];
        recipientInfos.copyInto(rInfos);
        envData.setRecipientInfos(rInfos);

        // The SecureRandom is only created lazily when none was set, and is then kept for later
        // messages.
        if (secureRandom == null) {
          secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        envData.writeTo(resultStream);
        byte[] bodyText = resultStream.toByteArray();
        
        // base64 encode the data:
        byte[] base64EncTxt = Util.Base64Encode(bodyText);
        setText(new String(base64EncTxt));
        
        // add mime headers:        
        byte[] randomBytes = new byte[10];
        secureRandom.nextBytes(randomBytes);
        messageID = Util.toString(randomBytes);
        // These header fields are added to the superclass list on each call, so calling sendMail
        // twice adds them twice.
        super.addAdditionalField("Message-ID: <" + messageID + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        // Only this mode uses the x-prefixed content type, while the other two modes use
        // application/pkcs7-mime.
        super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");        

        return super.sendMail();
        
      } else if (mode == SIGNED) {
        // do signing:
        SMimeSigned signedData = new SMimeSigned(new ByteArrayInputStream(this.buildBody()), SMimeSigned.IMPLICIT);
        signedData.setCertificates(certificates);
        signedData.addSignerInfo(signerInfo);
        
        if (secureRandom == null) {
          secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        signedData.writeTo(resultStream);
        byte[] bodyText = resultStream.toByteArray();
        
        // base64 encode the data:
        byte[] base64EncTxt = Util.Base64Encode(bodyText);
        setText(new String(base64EncTxt));

        // add mime headers:
        byte[] randomBytes = new byte[10];
        secureRandom.nextBytes(randomBytes);
        messageID = Util.toString(randomBytes);
        super.addAdditionalField("Message-ID: <" + messageID + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");

        return super.sendMail();
        
      } else if (mode == SIGNED_AND_ENCRYPTED) {
        // do signing:
        SMimeSigned signedData = new SMimeSigned(new ByteArrayInputStream(this.buildBody()), SMimeSigned.IMPLICIT);
        signedData.setCertificates(certificates);
        signedData.addSignerInfo(signerInfo);

        if (secureRandom == null) {
          secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
        }
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        signedData.writeTo(resultStream);
        byte[] base64EncTxt = Util.Base64Encode(resultStream.toByteArray());
        // The stream is reused: the signed part is written as a complete MIME entity with its own
        // headers, and that entity then becomes the plaintext for encryption.
        resultStream.reset();
        PrintWriter printer = new PrintWriter(resultStream, true);
        printer.println("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
        printer.println("\tname=\"smime.p7m\"");
        printer.println("Content-Transfer-Encoding: base64");
        printer.println("Content-Disposition: attachment;");
        printer.println("\tfilename=\"smime.p7m\"");
        // The blank line separates the inner part's headers from its base64 body.
        printer.println();
        printer.println(new String(base64EncTxt) + "\n");

        // do the encryption:
        SMimeEncrypted envData = new SMimeEncrypted(new ByteArrayInputStream(resultStream.toByteArray()), encryptionAlgorithm, keyLength);
        RecipientInfo[] rInfos = new RecipientInfo[recipientInfos.size()];
        recipientInfos.copyInto(rInfos);
        envData.setRecipientInfos(rInfos);

        // This check never fires, because secureRandom was already set above in the same branch.
        if (secureRandom == null) {
          secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        resultStream.reset();
        envData.writeTo(resultStream);
        
        // base64 encode the data:
        byte[] bodyText = resultStream.toByteArray();
        base64EncTxt = Util.Base64Encode(bodyText);
        setText(new String(base64EncTxt));

        // add mime headers:
        byte[] randomBytes = new byte[10];
        secureRandom.nextBytes(randomBytes);
        messageID = Util.toString(randomBytes);
        super.addAdditionalField("Message-ID: <" + messageID + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");

        return super.sendMail();

      } else {
        throw new SmtpException("Unsupported mode: " + mode);
      }
    } catch (NoSuchAlgorithmException ex) {
      throw new SmtpException("Encryption Error: " + ex.getMessage());
    } catch (Exception ex) {
      throw new SmtpException("Encryption Error: " + ex.getMessage());
    }
  }

  // private methods

  /**
   * Create the main part of the mail body (a text/plain part).
   * 
   * @return The encoded body part.
   */
  private byte[] buildBody() {
    ByteArrayOutputStream bTxt = new ByteArrayOutputStream();
    PrintWriter printer = new PrintWriter(bTxt, true);
    printer.println("Content-Type: text/plain;");
    // The charset is a parameter of Content-Type, on a folded continuation line.
    printer.println("\tcharset=\"iso-8859-1\"");
    printer.println("Content-Transfer-Encoding: 7bit");
    // writeBody (SmtpMailer) starts with the blank line that ends these headers.
    this.writeBody(printer);
    return bTxt.toByteArray();
  }

  /**
   * Add an email address together with the X.509v3 certificate for this
   * encrypted mail.
   * 
   * @param receiver
   *          The recipient's email address.
   * @param receiverName
   *          The recipients name.
   * @param receiverCert
   *          The receivers certificate.
   * @param encryptionAlgorithm
   *          The algorithm id used for encrypting this mail.
   */
  public void addTo(String receiver, String receiverName, X509Certificate receiverCert, 
                    AlgorithmID encryptionAlgorithm) {
    addTo(receiver, receiverName);
    recipientInfos.addElement(new KeyTransRecipientInfo(receiverCert, encryptionAlgorithm));
  }
  
  /**
   * Write the date to the additional header fields.
   * 
   * @param date
   *          The Date object the date shall be derived from.
   */
  public void addDate(Date date) {
    StringBuffer dateString = new StringBuffer();
    dateString.append("Date: ");
    DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
    dateString.append(df.format(date));
    // zone offset as +hhmm or -hhmm
    int offsetMinutes = df.getTimeZone().getOffset(date.getTime()) / 60000;
    dateString.append(offsetMinutes < 0 ? " -" : " +");
    offsetMinutes = Math.abs(offsetMinutes);
    String tmp =
      String.valueOf(offsetMinutes / 60 * 100 + offsetMinutes % 60);
    int tmpLen = tmp.length();
    // Left-pads the hhmm value with zeros to four digits; a zero offset becomes "+0000".
    while (tmpLen++ < 4) {
      dateString.append("0");
    }
    dateString.append(tmp);
    addAdditionalField(dateString.toString());
  }

  /**
   * Write the current date to the additional header fields.
   */
  public void addDate() {
    addDate(new Date());
  }
  
  /**
   * Add an email address to the list of CC receivers of this message together
   * with the X.509v3 certificate for this encrypted mail.
   * 
   * @param receiver
   *          The new receivers email address.
   * @param receiverName
   *          The recipients name.
   * @param receiverCert
   *          The receivers certificate.
   * @param encryptionAlgorithm
   *          The algorithm id used for encrypting this mail.
   */
  public void addCc(String receiver, String receiverName, X509Certificate receiverCert, 
      AlgorithmID encryptionAlgorithm) {
    addCc(receiver, receiverName);
    recipientInfos.addElement(new KeyTransRecipientInfo(receiverCert, encryptionAlgorithm));
  }

  /**
   * Add an email address to the list of BCC receivers of this message together
   * with the X.509v3 certificate for this encrypted mail.
   * 
   * @param receiver
   *          The new receivers email address.
   * @param receiverName
   *          The recipients name.
   * @param receiverCert
   *          The receivers certificate.
   * @param encryptionAlgorithm
   *          The algorithm id used for encrypting this mail.
   */
  public void addBcc(String receiver, String receiverName, X509Certificate receiverCert, 
      AlgorithmID encryptionAlgorithm) {
    addBcc(receiver, receiverName);
    recipientInfos.addElement(new KeyTransRecipientInfo(receiverCert, encryptionAlgorithm));
  }
  
  /**
   * Write the string to the additional header fields. Please do not use
   * this method to set some header fields which are supported using one of the
   * other methods in this class; e.g. please use setTo(...) instead of this
   * method for writing the "To:" information to the mail.
   * 
   * @param text
   *          The string to write to the head of the mail.
   */
  public void addAdditionalField(String text) {
    // This adds to the superclass list, like the headers that sendMail adds.
    super.addAdditionalField(text);
  }
  
  // constructor methods
  
  /**
   * Create a SMimeMailer object with the given SMTP server name.
   * 
   * @param smtpHost
   *          The host name of the SMTP server to contact.
   * @param mode
   *          Mode of operation: <UL>
   *          <LI>ENCRYPTED </LI>
   *          <LI>SIGNED </LI>
   *          <LI>SIGNED_AND_ENCRYPTED </LI>
   *          </UL>
   */
  public SMimeMailer(String smtpHost, int mode) {
    super(smtpHost);
    this.mode = mode;
    // The list starts empty; addTo, addCc, addBcc and setFrom with a certificate fill it.
    recipientInfos = new Vector();
  }
  
}
