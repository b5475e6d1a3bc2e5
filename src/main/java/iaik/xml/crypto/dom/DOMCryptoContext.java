package iaik.xml.crypto.dom;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import javax.xml.crypto.XMLCryptoContext;

/**
 * A DOM crypto context with the engine's defaults set (its URI dereferencer); used where the
 * engine needs a context of its own, e.g. when unmarshalling from a plain XMLStructure.
 */
public class DOMCryptoContext extends javax.xml.crypto.dom.DOMCryptoContext {

    public DOMCryptoContext() {
        super();
        setDefaultsIfNotSet(this);
    }

    /**
     * Sets the engine's defaults on the given context where it has none: the URI dereferencer.
     */
    public static void setDefaultsIfNotSet(XMLCryptoContext context) {
        if (context.getURIDereferencer() == null) {
            context.setURIDereferencer(new URIDereferencerImpl());
        }
    }
}
