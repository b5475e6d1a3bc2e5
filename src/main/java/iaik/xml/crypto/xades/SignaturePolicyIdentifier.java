package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the SignaturePolicyIdentifier signed signature property.
 */
public interface SignaturePolicyIdentifier extends XMLStructure {

  /** Returns true if the policy is implied (SignaturePolicyImplied). */
  boolean isImplied();

  /** Returns the explicit policy id, or null if the policy is implied. */
  SignaturePolicyId getSignaturePolicyId();
}
