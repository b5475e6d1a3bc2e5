// Replacement of the absent toolkit class iaik.utils.RFC2253NameParserException, written from its callers in this tree.
package iaik.utils;

/**
 * Thrown when a string cannot be parsed as an RFC 2253 distinguished name.
 */
public class RFC2253NameParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFC2253NameParserException() {
        super();
    }

    public RFC2253NameParserException(String message) {
        super(message);
    }
}
