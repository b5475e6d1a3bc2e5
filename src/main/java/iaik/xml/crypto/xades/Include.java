package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.TransformException;

/**
 * Represents an Include element of a time-stamp: a reference to time-stamped data.
 */
public interface Include extends XMLStructure {

  /** Returns the URI attribute. */
  String getURI();

  /** Returns the value of the referencedData attribute. */
  boolean referencedData();

  /**
   * Returns the included data: the data of the ds:Reference with the target Id if referencedData
   * is true, else the dereferenced URI.
   */
  Data dereference(XMLCryptoContext context) throws URIReferenceException, TransformException;
}
