/*
 * Reads and writes ds:RSAKeyValue. Unmarshalling scans the child nodes for Modulus and Exponent in
 * the XMLDSig namespace, decodes both as unsigned integers and builds an RSA public key through
 * the JCA KeyFactory. Marshalling appends Modulus and then Exponent, in that order, to the element
 * produced by the base class, using the prefix the context maps to the XMLDSig namespace. The node
 * constructor checks afterwards that a key was actually built.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ds:RSAKeyValue element (Modulus, Exponent).
 */
public class RSAKeyValueImpl extends KeyValueType {

    protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
            throws MarshalException {
        // With no node list, no key is set. The node constructor then rejects the element through
        // its publicKey_ check.
        if (nodes == null) {
            return;
        }
        BigInteger modulus = null;
        BigInteger exponent = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text, comments and elements from other namespaces are skipped. If Modulus or
            // Exponent appears twice, the later occurrence overwrites the earlier one.
            if (node.getNodeType() == Node.ELEMENT_NODE
                && XMLSignature.XMLNS.equals(node.getNamespaceURI())) {
                if ("Modulus".equals(node.getLocalName())) {
                    // Signum 1 reads the bytes as an unsigned magnitude, so a first byte of 0x80
                    // or above does not make the value negative; for example, bytes 01 00 01 give
                    // 65537.
                    modulus = new BigInteger(1, DOMStructure.getBytesFromElement((Element) node));
                } else if ("Exponent".equals(node.getLocalName())) {
                    exponent = new BigInteger(1, DOMStructure.getBytesFromElement((Element) node));
                }
            }
        }
        // Both values are required, and a missing one aborts before any key is built.
        if (modulus == null || exponent == null) {
            throw new MarshalException("RSAKeyValue needs Modulus and Exponent.");
        }
        try {
            // Any failure from the key factory, such as an unavailable algorithm or an invalid
            // spec, is rethrown as a MarshalException with the cause attached.
            publicKey_ = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(modulus, exponent));
        } catch (GeneralSecurityException e) {
            throw new MarshalException("Failed to create RSA key.", e);
        }
    }

    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
            throws MarshalException {
        // The base call returns the RSAKeyValue element; the two children are appended to it
        // below.
        Node result = super.marshal(context, parent, nextSibling);
        Document document = DOMUtils.getOwnerDocument(parent);
        // Uses the context's prefix for the XMLDSig namespace, falling back to the context's
        // default prefix.
        String prefix = context.getNamespacePrefix(XMLSignature.XMLNS, context
            .getDefaultNamespacePrefix());
        // The cast holds for keys given through the RSAPublicKey constructor.
        RSAPublicKey key = (RSAPublicKey) publicKey_;

        Element element = document.createElementNS(XMLSignature.XMLNS, DOMStructure
            .getQualifiedName(prefix, "Modulus"));
        DOMStructure.addBytesToElement(element, DOMUtils.bigInteger2byteArray(key.getModulus()),
            context);
        result.appendChild(element);

        element = document.createElementNS(XMLSignature.XMLNS, DOMStructure.getQualifiedName(
            prefix, "Exponent"));
        DOMStructure.addBytesToElement(element, DOMUtils.bigInteger2byteArray(key
            .getPublicExponent()), context);
        result.appendChild(element);
        return result;
    }

    public String getLocalName() {
        return "RSAKeyValue";
    }

    public RSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
        // Catches, for example, an empty node list that left publicKey_ null without throwing.
        if (publicKey_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    public RSAKeyValueImpl(RSAPublicKey publicKey) {
        super(publicKey);
    }
}
