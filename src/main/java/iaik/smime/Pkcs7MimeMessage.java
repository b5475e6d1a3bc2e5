package iaik.smime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
  * MimeMessage holding the content of an EncryptedContent whose pkcs7-mime
  * content type is reported as the corresponding pkcs7-signature type.
  */
class Pkcs7MimeMessage extends MimeMessage {
  
  private EncryptedContent content;
 
 /**
  * The content type of the message.
  * 
  *@return the Content-Type header, with a pkcs7-mime type mapped to the matching pkcs7-signature type.
  */
  public String getContentType() throws MessagingException {
    String ct = getHeader("Content-Type", null);
    String pkcs7Mime = "application/pkcs7-mime";
    if((ct == null)||(ct.equals(pkcs7Mime))||(ct.equals("application/x-pkcs7-mime")))
      return (ct == null) ? "application/x-pkcs7-signature" : 
	   (ct.equals("application/x-pkcs7-mime") ? "application/x-pkcs7-signature" :
							"application/pkcs7-signature");
    else
      return ct;	
  }
  
  public Pkcs7MimeMessage(EncryptedContent encryptedContent, Session session, InputStream in)
   throws MessagingException 
  {
    super(session, in);
    this.content = encryptedContent;
    this.content = encryptedContent;
 }  
  
}
