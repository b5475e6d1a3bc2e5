package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

/**
 * Decides whether the content of a signed message may be accessed, based on the
 * ESSSecurityLabel (RFC 2634, section 3) carried by its signer infos.
 */
public interface SecurityLabelHandler {

  /**
   * Processes the security label of a signed message before its content is accessed.
   *
   * @param label the security label shared by all signer infos, null if the message has none
   * @param signerInfos the signer infos of the message
   * @exception SecurityLabelException if the label is not accepted; access to the content is
   *   then refused
   */
  void processESSSecurityLabel(ESSSecurityLabel label, SignerInfo[] signerInfos)
      throws SecurityLabelException;
}
