// Replacement of the absent XML Encryption API (JSR 106) type javax.xml.crypto.enc.dom.DOMDecryptContext, written from its callers in this tree.
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * A DOM context for decrypting: the key selector and the encrypted data (or encrypted key)
 * element.
 */
public class DOMDecryptContext extends DOMCryptoContext {

    private Node encryptedData_;

    public DOMDecryptContext(KeySelector keySelector, Node encryptedData) {
        if (keySelector == null) {
            throw new NullPointerException("Argument 'keySelector' must not be null.");
        }
        if (encryptedData == null) {
            throw new NullPointerException("Argument 'encryptedData' must not be null.");
        }
        setKeySelector(keySelector);
        encryptedData_ = encryptedData;
    }

    public Node getEncryptedData() {
        return encryptedData_;
    }

    public void setEncryptedData(Node encryptedData) {
        if (encryptedData == null) {
            throw new NullPointerException("Argument 'encryptedData' must not be null.");
        }
        encryptedData_ = encryptedData;
    }
}
