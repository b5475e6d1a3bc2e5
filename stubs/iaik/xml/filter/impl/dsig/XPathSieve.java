// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.XPathSieve, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * The XPath filtering of the XPath transform: passes the nodes of the input node-set for which
 * the expression, converted to a boolean, is true with the node as context node. Namespace
 * declaration attributes pass unchanged (namespace nodes are taken from the tree when
 * canonicalizing). The here() function is not available.
 */
public class XPathSieve implements Iterator {

    private final Iterator it_;

    public XPathSieve(Iterator nodes, String xpath, Node paramNode, Map nsMap,
            DOMCryptoContext context) throws XPathException {
        XPathExpression expr = XPathEvaluator.compile(xpath, paramNode, nsMap);
        List out = new ArrayList();
        while (nodes.hasNext()) {
            Node n = (Node) nodes.next();
            if (n.getNodeType() == Node.ATTRIBUTE_NODE && isNSDecl((Attr) n)) {
                out.add(n);
                continue;
            }
            try {
                Boolean b = (Boolean) expr.evaluate(n, XPathConstants.BOOLEAN);
                if (b.booleanValue()) {
                    out.add(n);
                }
            } catch (XPathExpressionException e) {
                throw new XPathException("XPath evaluation failed: " + e.getMessage(), e);
            }
        }
        it_ = out.iterator();
    }

    static boolean isNSDecl(Attr a) {
        String name = a.getName();
        return "xmlns".equals(name) || name.startsWith("xmlns:");
    }

    public boolean hasNext() {
        return it_.hasNext();
    }

    public Object next() {
        return it_.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
