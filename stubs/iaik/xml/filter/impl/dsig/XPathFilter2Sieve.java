// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.XPathFilter2Sieve, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The XPath Filter 2.0 transform: each XPath expression is evaluated with the document as context
 * node, its result is expanded to whole subtrees and combined (intersect, subtract, union) with
 * the filter node-set, which starts as the whole document; the input nodes in the final filter
 * node-set pass.
 */
public class XPathFilter2Sieve implements Iterator {

    private final Iterator it_;

    /**
     * @param nodes the input node-set
     * @param xpaths the filters, instances of {@link XPathType}
     * @param paramNodes the XPath elements of the filters (for prefix resolution), in the same
     *          order, or null
     * @param context the crypto context
     */
    public XPathFilter2Sieve(Iterator nodes, List xpaths, List paramNodes,
            DOMCryptoContext context) throws XPathException {
        List input = new ArrayList();
        while (nodes.hasNext()) {
            input.add(nodes.next());
        }
        List out = new ArrayList();
        if (!input.isEmpty()) {
            Node first = (Node) input.get(0);
            Document doc = first.getNodeType() == Node.DOCUMENT_NODE ? (Document) first
                : first.getOwnerDocument();
            Map filter = null; // null: whole document
            for (int i = 0; i < xpaths.size(); i++) {
                XPathType xt = (XPathType) xpaths.get(i);
                Node paramNode = paramNodes != null && i < paramNodes.size()
                    ? (Node) paramNodes.get(i) : null;
                XPathEvaluator ev = XPathEvaluator.newXPathEvaluator(xt.getExpression(), paramNode,
                    xt.getNamespaceMap(), context);
                List result = ev.evaluateList(doc);
                Map s = new IdentityHashMap();
                for (Iterator it = new SequenceTraverser(result.iterator(), true, true); it
                    .hasNext();) {
                    s.put(it.next(), Boolean.TRUE);
                }
                XPathType.Filter f = xt.getFilter();
                if (f == XPathType.Filter.INTERSECT) {
                    if (filter == null) {
                        filter = s;
                    } else {
                        filter.keySet().retainAll(s.keySet());
                    }
                } else if (f == XPathType.Filter.SUBTRACT) {
                    if (filter == null) {
                        filter = new IdentityHashMap();
                        for (Iterator it = new Traverser(doc, true, true); it.hasNext();) {
                            filter.put(it.next(), Boolean.TRUE);
                        }
                    }
                    filter.keySet().removeAll(s.keySet());
                } else {
                    if (filter != null) {
                        filter.putAll(s);
                    }
                }
            }
            for (Iterator it = input.iterator(); it.hasNext();) {
                Node n = (Node) it.next();
                if (filter == null || filter.containsKey(n)
                    || (n.getNodeType() == Node.ATTRIBUTE_NODE && XPathSieve.isNSDecl((Attr) n))) {
                    out.add(n);
                }
            }
        }
        it_ = out.iterator();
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
