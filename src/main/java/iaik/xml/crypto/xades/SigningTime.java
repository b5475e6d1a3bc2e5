package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the SigningTime signed signature property.
 */
public interface SigningTime extends XMLStructure {

  /** Returns the claimed signing time. */
  Date getDate();
}
