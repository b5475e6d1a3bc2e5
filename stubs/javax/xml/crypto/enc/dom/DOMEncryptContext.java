// Replacement of the absent XML Encryption API (JSR 106) type javax.xml.crypto.enc.dom.DOMEncryptContext, written from its callers in this tree.
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * A DOM context for encrypting: the key and the parent node of the encrypted structure.
 */
public class DOMEncryptContext extends DOMCryptoContext {

    private Node parent_;

    public DOMEncryptContext(Key key, Node parent) {
        if (key == null) {
            throw new NullPointerException("Argument 'key' must not be null.");
        }
        if (parent == null) {
            throw new NullPointerException("Argument 'parent' must not be null.");
        }
        setKeySelector(KeySelector.singletonKeySelector(key));
        parent_ = parent;
    }

    public Node getParent() {
        return parent_;
    }

    public void setParent(Node parent) {
        if (parent == null) {
            throw new NullPointerException("Argument 'parent' must not be null.");
        }
        parent_ = parent;
    }
}
