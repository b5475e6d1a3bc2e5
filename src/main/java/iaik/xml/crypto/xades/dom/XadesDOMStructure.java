/*
 * Base for the DOM-backed XAdES structures. It adds a table, filled once when the class loads,
 * that maps element names to implementation class names, plus two helpers that look up enclosing
 * structures. The static block runs when this class is initialized, which happens before any
 * subclass instance is built, so every registration exists by the time a subclass does. Each
 * registration passes a namespace, an element local name and a fully qualified class name, as a
 * string, to the inherited putImplClass. Both helpers climb from a given structure through
 * getParentStructureOf until they reach the wanted type, and throw XMLSignatureException if the
 * chain runs out first.
 */
package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/** Common functionality for all XAdES structures in DOM. */
public abstract class XadesDOMStructure extends DOMStructure {

  /**
   * Hands the DOM node straight to the DOMStructure constructor; this class keeps no instance
   * state of its own.
   */
  protected XadesDOMStructure(Node e) {
    super(e);
  }
  
  /**
   * No-argument form for subclasses that do not have a node at construction time.
   */
  protected XadesDOMStructure(){
    super();
  }

  static {
	  // The Signature entry is registered under the XML-DSig namespace, not the XAdES one, so a
	  // ds:Signature element is tied to the XAdES signature class.
	  final String dsNamespace  = XMLSignature.XMLNS;
	  // Must match the literal returned by getNamespace; changing one without the other would make
	  // the registered namespace and the reported namespace disagree.
	  final String xadesNamespace  = "http://uri.etsi.org/01903/v1.3.2#";

	  // Class names are built as plain strings, so no implementation class is loaded here, and a
	  // misspelled name only surfaces when something later resolves it.
	  final String pkgPrefix = "iaik.xml.crypto.xades.impl.dom.";
    final String propsPkgPrefix = pkgPrefix + "properties.";

		putImplClass(dsNamespace, "Signature", pkgPrefix + "XAdESSignatureImpl");
    
    // The containers that group signed and unsigned properties come first, followed by the
    // individual property elements.
    putImplClass(xadesNamespace, "QualifyingProperties", propsPkgPrefix + "QualifyingPropertiesImpl");
    putImplClass(xadesNamespace, "SignedProperties", propsPkgPrefix + "SignedPropertiesImpl");
    putImplClass(xadesNamespace, "UnsignedProperties", propsPkgPrefix + "UnsignedPropertiesImpl");
    putImplClass(xadesNamespace, "SignedSignatureProperties", propsPkgPrefix + "SignedSignaturePropertiesImpl");
    putImplClass(xadesNamespace, "SignedDataObjectProperties", propsPkgPrefix + "SignedDataObjectPropertiesImpl");
    putImplClass(xadesNamespace, "UnsignedSignatureProperties", propsPkgPrefix + "UnsignedSignaturePropertiesImpl");
    putImplClass(xadesNamespace, "UnsignedDataObjectProperties", propsPkgPrefix + "UnsignedDataObjectPropertiesImpl");
    
    putImplClass(xadesNamespace, "SigningTime", propsPkgPrefix + "SigningTimeImpl");
    putImplClass(xadesNamespace, "SigningCertificate", propsPkgPrefix + "SigningCertificateImpl");
    putImplClass(xadesNamespace, "SignaturePolicyIdentifier", propsPkgPrefix + "SignaturePolicyIdentifierImpl");
    putImplClass(xadesNamespace, "SignatureProductionPlace", propsPkgPrefix + "SignatureProductionPlaceImpl");
    
    putImplClass(xadesNamespace, "SignerRole", propsPkgPrefix + "SignerRoleImpl");
    putImplClass(xadesNamespace, "DataObjectFormat", propsPkgPrefix + "DataObjectFormatImpl");
    
    putImplClass(xadesNamespace, "CommitmentTypeIndication", propsPkgPrefix + "CommitmentTypeIndicationImpl");
    
    putImplClass(xadesNamespace, "AllDataObjectsTimeStamp", propsPkgPrefix + "AllDataObjectsTimeStampImpl");
    putImplClass(xadesNamespace, "IndividualDataObjectsTimeStamp", propsPkgPrefix + "IndividualDataObjectsTimeStampImpl");
    
    putImplClass(xadesNamespace, "CounterSignature", propsPkgPrefix + "CounterSignatureImpl");
    putImplClass(xadesNamespace, "SignatureTimeStamp", propsPkgPrefix + "SignatureTimeStampImpl");
    putImplClass(xadesNamespace, "CompleteCertificateRefs", propsPkgPrefix + "CompleteCertificateRefsImpl");
    putImplClass(xadesNamespace, "CompleteRevocationRefs", propsPkgPrefix + "CompleteRevocationRefsImpl");
    putImplClass(xadesNamespace, "AttributeCertificateRefs", propsPkgPrefix + "AttributeCertificateRefsImpl");
    putImplClass(xadesNamespace, "AttributeRevocationRefs", propsPkgPrefix + "AttributeRevocationRefsImpl");
    putImplClass(xadesNamespace, "SigAndRefsTimeStamp", propsPkgPrefix + "SigAndRefsTimeStampImpl");
    putImplClass(xadesNamespace, "RefsOnlyTimeStamp", propsPkgPrefix + "RefsOnlyTimeStampImpl");
    
    putImplClass(xadesNamespace, "CertificateValues", propsPkgPrefix + "CertificateValuesImpl");
    putImplClass(xadesNamespace, "RevocationValues", propsPkgPrefix + "RevocationValuesImpl");
    
    putImplClass(xadesNamespace, "ArchiveTimeStamp", propsPkgPrefix + "ArchiveTimeStampImpl");
    
    putImplClass(xadesNamespace, "UnsignedDataObjectProperty", propsPkgPrefix + "UnsignedDataObjectPropertyImpl");
    
    
    // Element names and class names need not match: Cert maps to CertIDImpl and
    // SigPolicyQualifiers to SigPolicyQualifiersListImpl.
    putImplClass(xadesNamespace, "Cert", propsPkgPrefix + "CertIDImpl");
    putImplClass(xadesNamespace, "CertDigest", propsPkgPrefix + "CertDigestImpl");
    putImplClass(xadesNamespace, "IssuerSerial", propsPkgPrefix + "IssuerSerialImpl");
    
    putImplClass(xadesNamespace, "SignaturePolicyId", propsPkgPrefix + "SignaturePolicyIdImpl");
    putImplClass(xadesNamespace, "SignaturePolicyImplied", propsPkgPrefix + "SignaturePolicyImpliedImpl");
    
    // SigPolicyId, ObjectIdentifier and CommitmentTypeId all point to ObjectIdentifierImpl, so a
    // change to that one class affects how all three elements are handled.
    putImplClass(xadesNamespace, "SigPolicyId", propsPkgPrefix + "ObjectIdentifierImpl");
    putImplClass(xadesNamespace, "SigPolicyHash", propsPkgPrefix + "SigPolicyHashImpl");
    putImplClass(xadesNamespace, "SigPolicyQualifiers", propsPkgPrefix + "SigPolicyQualifiersListImpl");
    
    putImplClass(xadesNamespace, "SPURI", propsPkgPrefix + "SPURIImpl");
    putImplClass(xadesNamespace, "SPUserNotice", propsPkgPrefix + "SPUserNoticeImpl");
    putImplClass(xadesNamespace, "NoticeRef", propsPkgPrefix + "NoticeRefImpl");
    putImplClass(xadesNamespace, "Identifier", propsPkgPrefix + "IdentifierImpl");
    putImplClass(xadesNamespace, "DocumentationReferences", propsPkgPrefix + "DocumentationReferencesImpl");
    putImplClass(xadesNamespace, "DocumentationReference", propsPkgPrefix + "DocumentationReferenceImpl");
    
    putImplClass(xadesNamespace, "SigPolicyQualifier", propsPkgPrefix + "SigPolicyQualifierImpl");
    
    putImplClass(xadesNamespace, "ClaimedRoles", propsPkgPrefix + "ClaimedRolesImpl");
    putImplClass(xadesNamespace, "CertifiedRoles", propsPkgPrefix + "CertifiedRolesImpl");
    putImplClass(xadesNamespace, "ClaimedRole", propsPkgPrefix + "ClaimedRoleImpl");
    putImplClass(xadesNamespace, "CertifiedRole", propsPkgPrefix + "CertifiedRoleImpl");

    putImplClass(xadesNamespace, "ObjectIdentifier", propsPkgPrefix + "ObjectIdentifierImpl");
    putImplClass(xadesNamespace, "Identifier", propsPkgPrefix + "IdentifierImpl");
    putImplClass(xadesNamespace, "DocumentationReferences", propsPkgPrefix + "DocumentationReferencesImpl");
    putImplClass(xadesNamespace, "DocumentationReference", propsPkgPrefix + "DocumentationReferenceImpl");
    
    putImplClass(xadesNamespace, "CommitmentTypeId", propsPkgPrefix + "ObjectIdentifierImpl");
    putImplClass(xadesNamespace, "ObjectReference", propsPkgPrefix + "ObjectReferenceImpl");
    putImplClass(xadesNamespace, "CommitmentTypeQualifiers", propsPkgPrefix + "CommitmentTypeQualifiersImpl");
    putImplClass(xadesNamespace, "CommitmentTypeQualifier", propsPkgPrefix + "CommitmentTypeQualifierImpl");
    
    putImplClass(xadesNamespace, "Include", propsPkgPrefix + "IncludeImpl");

    // Building blocks used inside the time-stamp and reference properties, such as encapsulated
    // time stamps, certificate, CRL and OCSP references, and their identifiers and digests.
    putImplClass(xadesNamespace, "EncapsulatedTimeStamp", propsPkgPrefix + "EncapsulatedTimeStampImpl");
    putImplClass(xadesNamespace, "CertRefs", propsPkgPrefix + "CertRefsImpl");
    putImplClass(xadesNamespace, "CRLRefs", propsPkgPrefix + "CRLRefsImpl");
    putImplClass(xadesNamespace, "OCSPRefs", propsPkgPrefix + "OCSPRefsImpl");
    putImplClass(xadesNamespace, "OtherRefs", propsPkgPrefix + "OtherRefsImpl");
    putImplClass(xadesNamespace, "CRLRef", propsPkgPrefix + "CRLRefImpl");
    putImplClass(xadesNamespace, "CRLIdentifier", propsPkgPrefix + "CRLIdentifierImpl");
    putImplClass(xadesNamespace, "OCSPRef", propsPkgPrefix + "OCSPRefImpl");
    putImplClass(xadesNamespace, "OCSPIdentifier", propsPkgPrefix + "OCSPIdentifierImpl");
    putImplClass(xadesNamespace, "ResponderID", propsPkgPrefix + "ResponderIDImpl");
    putImplClass(xadesNamespace, "OtherRef", propsPkgPrefix + "OtherRefImpl");
    putImplClass(xadesNamespace, "DigestAlgAndValue", propsPkgPrefix + "DigestAlgAndValueImpl");
    
    // Entries for encapsulated certificate, CRL and OCSP values and the containers that hold them.
    putImplClass(xadesNamespace, "EncapsulatedX509Certificate", propsPkgPrefix + "EncapsulatedX509CertificateImpl");
    putImplClass(xadesNamespace, "OtherCertificate", propsPkgPrefix + "OtherCertificateImpl");
    putImplClass(xadesNamespace, "CRLValues", propsPkgPrefix + "CRLValuesImpl");
    putImplClass(xadesNamespace, "OCSPValues", propsPkgPrefix + "OCSPValuesImpl");
    putImplClass(xadesNamespace, "OtherValues", propsPkgPrefix + "OtherValuesImpl");
    putImplClass(xadesNamespace, "EncapsulatedCRLValue", propsPkgPrefix + "EncapsulatedCRLValueImpl");
    putImplClass(xadesNamespace, "EncapsulatedOCSPValue", propsPkgPrefix + "EncapsulatedOCSPValueImpl");
    putImplClass(xadesNamespace, "OtherValue", propsPkgPrefix + "OtherValueImpl");
    
    putImplClass(xadesNamespace, "AttrAuthoritiesCertValues", propsPkgPrefix + "AttrAuthoritiesCertValuesImpl");
    putImplClass(xadesNamespace, "AttributeRevocationValues", propsPkgPrefix + "AttributeRevocationValuesImpl");
	}
  
  /**
   * The walk starts with s itself, so a signature structure passed in is returned unchanged. Each
   * step moves one level up through getParentStructureOf; for example, if the chain runs property
   * to container to signature, two steps reach the signature. A null s skips the loop and goes
   * straight to the exception.
   */
  protected static XMLSignatureImpl getParentSignatureOf(DOMStructure s) throws XMLSignatureException {
    DOMStructure parent = s;
    while (parent != null && !(parent instanceof XMLSignatureImpl)) {
      parent = getParentStructureOf(parent);
    }
    // Reached when getParentStructureOf returns null before any XMLSignatureImpl appears, meaning
    // s is not nested inside a signature structure.
    if (parent == null) {
      throw new XMLSignatureException("No ancestral Signature found");
    }
    return (XMLSignatureImpl) parent;
  }

  /**
   * Works like getParentSignatureOf but stops at QualifyingPropertiesImpl. A
   * QualifyingPropertiesImpl passed in is returned as is, and a structure with no
   * QualifyingProperties ancestor, or a null argument, ends in the exception.
   */
  protected static QualifyingPropertiesImpl getParentQualifyingPropertiesOf(DOMStructure s) throws XMLSignatureException {
    DOMStructure parent = s;
    while (parent != null && !(parent instanceof QualifyingPropertiesImpl)) {
      parent = getParentStructureOf(parent);
    }
    if (parent == null) {
      throw new XMLSignatureException("No ancestral QualifyingProperties found");
    }
    return (QualifyingPropertiesImpl) parent;
  }
  
  /**
   * Every subclass reports this XAdES namespace unless it overrides the method; the literal
   * repeats the one used for the registrations in the static block.
   */
  @Override
  public String getNamespace() {
    return "http://uri.etsi.org/01903/v1.3.2#";
  }
}
