/*
 * Serves as the Activation Framework content handler for multipart/signed. On write it checks the
 * object's runtime type in a fixed order: JMailSMimeSigned, then SignedContent, then a bare
 * SignedData, which is wrapped in a ContentInfo and DER encoded. Any other object gets an
 * IOException. On read it always builds a SignedContent from the DataSource.
 */
package iaik.smime;

import iaik.asn1.DerCoder;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * An implementation of the DataContentHandler interface for multipart/signed.
 */
public class signed_content implements DataContentHandler {

  static Class stringClass;

  private ActivationDataFlavor flavor = 
    new ActivationDataFlavor(stringClass != null ? stringClass
  		: (stringClass = classForName("java.lang.String")), 
      "multipart/signed", "multipart/signed");
  

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    // The first matching type writes the object and returns, so an object matching several types
    // takes the earliest branch.
    if (obj instanceof JMailSMimeSigned) {
      try {
        ((JMailSMimeSigned) obj).writeTo(os);
        return;
      } catch (Exception e) {
        // Any exception from the write becomes an IOException carrying its text.
        throw new IOException(e.toString());
      }
    }
    if (obj instanceof SignedContent) {
      try {
        ((SignedContent) obj).writeTo(os);
        return;
      } catch (MessagingException e) {
        throw new IOException(e.toString());
      }
    } 
    if (obj instanceof SignedData) {
      try {
        SignedData data = (SignedData) obj;
	      // Wrapping the SignedData in a ContentInfo means the encoded output is the full
	      // ContentInfo structure, not the bare SignedData.
	      ContentInfo ci = new ContentInfo(data); 
	      DerCoder.encodeTo(ci.toASN1Object(), os);
        return;
      } catch (Exception e) {
        throw new IOException(e.toString());
      }
    }
    throw new IOException("Cannot write this object. It has to be an " + 
    	"instance of iaik.smime.JMailSMimeSigned or iaik.smime.SignedContent!");
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[]{flavor};
  }

  public Object getTransferData(DataFlavor df, DataSource ds)
          throws IOException {
    // A flavor other than the advertised one yields null.
    if (!flavor.equals(df)) {
      return null;
    }
    
    // create content object from dataSource:
    return getContent(ds);
  }

  public Object getContent(DataSource ds) throws IOException {
    // The DataSource is passed on without a null check.
    return new SignedContent(ds);
  }
}
