// Replacement of the absent toolkit class iaik.xml.filter.impl.CachedIterator, written from its callers in this tree.
package iaik.xml.filter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An iterator that keeps the objects of the wrapped iterator, so they can be iterated again with
 * {@link #getCachedObjects()}.
 */
public class CachedIterator implements Iterator {

    private final List cached_ = new ArrayList();

    private final Iterator it_;

    public CachedIterator(Iterator it) {
        while (it.hasNext()) {
            cached_.add(it.next());
        }
        it_ = cached_.iterator();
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

    /**
     * Returns all objects of the wrapped iterator.
     */
    public List getCachedObjects() {
        return Collections.unmodifiableList(cached_);
    }
}
