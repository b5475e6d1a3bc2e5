package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents a ClaimedRole element (any content).
 */
public interface ClaimedRole extends XMLStructure {

  /** Returns the content of the element (unmodifiable list of XMLStructure objects). */
  List getContent();
}
