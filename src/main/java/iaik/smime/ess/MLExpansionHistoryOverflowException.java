package iaik.smime.ess;

import iaik.asn1.CodingException;

/**
 * Thrown when an MLExpansionHistory would hold more than ub-ml-expansion-history entries
 * (RFC 2634, section 4.2). The offending entries are kept.
 */
public class MLExpansionHistoryOverflowException extends CodingException {

  private static final long serialVersionUID = 1L;

  private MLData[] mlData;

  /**
   * Creates the exception with a message and the MLData entries that did not fit.
   */
  public MLExpansionHistoryOverflowException(String message, MLData[] mlData) {
    super(message);
    this.mlData = mlData;
  }

  /**
   * Returns the MLData entries that caused the overflow.
   */
  public MLData[] getMLData() {
    return mlData;
  }
}
