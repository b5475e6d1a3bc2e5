package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * Represents the CounterSignature unsigned signature property.
 */
public interface CounterSignature extends XMLStructure {

  /** Returns the countersignature. */
  XMLSignature getSignature();
}
