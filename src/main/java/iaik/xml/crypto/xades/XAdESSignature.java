package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * An XML signature with XAdES qualifying properties. The append methods extend a signed
 * signature with unsigned signature properties.
 */
public interface XAdESSignature extends XMLSignature {

  /** Returns the QualifyingProperties found in the ds:Object elements, or null. */
  QualifyingProperties getQualifyingProperties();

  /** Returns the QualifyingPropertiesReference elements, or null. */
  List getQualifyingPropertiesReferences();

  /** Appends a CounterSignature (the countersignature is signed by the caller). */
  void appendCounterSignature(CounterSignature counterSignature, XMLExtendContext context)
      throws XMLSignatureException, MarshalException;

  /** Appends a SignatureTimeStamp and produces its token. */
  void appendSignatureTimeStamp(SignatureTimeStamp signatureTimeStamp, XMLExtendContext context)
      throws XMLSignatureException, MarshalException;

  /** Appends validation data references (at least one argument besides the context is non-null). */
  void appendValidationRefs(CompleteCertificateRefs completeCertificateRefs,
      CompleteRevocationRefs completeRevocationRefs, AttributeCertificateRefs attributeCertificateRefs,
      AttributeRevocationRefs attributeRevocationRefs, XMLExtendContext context)
      throws XMLSignatureException, MarshalException;

  /** Appends a SigAndRefsTimeStamp and produces its token. */
  void appendValidationRefsTimeStamp(SigAndRefsTimeStamp timeStamp, XMLExtendContext context)
      throws XMLSignatureException, MarshalException;

  /** Appends a RefsOnlyTimeStamp and produces its token. */
  void appendValidationRefsTimeStamp(RefsOnlyTimeStamp timeStamp, XMLExtendContext context)
      throws XMLSignatureException, MarshalException;

  /** Appends validation values (at least one argument besides the context is non-null). */
  void appendValidationValues(CertificateValues certificateValues, RevocationValues revocationValues,
      AttrAuthoritiesCertValues attrAuthoritiesCertValues,
      AttributeRevocationValues attributeRevocationValues, XMLExtendContext context)
      throws XMLSignatureException, MarshalException;

  /** Appends an ArchiveTimeStamp and produces its token. */
  void appendArchiveTimeStamp(ArchiveTimeStamp timeStamp, XMLExtendContext context)
      throws XMLSignatureException, MarshalException;

  /** Appends an UnsignedDataObjectProperty. */
  void appendUnsignedDataObjectProperty(UnsignedDataObjectProperty property, XMLExtendContext context)
      throws XMLSignatureException, MarshalException;
}
