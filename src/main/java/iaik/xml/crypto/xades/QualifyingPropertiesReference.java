package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents a QualifyingPropertiesReference element.
 */
public interface QualifyingPropertiesReference extends XMLStructure {

  /** Returns the transforms of the reference (unmodifiable list). */
  List getTransforms();
}
