/*
 * Wraps a ds:KeyValue element around one key value structure. Built from an RSA or DSA public key,
 * it creates the matching child structure directly. Built from a DOM node, it keeps the first
 * child structure reported through putChildStructure. getPublicKey delegates to that child when it
 * implements KeyValue, and getChildStructures adds it to the base list so it is marshalled again.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

/**
 * The ds:KeyValue element; its content is a key value structure (RSAKeyValue, DSAKeyValue, ...).
 */
public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue {

    /**
     * The first child structure. It stays null if a parsed element reported no child.
     */
    protected DOMStructure content_;

    public String getLocalName() {
        return "KeyValue";
    }

    public PublicKey getPublicKey() throws KeyException {
        // Only content that itself implements KeyValue can produce a key. For anything else, the
        // message names the child's node, or just ends with a period when there is no content.
        if (content_ instanceof KeyValue) {
            return ((KeyValue) content_).getPublicKey();
        }
        throw new KeyException("Unsupported key value type"
            + (content_ == null ? "." : " '" + content_.getNode().getNodeName() + "'."));
    }

    protected void putChildStructure(DOMStructure child) throws MarshalException {
        super.putChildStructure(child);
        // The first child wins. Later children still reach the base class but are not stored here.
        if (content_ == null) {
            content_ = child;
        }
    }

    protected List getChildStructures() {
        // The base class's children come first in the list and the content is appended last.
        List children = super.getChildStructures();
        if (content_ != null) {
            children.add(content_);
        }
        return children;
    }

    public KeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
    }

    /**
     * Creates a key value of an RSA or DSA public key.
     */
    public KeyValueImpl(PublicKey key) throws KeyException {
        if (key == null) {
            throw new NullPointerException("Argument 'key' must not be null.");
        }
        // Only RSA and DSA keys are accepted. Any other key type, for example an EC key, raises a
        // KeyException naming its algorithm.
        if (key instanceof RSAPublicKey) {
            content_ = new RSAKeyValueImpl((RSAPublicKey) key);
        } else if (key instanceof DSAPublicKey) {
            content_ = new DSAKeyValueImpl((DSAPublicKey) key);
        } else {
            throw new KeyException("Unsupported key algorithm '" + key.getAlgorithm() + "'.");
        }
    }
}
