package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.cms.CompressedDataStream;
import iaik.smime.ess.ReceiptContent;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 *  javax.activation.DataContentHandler for application/pkcs7-mime content.
 *  Depending on the content type, getContent returns a SignedContent,
 *  EncryptedContent, ReceiptContent or CompressedContent object.
 */
public class encrypted_content implements DataContentHandler {

private ActivationDataFlavor flavor = new ActivationDataFlavor(String.class, "application/pkcs7-mime", "application/pkcs7-mime");
  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException 
  {
    try {
      if(obj instanceof EncryptedContent) {
	((EncryptedContent)obj).writeTo(os);
      }  
      else if(obj instanceof SignedContent) {
	((SignedContent)obj).writeTo(os);
      }  
      else if(obj instanceof ReceiptContent) {
	((ReceiptContent)obj).writeTo(os);
      }  
      else if(obj instanceof CompressedContent) {
	((CompressedContent)obj).writeTo(os);
      }  
      else
	throw new MessagingException("Cannot write this object. It has to be an instance of iaik.smime.EncryptedContent or iaik.smime.SignedContent or iaik.smime.ess.ReceiptContent!");
    }
    catch(MessagingException ex) {
      throw new IOException(ex.toString());
    }
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[]{flavor};
  }

  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    // use ActivationDataFlavor.equals(DataFlavor) to do the comparison!
    if(!flavor.equals(df)) 
      return null;
    return getContent(ds);
 }
 
  
 /**
  * Determines the CMS type of the data from the content type or, if that fails,
  * from the content type OID of the data and returns the matching content object.
  *
  * @exception IOException if the CMS type is not supported.
  */
  public Object getContent(DataSource ds) throws IOException
  {
    Object obj = null;
    String ct = ds.getContentType().toLowerCase();
    if((ct != null)&&((ct.indexOf("application/pkcs7-mime") != -1)||(ct.indexOf("application/x-pkcs7-mime") != -1))) {
      if(ct.indexOf("signed-data") != -1)
	obj = new SignedContent(ds);
      else if(ct.indexOf("enveloped-data") != -1)
	obj = new EncryptedContent(ds);
      else if(ct.indexOf("certs-only") != -1) 
	obj = new SignedContent(ds);
      else if(ct.indexOf("signed-receipt") != -1) 
	obj = new ReceiptContent(ds);  
      else if(ct.indexOf("compressed-data") != -1) 
	obj = new CompressedContent(ds);  
    }
    if(obj == null) {
      // could not use the contentType, try with first found sequence oid
      InputStream is = ds.getInputStream();
      ObjectID oid;
      try {
        DerInputStream in = new DerInputStream(is);
        oid = in.readSequence().readObjectID();
      } finally {
        is.close();
      }
      if(oid.equals(ObjectID.cms_signedData)) 
	obj = new SignedContent(ds);
      else if(oid.equals(ObjectID.cms_envelopedData))
	obj = new EncryptedContent(ds);
      else if(oid.equals(CompressedDataStream.contentType)) 
	obj = new CompressedContent(ds);
      else
	 throw new IOException("Unsupported CMS type!");
    }
    return obj;
  }
}
