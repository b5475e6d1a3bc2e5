package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;

/**
 * Represents an element of DigestAlgAndValueType: a ds:DigestMethod and a ds:DigestValue.
 */
public interface DigestAlgAndValue extends XMLStructure {

  /** Returns the digest method. */
  DigestMethod getDigestMethod();

  /** Returns a copy of the digest value, or null if it has not been calculated yet. */
  byte[] getDigestValue();
}
