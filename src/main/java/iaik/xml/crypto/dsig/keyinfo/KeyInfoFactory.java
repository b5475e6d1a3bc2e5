/*
 * Implements the JSR 105 KeyInfoFactory by building the engine's own structure classes. Content
 * lists for a KeyInfo pass through wrap, which keeps engine structures and wraps plain DOM
 * structures around their node. X509IssuerSerial is created by reflection, and its failures are
 * translated into runtime exceptions. unmarshalKeyInfo parses a DOM node with a fresh engine
 * context, so the default URI dereferencer is set. Each PGPData factory method throws
 * UnsupportedOperationException.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.KeyException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Node;

/**
 * The DOM KeyInfoFactory of the engine. PGPData is not supported.
 */
public class KeyInfoFactory extends javax.xml.crypto.dsig.keyinfo.KeyInfoFactory {

    public KeyInfo newKeyInfo(List content) {
        // No Id attribute is set.
        return newKeyInfo(content, null);
    }

    public KeyInfo newKeyInfo(List content, String id) {
        return new KeyInfoImpl(wrap(content), id);
    }

    /** Plain DOM structures of the content are wrapped, so they can be marshalled. */
    private static List wrap(List content) {
        // A null list is rejected here; a null element further down gets the ClassCastException
        // instead.
        if (content == null) {
            throw new NullPointerException("Argument 'content' must not be null.");
        }
        List out = new ArrayList(content.size());
        for (int i = 0; i < content.size(); i++) {
            Object o = content.get(i);
            // Engine structures are checked first and kept as they are; only other javax
            // DOMStructure instances are wrapped around their node.
            if (o instanceof DOMStructure) {
                out.add(o);
            } else if (o instanceof javax.xml.crypto.dom.DOMStructure) {
                out.add(DOMStructure.wrapNode(((javax.xml.crypto.dom.DOMStructure) o).getNode()));
            } else {
                throw new ClassCastException("Content of type "
                    + (o == null ? "null" : o.getClass().getName()) + " is not supported.");
            }
        }
        return out;
    }

    public KeyName newKeyName(String name) {
        return new KeyNameImpl(name);
    }

    public KeyValue newKeyValue(PublicKey key) throws KeyException {
        return new KeyValueImpl(key);
    }

    public PGPData newPGPData(byte[] keyId) {
        throw new UnsupportedOperationException("PGPData is not supported.");
    }

    public PGPData newPGPData(byte[] keyId, byte[] keyPacket, List other) {
        throw new UnsupportedOperationException("PGPData is not supported.");
    }

    public PGPData newPGPData(byte[] keyPacket, List other) {
        throw new UnsupportedOperationException("PGPData is not supported.");
    }

    public RetrievalMethod newRetrievalMethod(String uri) {
        // Type and transforms are left null.
        return newRetrievalMethod(uri, null, null);
    }

    public RetrievalMethod newRetrievalMethod(String uri, String type, List transforms) {
        return new RetrievalMethodImpl(uri, type, transforms);
    }

    public X509Data newX509Data(List content) {
        return new X509DataImpl(content);
    }

    public X509IssuerSerial newX509IssuerSerial(String issuerName, BigInteger serialNumber) {
        // looked up by name: the class needs the distinguished name classes of the ASN.1 library
        try {
            // The (String, BigInteger) constructor is looked up at call time, so failures appear
            // only when this method is used.
            return (X509IssuerSerial) Class.forName(
                "iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialImpl").getConstructor(
                new Class[] { String.class, BigInteger.class }).newInstance(
                new Object[] { issuerName, serialNumber });
        } catch (InvocationTargetException e) {
            // Errors thrown by the constructor itself are unwrapped: runtime ones are rethrown as
            // they are, checked ones become IllegalArgumentException.
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new IllegalArgumentException(t.getMessage(), t);
        } catch (ReflectiveOperationException e) {
            throw new UnsupportedOperationException("X509IssuerSerial is not available: "
                + e.getMessage(), e);
        }
    }

    public boolean isFeatureSupported(String feature) {
        // Null is rejected; no optional feature is ever reported as supported.
        if (feature == null) {
            throw new NullPointerException();
        }
        return false;
    }

    public URIDereferencer getURIDereferencer() {
        // Works only when the factory's provider is an XSecProvider; any other provider makes the
        // cast fail.
        return ((XSecProvider) getProvider()).getURIDereferencer();
    }

    public KeyInfo unmarshalKeyInfo(XMLStructure xmlStructure) throws MarshalException {
        if (!(xmlStructure instanceof javax.xml.crypto.dom.DOMStructure)) {
            throw new ClassCastException("This KeyInfoFactory supports the DOM mechanism only.");
        }
        Node node = ((javax.xml.crypto.dom.DOMStructure) xmlStructure).getNode();
        // A whole Document is accepted by starting at its document element.
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            node = ((org.w3c.dom.Document) node).getDocumentElement();
        }
        // The engine's DOMCryptoContext is used so the parsed structure gets the default URI
        // dereferencer.
        DOMStructure s = DOMStructure.getInstance(node, new DOMCryptoContext());
        // An element recognized as something other than KeyInfo, or not recognized at all, is
        // rejected.
        if (!(s instanceof KeyInfo)) {
            throw new MarshalException("Node is not a KeyInfo element.");
        }
        return (KeyInfo) s;
    }
}
