/*
 * Converts between a DSA public key and the XML Signature DSAKeyValue element. Reading walks the
 * child nodes, picks P, Q, G and Y in the signature namespace, and builds the key through the JCA
 * "DSA" KeyFactory into the inherited publicKey_ field. Writing reads that key back and appends
 * children in P, Q, G, Y order under the node returned by the superclass marshal. One constructor
 * reads from a DOM node and must end with a key; the other starts from an existing key.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of a <code>DSAKeyValue</code> elements.
 */

public class DSAKeyValueImpl extends KeyValueType
{
  /**
   * Unmarshal the DSA key from the specified DOM nodes.
   * 
   * @param nodes
   *          the nodes with the content of the key
   * @param context
   *          the current XML sec context.
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
      throws MarshalException
  {
    // just return if argument is null.
    if (nodes == null)
    {
      // Nothing to read, so publicKey_ keeps whatever value it already had.
      return;
    }
    // Each value stays null unless a matching child appears. A repeated element overwrites the
    // earlier value, so the last one wins.
    BigInteger p = null;
    BigInteger q = null;
    BigInteger g = null;
    BigInteger y = null;

    // first extract the elements of the structure.
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      // Text nodes, comments and elements outside the signature namespace are skipped.
      if ((node.getNodeType() == Node.ELEMENT_NODE)
          && (XMLSignature.XMLNS.equals(node.getNamespaceURI())))
      {
        if (node.getLocalName().equals("P"))
        {
          // Signum 1 reads the bytes as an unsigned magnitude, so a single byte 0x80 gives 128
          // rather than -128.
          p = new BigInteger(1, DOMStructure.getBytesFromElement((Element) node));
        }
        else if (node.getLocalName().equals("Q"))
        {
          q = new BigInteger(1, DOMStructure.getBytesFromElement((Element) node));
        }
        else if (node.getLocalName().equals("G"))
        {
          g = new BigInteger(1, DOMStructure.getBytesFromElement((Element) node));
        }
        else if (node.getLocalName().equals("Y"))
        {
          y = new BigInteger(1, DOMStructure.getBytesFromElement((Element) node));
        }
      }
    }
    // The spec takes its arguments in the order y, p, q, g, which differs from the element order.
    DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
    try
    {
      publicKey_ = (DSAPublicKey) KeyFactory.getInstance("DSA").generatePublic(spec);
    }
    catch (NoSuchAlgorithmException ex)
    {
      // Both failures produce the same message, and the cause is not attached.
      throw new MarshalException("Failed to create DSA key.");
    }
    catch (InvalidKeySpecException ex)
    {
      throw new MarshalException("Failed to create DSA key.");
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException
  {
    // The node returned by the superclass is the parent of every child element added below.
    Node result = super.marshal(context, parent, nextSibling);
    Document document = DOMUtils.getOwnerDocument(parent);
    // Uses the prefix the context binds to the signature namespace, falling back to the context's
    // default prefix.
    String prefix = context.getNamespacePrefix(XMLSignature.XMLNS,
        context.getDefaultNamespacePrefix());

    DSAPublicKey key = (DSAPublicKey) publicKey_;
    DSAParams params = key.getParams();
    if (params != null)
    {
      BigInteger p = params.getP();
      BigInteger q = params.getQ();
      // P and Q are written only as a pair, when both are present. G is decided separately below.
      if ((p != null) && (q != null))
      {
        Element element;

        // add <P>
        element = document.createElementNS(XMLSignature.XMLNS, DOMStructure.getQualifiedName(
            prefix, "P"));
        DOMStructure.addBytesToElement(element, DOMUtils.bigInteger2byteArray(p), context);
        result.appendChild(element);

        // add <Q>
        element = document.createElementNS(XMLSignature.XMLNS, DOMStructure.getQualifiedName(
            prefix, "Q"));
        DOMStructure.addBytesToElement(element, DOMUtils.bigInteger2byteArray(q), context);
        result.appendChild(element);
      }

      BigInteger g = params.getG();
      if (g != null)
      {
        Element element;

        // add <G>
        element = document.createElementNS(XMLSignature.XMLNS, DOMStructure.getQualifiedName(
            prefix, "G"));
        DOMStructure.addBytesToElement(element, DOMUtils.bigInteger2byteArray(g), context);
        result.appendChild(element);
      }
    }

    // Y is written in every case, whether or not the parameters were present.
    BigInteger y = key.getY();
    Element element;
    // add <Y>
    element = document.createElementNS(XMLSignature.XMLNS, DOMStructure.getQualifiedName(prefix,
        "Y"));
    DOMStructure.addBytesToElement(element, DOMUtils.bigInteger2byteArray(y), context);
    result.appendChild(element);

    return result;
  }

  /**
   * Returns the local name of this XMLStructure.
   */
  public String getLocalName()
  {
    return "DSAKeyValue";
  }

  /**
   * Create an instance with the specified DOM node.
   * 
   * @param context
   *          the current XML signature context.
   * @param node
   *          the given DOM node.
   */
  public DSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    // Checked before unmarshalling, so a null context fails at once with a NullPointerException.
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(context);
    // A key must exist after unmarshalling; otherwise the node is reported as incomplete.
    if (publicKey_ == null)
    {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Create an instance of this class using the <code>DSAPublicKey</code>.
   * 
   * @param publicKey
   *          the <code>DSAPublicKey</code>
   */
  public DSAKeyValueImpl(DSAPublicKey publicKey)
  {
    super(publicKey);
  }
}
