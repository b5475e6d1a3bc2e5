package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the SignedSignatureProperties element.
 */
public interface SignedSignatureProperties extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the signing time, or null. */
  SigningTime getSigningTime();

  /** Returns the signing certificate, or null. */
  SigningCertificate getSigningCertificate();

  /** Returns the signature policy identifier, or null. */
  SignaturePolicyIdentifier getSignaturePolicyIdentifier();

  /** Returns the signature production place, or null. */
  SignatureProductionPlace getSignatureProductionPlace();

  /** Returns the signer role, or null. */
  SignerRole getSignerRole();
}
