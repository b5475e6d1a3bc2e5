package iaik.cms;

/**
 * Thrown when an encoded CMS structure cannot be parsed.
 */
public class CMSParsingException extends CMSException {

  private static final long serialVersionUID = 1L;

  public CMSParsingException() {
    super();
  }

  public CMSParsingException(String message) {
    super(message);
  }
}
