package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the SignerRole signed signature property.
 */
public interface SignerRole extends XMLStructure {

  /** Returns the claimed roles ({@link ClaimedRole} objects); empty if there are none. */
  List getClaimedRoles();

  /** Returns the certified roles ({@link CertifiedRole} objects); empty if there are none. */
  List getCertifiedRoles();
}
