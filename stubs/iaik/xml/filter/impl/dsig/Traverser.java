// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.Traverser, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Iterates, in document order, over the XPath node-set of a subtree: the node itself and all its
 * descendants; for each element its attributes (namespace declarations included) follow the
 * element.
 */
public class Traverser implements Iterator {

    private final List nodes_ = new ArrayList();

    private final Iterator it_;

    /**
     * @param node the root of the subtree (a document, element or other node)
     * @param withComments whether comment nodes are part of the node-set
     * @param withAttributes whether attribute nodes are part of the node-set
     */
    public Traverser(Node node, boolean withComments, boolean withAttributes) {
        if (node == null) {
            throw new NullPointerException("Argument 'node' must not be null.");
        }
        collect(node, withComments, withAttributes, nodes_);
        it_ = nodes_.iterator();
    }

    static void collect(Node node, boolean withComments, boolean withAttributes, List out) {
        if (node.getNodeType() == Node.COMMENT_NODE && !withComments) {
            return;
        }
        out.add(node);
        if (node.getNodeType() == Node.ELEMENT_NODE && withAttributes) {
            NamedNodeMap nnm = node.getAttributes();
            for (int i = 0; i < nnm.getLength(); i++) {
                out.add(nnm.item(i));
            }
        }
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return;
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            collect(c, withComments, withAttributes, out);
        }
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
