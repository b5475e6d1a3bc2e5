// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.SubtreeSieve, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Passes the nodes of a node-set except those in the subtree of a given node (the node itself,
 * its descendants and their attributes); used by the enveloped signature transform.
 */
public class SubtreeSieve implements Iterator {

    private final Iterator it_;

    private final Node subtree_;

    private Object next_;

    public SubtreeSieve(Iterator nodes, Node subtree) {
        it_ = nodes;
        subtree_ = subtree;
        advance();
    }

    private void advance() {
        next_ = null;
        while (it_.hasNext()) {
            Node n = (Node) it_.next();
            if (!isInSubtree(n)) {
                next_ = n;
                return;
            }
        }
    }

    private boolean isInSubtree(Node n) {
        Node cur = n.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) n).getOwnerElement() : n;
        while (cur != null) {
            if (cur == subtree_) {
                return true;
            }
            cur = cur.getParentNode();
        }
        return false;
    }

    public boolean hasNext() {
        return next_ != null;
    }

    public Object next() {
        if (next_ == null) {
            throw new NoSuchElementException();
        }
        Object o = next_;
        advance();
        return o;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
