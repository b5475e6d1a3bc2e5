package iaik.xml.crypto.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set (an iterator over DOM nodes in document order, as the traversers and sieves of the
 * engine produce it). The nodes are read from the given iterator on first use and kept, so the
 * node-set can be iterated more than once.
 */
public class DOMNodeSetData implements NodeSetData {

    private Iterator source_;

    private List nodes_;

    public DOMNodeSetData(Iterator nodes) {
        if (nodes == null) {
            throw new NullPointerException("Argument 'nodes' must not be null.");
        }
        source_ = nodes;
    }

    public synchronized Iterator iterator() {
        if (nodes_ == null) {
            nodes_ = new ArrayList();
            while (source_.hasNext()) {
                nodes_.add(source_.next());
            }
            source_ = null;
        }
        return nodes_.iterator();
    }
}
