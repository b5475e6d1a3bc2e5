// Replacement of the absent toolkit class iaik.xml.filter.impl.dsig.XPathException, written from its callers in this tree.
package iaik.xml.filter.impl.dsig;

/**
 * Thrown when an XPath expression cannot be compiled or evaluated.
 */
public class XPathException extends Exception {

    private static final long serialVersionUID = 1L;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }
}
