package iaik.xml.crypto.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This utility class contains static helper methods for handling DOM nodes.
 */
public abstract class Nodes {

    /**
     * An empty <tt>NodeIterator</tt>.
     */
    public static NodeIterator EMPTY_NODE_ITERATOR = new EmptyNodeIterator();

    /**
     * An empty <tt>NodeList</tt>.
     */
    public static NodeList EMPTY_NODE_LIST = new EmptyNodeList();

    /**
     * An empty <tt>Iterator</tt>.
     */
    public static Iterator EMPTY_ITERATOR = new EmptyIterator();

    /**
     * Creates a singleton <tt>NodeList</tt> which contains a single DOM node. 
     * @param node The DOM node.
     * @return The singleton DOM <tt>NodeList</tt>.
     */
    public static NodeList singletonNodeList(Node node) {
	// The node is not checked, so a null node gives a list of length 1 whose only item is null.
	return new SingletonNodeList(node);
    }

    /**
     * Creates a Java <tt>Iterator</tt> from a <tt>NodeIterator</tt>.
     * @param ni The <tt>NodeIterator</tt> to be wrapped by the <tt>Iterator</tt>.
     * @return The <tt>Iterator</tt> (wrapping the <tt>NodeIterator</tt>).
     */
    public static Iterator iterator(NodeIterator ni) {
	// Fails fast here rather than on the first hasNext(), where the wrapper would first touch the
	// iterator.
	if (ni == null) {
	    throw new NullPointerException("Argument \'ni\' can not be null."); //$NON-NLS-1$
	}
	return new NodeIteratorIterator(ni);
    }

    /**
     * Creates a Java <tt>Iterator</tt> from a <tt>NodeList</tt>
     * @param nl The <tt>NodeList</tt> to be wrapped by the <tt>Iterator</tt>.
     * @return The <tt>Iterator</tt> (wrapping the <tt>NodeList</tt>).
     */
    public static Iterator iterator(NodeList nl) {
	if (nl == null) {
	    throw new NullPointerException("Argument \'nl\' can not be null."); //$NON-NLS-1$
	} else {
	    return new NodeListIterator(nl);
	}
    }

    private static class EmptyNodeIterator implements NodeIterator {

	public Node previousNode() throws DOMException {
	    return null;
	}

	public Node nextNode() throws DOMException {
	    return null;
	}

	public int getWhatToShow() {
	    // -1 sets every bit, i.e. the mask that shows all node types.
	    return -1;
	}

	public Node getRoot() {
	    return null;
	}

	public NodeFilter getFilter() {
	    return null;
	}

	/**
	 * Returns <tt>false</tt> as this parameter is not used.
	 */
    public boolean getExpandEntityReferences() {
	    return false;
	}

	public void detach() {
	    // do nothing
	}
    }

    private static class EmptyNodeList implements NodeList {

	/**
	 * @param index The index.
	 * @return This method returns <tt>null</tt>.
	 */
	public Node item(int index) {
	    return null;
	}

	/**
	 * @return This method returns 0.
	 */
	public int getLength() {
	    return 0;
	}
    }

    private static class EmptyIterator implements Iterator {

	public void remove() {
	    throw new UnsupportedOperationException();
	}

	public Object next() {
	    throw new NoSuchElementException();
	}

	public boolean hasNext() {
	    return false;
	}
    }

    /**
     * A <tt>NodeList</tt> which contains exactly one node.
     */
    private static class SingletonNodeList implements NodeList {

	protected Node node_;

	public Node item(int index) {
	    // Only index 0 holds the node; any other index, negative included, yields null as
	    // NodeList.item requires.
	    if (index == 0) {
		return node_;
	    } else {
		return null;
	    }
	}

	public int getLength() {
	    // Always reports length 1, even when the held node is null.
	    return 1;
	}

	/**
	 * Creates a simple container for one node
	 * @param node the node to hold
	 */
	public SingletonNodeList(Node node) {
	    this.node_ = node;
	}

    }

    /**
     * Wraps a <tt>NodeList</tt> into an <tt>Iterator</tt>.
     */
    private static class NodeListIterator implements Iterator {

	protected NodeList nl_;

	protected int cursor_;

	public void remove() {
	    throw new UnsupportedOperationException();
	}

	public Object next() {
	    // The length is read again on every call, so a live NodeList that shrinks during iteration
	    // ends cleanly instead of returning nulls past its end.
	    if (this.cursor_ < this.nl_.getLength()) {
		// Post-increment returns item 0 first; with a length of 3 the cursor runs 0, 1, 2 and then
		// next() throws.
		return this.nl_.item(this.cursor_++);
	    } else {
		throw new NoSuchElementException();
	    }
	}

	public boolean hasNext() {
	    return this.cursor_ < this.nl_.getLength();
	}

	/**
	 * Creates a wrapping <tt>Iterator</tt> for a <tt>NodeList</tt>
	 * @param nl the <tt>NodeList</tt> to be wrapped
	 */
	public NodeListIterator(NodeList nl) {
	    this.nl_ = nl;
	    this.cursor_ = 0;
	}
    }

    /**
     * Wraps a <tt>NodeIterator</tt> into an <tt>Iterator</tt>.
     */
    private static class NodeIteratorIterator implements Iterator {

	protected NodeIterator ni_;

	protected boolean isInitialized_ = false;

	protected Node next_;

	public void remove() {
	    throw new UnsupportedOperationException();
	}

	/**
	 * Calls hasNext() first so the one-node lookahead is primed even when next() is called without
	 * a preceding hasNext().
	 */
	public Object next() {
	    if (this.hasNext()) {
		Node retVal = this.next_;
		// Fetches the following node ahead of time, so hasNext() is a plain null check and never
		// advances the wrapped NodeIterator twice.
		this.next_ = this.ni_.nextNode();
		return retVal;
	    } else {
		throw new NoSuchElementException();
	    }
	}

	public boolean hasNext() {
	    // Lazy first fetch: the wrapped NodeIterator is not touched until the caller first asks
	    // for an element, so building this wrapper has no side effect.
	    if (!this.isInitialized_) {
		this.next_ = this.ni_.nextNode();
		this.isInitialized_ = true;
	    }
	    // A null from nextNode() marks the end, so a NodeIterator that yields null mid-sequence
	    // ends iteration early.
	    return this.next_ != null;
	}

	/**
	 * Wraps a <tt>NodeIterator</tt> into an <tt>Iterator</tt>.
	 * @param ni The <tt>NodeIterator</tt> to be wrapped.
	 */
	public NodeIteratorIterator(NodeIterator ni) {
	    this.ni_ = ni;
	}
    }

}
