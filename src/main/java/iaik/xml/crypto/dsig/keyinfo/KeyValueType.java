package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.KeyException;
import java.security.PublicKey;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

/**
 * Base of the key value elements (DSAKeyValue, ECDSAKeyValue, DHKeyValue, ...): holds the public
 * key that subclasses read from or write to their element.
 */
public abstract class KeyValueType extends XmldsigDOMStructure implements KeyValue {

    /** The public key of this key value. */
    protected PublicKey publicKey_;

    public PublicKey getPublicKey() throws KeyException {
        if (publicKey_ == null) {
            throw new KeyException("No public key available.");
        }
        return publicKey_;
    }

    /**
     * Unmarshals a key value element; the subclass reads the key.
     */
    protected KeyValueType(Node node) throws MarshalException {
        super(node);
    }

    /**
     * Creates a key value of the given key.
     */
    protected KeyValueType(PublicKey publicKey) {
        if (publicKey == null) {
            throw new NullPointerException("Argument 'publicKey' must not be null.");
        }
        publicKey_ = publicKey;
    }
}
