// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.SequenceTraverser, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Iterates over the subtrees of a sequence of nodes (e.g. the result of an XPointer or the children
 * of an element): each node with all its descendants, see {@link Traverser}. A node that already
 * appeared in an earlier subtree is not repeated.
 */
public class SequenceTraverser implements Iterator {

    private final Iterator it_;

    public SequenceTraverser(Iterator nodes, boolean withComments, boolean withAttributes) {
        List all = new ArrayList();
        Map seen = new IdentityHashMap();
        while (nodes.hasNext()) {
            Node n = (Node) nodes.next();
            List sub = new ArrayList();
            Traverser.collect(n, withComments, withAttributes, sub);
            for (Iterator it = sub.iterator(); it.hasNext();) {
                Object o = it.next();
                if (seen.put(o, Boolean.TRUE) == null) {
                    all.add(o);
                }
            }
        }
        it_ = all.iterator();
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
