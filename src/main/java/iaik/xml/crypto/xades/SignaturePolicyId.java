package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * Represents the SignaturePolicyId element of a SignaturePolicyIdentifier.
 */
public interface SignaturePolicyId extends XMLStructure {

  /** Returns the identifier of the policy. */
  ObjectIdentifier getSigPolicyId();

  /** Returns the hash of the policy document. */
  DigestAlgAndValue getSigPolicyHash();

  /** Returns the transforms applied to the policy document (may be empty). */
  List getTransforms();

  /** Returns the policy qualifiers (may be empty). */
  List getSignaturePolicyQualifiers();

  /** Digests the given policy document and compares the result with the policy hash. */
  boolean validate(XMLCryptoContext context, Data policyDocumentData) throws XMLSignatureException;
}
