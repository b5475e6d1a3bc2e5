/*
 * Holds the algorithm URI and optional parameters shared by DOM-backed algorithm elements, and
 * moves those parameters between XML child elements and java.security.AlgorithmParameters.
 * Unmarshalling reads the Algorithm attribute into algorithm_, then canonicalizes any element
 * children into bytes that initialize params_ in the XML format. Marshalling encodes params_ back
 * as XML, parses it, and imports the children of its root under this element. The constructor for
 * new elements stores a parameter spec in spec_ and builds params_ from it, optionally through a
 * delegation provider. unmarshalStructures calls algorithm_.toString(), so algorithm_ must already
 * be set, as unmarshalAttributes does, before it runs.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Default implementation of the <code>AlgorithmMethod</code> interface.
 * 
 * @see DOMStructure
 */
public abstract class AlgorithmMethodImpl

extends DOMStructure
  implements AlgorithmMethod {

  /**
   * Provider-side parameters, filled from the XML children when unmarshalling or from spec_ in the
   * constructor; when null, marshal appends no parameter children.
   */
  protected AlgorithmParameters params_;

  /**
   * Parameter spec given to the constructor; the unmarshal methods shown here never set it, so
   * getParameterSpec returns whatever a constructor or subclass stored.
   */
  protected AlgorithmParameterSpec spec_;

  /**
   * getAlgorithm and marshalAttributes call toString on it directly, so it must be set before
   * either runs.
   */
  protected URI algorithm_;

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList,
   *      javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalStructures(final NodeList nl,
    final DOMCryptoContext context) throws MarshalException {
    // the parameters
    if (containsElements(nl)) {
      // The algorithm URI itself is the AlgorithmParameters name here, and unlike the constructor
      // no delegation provider is consulted.
      try {
        params_ = AlgorithmParameters.getInstance(algorithm_.toString());
      } catch (final NoSuchAlgorithmException e) {
        throw new MarshalException(
          new InvalidAlgorithmParameterException(
            algorithm_.toString() + " does not support algorithm parameter."));
      }

      // The returned list is what the finally block passes back to withdraw these changes from the
      // element.
      final List namespaceDecls = DOMUtils.distributeNSDeclarations((Element) getNode());
      // Traverses the child node list nl, and the canonicalizer turns that node sequence into the
      // byte stream read below.
      final SequenceTraverser t = new SequenceTraverser(Nodes.iterator(nl),
        true, true);
      final InputStream canon = new CanonInputStream(
        new Canonicalizer(t, true, false, null));

      // read all data
      final byte[] buffer = new byte[1024];
      // Reads in 1024-byte chunks until read returns -1; for example 2500 canonical bytes arrive
      // as 1024, 1024 and 452, all appended to out before init sees them.
      int size;
      try {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ( (size = canon.read(buffer)) != -1) {
          out.write(buffer, 0, size);
        }
        // The XML format name tells the provider the bytes are the canonical form of the parameter
        // elements.
        params_.init(out.toByteArray(), "XML");
      } catch (final IOException e) {
        throw new MarshalException(new InvalidAlgorithmParameterException(e
          .getMessage()));
      } finally {
        // This cleanup also runs when reading throws, so the distributed declarations never stay on
        // the element.
        DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), namespaceDecls);
      }
    }
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
   *      javax.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalAttributes(final NamedNodeMap attributes,
    final DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);

    // Looked up with a null namespace, so only an unqualified Algorithm attribute matches; when it
    // is absent algorithm_ is left unchanged.
    final Attr algorithmAttr = (Attr) attributes.getNamedItemNS(null,
      "Algorithm");
    if (algorithmAttr != null) {
      final String algoURI = algorithmAttr.getValue();
      try {
        algorithm_ = new URI(algoURI);
      } catch (final URIException e) {
        throw new MarshalException("The algorithm URI '" + algoURI
          + "' is not RFC 2396 compliant.");
      }
    }
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Element)
   */
  protected void marshalAttributes(final DOMCryptoContext context,
    final Element parent) throws MarshalException {
    super.marshalAttributes(context, parent);

    final Document doc = DOMUtils.getOwnerDocument(parent);
    // Created with an empty namespace URI so the attribute is written unqualified, matching the
    // null-namespace lookup in unmarshalAttributes.
    final Attr addAttr = doc.createAttributeNS("", "Algorithm");
    addAttr.setValue(algorithm_.toString());
    parent.setAttributeNodeNS(addAttr);
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext,
   *      org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(final DOMCryptoContext context, final Node parent,
    final Node nextSibling) throws MarshalException {
    // Parameter children are appended to getNode after the superclass marshal, and that same node
    // is returned.
    super.marshal(context, parent, nextSibling);

    // marshal the parameters
    if (params_ != null) {
      byte[] encParams;
      try {
        // The XML encoding is parsed into a separate document, and only the children of its root
        // element are copied, so that root itself never appears in the output.
        encParams = params_.getEncoded("XML");
      } catch (final IOException e) {
        throw new MarshalException(e);
      }
      final WrapInputStream in = new WrapInputStream(new ByteArrayInputStream(
        encParams),
          null);
      Document doc;
      try {
        doc = DOMUtils.parse(in, new Boolean(true), new Boolean(true), new Boolean(false),
          null, null);
      } catch (final ParserConfigurationException e) {
        throw new MarshalException("Failed to marshal algorithm parameter.", e);
      } catch (final SAXException e) {
        throw new MarshalException("Failed to marshal algorithm parameter.", e);
      } catch (final IOException e) {
        throw new MarshalException("Failed to marshal algorithm parameter.", e);
      }
      // A parsed document without a root element contributes no children.
      final Node rootNode = doc.getDocumentElement();
      if (rootNode != null) {
        final Document ourDoc = DOMUtils.getOwnerDocument(parent);
        final NodeList children = rootNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
          Node childNode = children.item(i);
          // A deep import is required because nodes of the parsed document belong to another
          // Document and DOM forbids appending them directly.
          childNode = ourDoc.importNode(childNode, true);
          getNode().appendChild(childNode);
        }
      }
    }
    return getNode();
  }

  /**
   * @see javax.xml.crypto.AlgorithmMethod#getParameterSpec()
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  /**
   * @see javax.xml.crypto.AlgorithmMethod#getAlgorithm()
   */
  public String getAlgorithm() {
    return algorithm_.toString();
  }

  /**
   * Checks any of the nodes in the provided NodeList is an Element.
   * 
   * @param nl the NodeList to check
   * @return true if at least one Element node was found, false otherwise.
   */
  protected boolean containsElements(final NodeList nl) {
    // Null and empty lists count as having no elements, as do lists of only text or comments, so
    // no parameters are parsed for them.
    if (nl == null || nl.getLength() == 0) {
      return false;
    }
    for (int i = 0; i < nl.getLength(); i++) {
      final Node node = nl.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only passes the node up; this constructor sets none of the three fields itself.
   */
  protected AlgorithmMethodImpl(final Node node) {
    super(node);
  }

  /**
   * A null algorithm throws NullPointerException and a malformed URI becomes
   * NoSuchAlgorithmException; a null params leaves spec_ and params_ null, so marshal then emits
   * no parameter children.
   */
  protected AlgorithmMethodImpl(final String algorithm,
    final AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // Tests for null. Empty parameters are OK.
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }

    try {
      algorithm_ = new URI(algorithm);
    } catch (final URIException e) {
      throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm
        + "' is not RFC 2396 compliant.");
    }

    if (params != null) {
      spec_ = params;

      // The delegation key is this prefix plus the URI; a non-null provider name forces
      // getInstance to use that provider.
      final String algoPrefix = "AlgorithmParameters.";
      try {
        // check for delegation mechanism
        final String providerName = XSecProvider.getDelegationProvider(algoPrefix
          + algorithm_.toString());
        if (providerName != null) {
          // delegate
          params_ = AlgorithmParameters.getInstance(algorithm_.toString(),
            providerName);
        } else {
          params_ = AlgorithmParameters.getInstance(algorithm_.toString());
        }

        // Provider, lookup and init failures are all rewrapped as
        // InvalidAlgorithmParameterException, so an unknown parameters algorithm is reported as a
        // parameter problem rather than NoSuchAlgorithmException.
        params_.init(spec_);
      } catch (final NoSuchProviderException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      } catch (final NoSuchAlgorithmException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      } catch (final InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    }
  }

}
