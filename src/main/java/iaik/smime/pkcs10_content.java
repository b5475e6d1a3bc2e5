/*
 * Serves as the Activation Framework content handler for application/pkcs10. It advertises one
 * flavor, turns a DataSource into a PKCS10Content when content is read, and on write hands a
 * PKCS10Content to that object's own writeTo.
 */
package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * Ths data content handler for PKCS10 CSRs.
 */
public class pkcs10_content implements DataContentHandler {
  
  /**
   * Shared cache of the String class, filled by the first flavor initializer that finds it null.
   */
  static Class stringClass;

  private ActivationDataFlavor flavor = new ActivationDataFlavor(
    stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), "application/pkcs10",
    "PKCS10 CertificateRequest");

  /**
   * Loads the class with the given name.
   * @param className
   * @return 
   */
  static Class classForName(String className)  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // The checked exception becomes an unchecked error so the lookup can run inside a field
      // initializer.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public pkcs10_content() {
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    try {
      if (!(obj instanceof PKCS10Content)) {
        // A MessagingException, whether raised here or by the content's writeTo, is caught below
        // and rethrown as IOException.
        throw new MessagingException("This data content handler only can process instances of PKCS10Content!");
      }
      PKCS10Content csr = (PKCS10Content) obj;
      csr.writeTo(os);
    } catch (MessagingException ex) {
      throw new IOException(ex.toString());
    }
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[]{this.flavor};
  }

  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    // check if the dataflavor matches
    if (!flavor.equals(df)) {
      // A flavor other than the advertised one yields null, not an exception.
      return null;
    }
    // create content object from dataSource:
    return getContent(ds);
  }

  public Object getContent(DataSource ds) throws IOException {
    if (ds == null) {
      throw new IOException("Cannot get content form null dataSource!");
    }
    return new PKCS10Content(ds);
  }

}
