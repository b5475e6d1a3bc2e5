package iaik.cms;

/**
 * Thrown when a CMS structure cannot be created, encoded or processed.
 */
public class CMSException extends Exception {

  private static final long serialVersionUID = 1L;

  public CMSException() {
    super();
  }

  public CMSException(String message) {
    super(message);
  }
}
