package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.xades.XMLExtendContext;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * DOM context for extending an existing XAdES signature with unsigned properties (time-stamps,
 * validation references and values, countersignatures). A time-stamp processor is put under the
 * key "iaik.xml.crypto.xades.timestamp.TimeStampProcessor".
 */
public class DOMExtensionContext extends DOMCryptoContext implements XMLExtendContext {

  /**
   * Creates an empty context.
   */
  public DOMExtensionContext() {
    super();
  }

  /**
   * Creates a signing context for a countersignature. The returned context places the
   * countersignature under the given parent node and shares all other state (namespace prefixes,
   * Id attributes, properties, dereferencer) with this context.
   *
   * @param keySelector the key selector for the countersignature key
   * @param parent the node the countersignature is appended to
   * @return the signing context
   */
  public CounterSignatureImpl.DOMCounterSignContext createCounterSignContext(
      KeySelector keySelector, Node parent) {
    if (parent == null) {
      throw new NullPointerException("Argument 'parent' must not be null");
    }
    return new CounterSignatureImpl.DOMCounterSignContext(this, keySelector, parent);
  }
}
