/*
 * Exception raised when a key component is marked non-extractable; it adds no state of its own and
 * only forwards an optional detail message to IAIKPkcs11Exception.
 */
package iaik.pkcs.pkcs11.provider;

/**
 * An exception signaling that a private component of a key object is
 * marked non-extractable.
 *
 *
 */
public class NonExtractableComponentException extends IAIKPkcs11Exception {
    
    /**
     * Creates a NonExtractableComponentException without detail message.
     */
    public NonExtractableComponentException() {
    }
    
    /**
     * Creates a NonExtractableComponentException with the specified detail
     * message. The detail message string should indicate which of the
     * private components of which object is non-extractable.
     *
     * @param message The detail message.
     */
    public NonExtractableComponentException(String message) {
	// The message goes to the superclass unchanged.
	super(message);
    }

}
