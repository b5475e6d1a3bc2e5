package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents an OtherRef element (any content).
 */
public interface OtherRef extends XMLStructure {

  /** Returns the content of the element (unmodifiable list of XMLStructure objects). */
  List getContent();
}
