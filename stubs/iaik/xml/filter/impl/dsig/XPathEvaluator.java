// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.XPathEvaluator, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates an XPath expression (with the JDK's XPath engine) against a document and returns the
 * resulting nodes in document order. Prefixes are resolved from a given map first, then from the
 * namespace declarations in scope of a context node.
 */
public class XPathEvaluator {

    private final XPathExpression expr_;

    private XPathEvaluator(XPathExpression expr) {
        expr_ = expr;
    }

    /**
     * Compiles the given expression.
     * 
     * @param expression the XPath expression
     * @param nsNode a node whose in-scope namespace declarations resolve prefixes, or null
     * @param nsDecls prefix to namespace URI mappings, or null
     * @param context the crypto context (unused by this implementation)
     */
    public static XPathEvaluator newXPathEvaluator(String expression, Node nsNode, Map nsDecls,
            DOMCryptoContext context) throws XPathException {
        return new XPathEvaluator(compile(expression, nsNode, nsDecls));
    }

    static XPathExpression compile(String expression, final Node nsNode, final Map nsDecls)
            throws XPathException {
        if (expression == null) {
            throw new XPathException("XPath expression must not be null.");
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                if (nsDecls != null && nsDecls.get(prefix) != null) {
                    return (String) nsDecls.get(prefix);
                }
                if ("xml".equals(prefix)) {
                    return "http://www.w3.org/XML/1998/namespace";
                }
                if (nsNode != null && prefix != null && prefix.length() > 0) {
                    String uri = nsNode.lookupNamespaceURI(prefix);
                    if (uri != null) {
                        return uri;
                    }
                }
                return "";
            }

            public String getPrefix(String namespaceURI) {
                return null;
            }

            public Iterator getPrefixes(String namespaceURI) {
                return Collections.EMPTY_LIST.iterator();
            }
        });
        try {
            return xpath.compile(expression);
        } catch (XPathExpressionException e) {
            throw new XPathException("Cannot compile XPath expression '" + expression + "': "
                + e.getMessage(), e);
        }
    }

    /**
     * Evaluates the expression with the given node (usually the document) as context node.
     * 
     * @return the resulting nodes
     */
    public Iterator evaluate(Node contextNode) throws XPathException {
        return evaluateList(contextNode).iterator();
    }

    List evaluateList(Node contextNode) throws XPathException {
        NodeList nl;
        try {
            nl = (NodeList) expr_.evaluate(contextNode, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new XPathException("XPath evaluation failed: " + e.getMessage(), e);
        }
        List out = new ArrayList(nl.getLength());
        for (int i = 0; i < nl.getLength(); i++) {
            out.add(nl.item(i));
        }
        return out;
    }
}
