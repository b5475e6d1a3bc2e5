package iaik.cms;

/**
 * Subclasses RuntimeException with various constructors so that you can wrap
 * other exceptions within this one and also set the exception message.
 */
public class CMSRuntimeException
  extends RuntimeException
{

  /**
   * The wrapped exception.
   */
  protected Exception exception_;

  /**
   * Gets the wrapped exception.
   *
   * @return The wrapped inner exception.
   */
  public Exception getException() {
    // Null when the exception was built without a cause.
    return exception_;
  }

  /**
   * Constructor for CMSRuntimeException.
   * @param message The exception message.
   * @param cause The inner exception to be wrapped.
   */
  public CMSRuntimeException (String message, Exception cause) {
    // The cause is kept only in exception_, not passed to RuntimeException, so getCause() does not
    // return it.
    super(message);
    exception_ = cause;
  }

  /**
   * Constructs a CMSRuntimeException.
   * @param message the exception message.
   */
  public CMSRuntimeException (String message){
    // exception_ stays null.
    super(message);
  }

  /**
   * Constructs a CMSRuntimeException.
   * @param cause The inner exception to be wrapped.
   */
  public CMSRuntimeException(Exception cause) {
    // The cause's toString() becomes the message; a null cause throws NullPointerException here.
    super(cause.toString());
    exception_ = cause;
  }

  /**
   * Constructs a CMSRuntimeException.
   */
  public CMSRuntimeException(){
    super();
  }
}
