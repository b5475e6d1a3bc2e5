package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the UnsignedSignatureProperties element. List getters never return null.
 */
public interface UnsignedSignatureProperties extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the CounterSignature properties. */
  List getCounterSignatures();

  /** Returns the SignatureTimeStamp properties. */
  List getSignatureTimeStamps();

  /** Returns the SigAndRefsTimeStamp and RefsOnlyTimeStamp properties. */
  List getRefsTimeStamps();

  /** Returns the ArchiveTimeStamp properties. */
  List getArchiveTimeStamps();

  /** Returns the CompleteCertificateRefs property, or null. */
  CompleteCertificateRefs getCompleteCertificateRefs();

  /** Returns the CompleteRevocationRefs property, or null. */
  CompleteRevocationRefs getCompleteRevocationRefs();

  /** Returns the AttributeCertificateRefs property, or null. */
  AttributeCertificateRefs getAttributeCertificateRefs();

  /** Returns the AttributeRevocationRefs property, or null. */
  AttributeRevocationRefs getAttributeRevocationRefs();

  /** Returns the CertificateValues property, or null. */
  CertificateValues getCertificateValues();

  /** Returns the RevocationValues property, or null. */
  RevocationValues getRevocationValues();

  /** Returns the AttrAuthoritiesCertValues property, or null. */
  AttrAuthoritiesCertValues getAttrAuthoritiesCertValues();

  /** Returns the AttributeRevocationValues property, or null. */
  AttributeRevocationValues getAttributeRevocationValues();
}
