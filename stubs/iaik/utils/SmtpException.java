// Replacement of the absent toolkit class iaik.utils.SmtpException, written from its callers in this tree.
package iaik.utils;

/**
 * Thrown when sending a mail over SMTP fails.
 */
public class SmtpException extends Exception {

    private static final long serialVersionUID = 1L;

    public SmtpException(String message) {
        super(message);
    }
}
