/*
 * Builds the DOM-backed objects that make up XAdES qualifying properties, one factory method per
 * element type, each passing its arguments on to the matching Impl constructor. Arguments typed as
 * public interfaces are downcast to their Impl classes, so an object built by some other factory
 * implementation fails with ClassCastException, while a null argument passes through the cast
 * unchanged. Objects are built bottom-up: leaf values such as identifiers, references and time
 * stamps first, then the containers that take them, and finally QualifyingProperties. Encoded OCSP
 * responses and attribute certificates are parsed at creation time, and parse failures surface as
 * IllegalArgumentException. The only shared state is a static, lazily filled cache of the
 * transform implementation class.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.asn1.CodingException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CertifiedRole;
import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CommitmentTypeQualifier;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.Include;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.IssuerSerial;
import iaik.xml.crypto.xades.NoticeRef;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.OtherCertificate;
import iaik.xml.crypto.xades.OtherRef;
import iaik.xml.crypto.xades.OtherValue;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesReference;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SPURI;
import iaik.xml.crypto.xades.SPUserNotice;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.impl.dom.properties.AllDataObjectsTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttrAuthoritiesCertValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeCertificateRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CRLIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertifiedRoleImpl;
import iaik.xml.crypto.xades.impl.dom.properties.ClaimedRoleImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeIndicationImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeQualifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CompleteCertificateRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CompleteRevocationRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.DataObjectFormatImpl;
import iaik.xml.crypto.xades.impl.dom.properties.DigestAlgAndValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.IncludeImpl;
import iaik.xml.crypto.xades.impl.dom.properties.IndividualDataObjectsTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.IssuerSerialImpl;
import iaik.xml.crypto.xades.impl.dom.properties.NoticeRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.ObjectIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherCertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesReferenceImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RefsOnlyTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SPURIImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SPUserNoticeImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigPolicyHashImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigPolicyQualifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignatureProductionPlaceImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignatureTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedDataObjectPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedSignaturePropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignerRoleImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertyImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * Concrete factory for the DOM implementation; every creation method returns a fresh object and
 * keeps no reference to it, so one instance can build any number of property trees.
 */
public class QualifyingPropertiesFactory extends iaik.xml.crypto.xades.QualifyingPropertiesFactory {
  
  /**
   * Cached Class of the transform implementation, null until newQualifyingPropertiesReference
   * first needs it; it is package-visible and static, so all instances share one value.
   */
  static Class transformImplClass;

  /**
   * Full form that sets every child of UnsignedSignatureProperties at once; the List parameters
   * are passed through as given, whereas the single-valued containers must be instances of their
   * Impl types or null.
   */
  public UnsignedSignatureProperties newUnsignedSignatureProperties(
    List counterSignatures, List signatureTimeStamps, 
    CompleteCertificateRefs completeCertificateRefs, 
    CompleteRevocationRefs completeRevocationRefs,
    AttributeCertificateRefs attributeCertificateRefs, 
    AttributeRevocationRefs attributeRevocationRefs,
    List refsOnlyTimeStamps, CertificateValues certificateValues, 
    RevocationValues revocationValues, 
    AttrAuthoritiesCertValues attrAuthoritiesCertValues, 
    AttributeRevocationValues attrRevocationValues,
    List archiveTimeStamps, String id)
  {
    // Each non-list argument is cast before the call, so a foreign implementation of, say,
    // CompleteCertificateRefs fails here with ClassCastException rather than later during
    // marshalling.
    return new UnsignedSignaturePropertiesImpl(
      counterSignatures, signatureTimeStamps, 
      (CompleteCertificateRefsImpl)completeCertificateRefs, 
      (CompleteRevocationRefsImpl)completeRevocationRefs,
      (AttributeCertificateRefsImpl)attributeCertificateRefs, 
      (AttributeRevocationRefsImpl)attributeRevocationRefs,
      refsOnlyTimeStamps, (CertificateValuesImpl)certificateValues,
      (RevocationValuesImpl)revocationValues,
      (AttrAuthoritiesCertValuesImpl)attrAuthoritiesCertValues, 
      (AttributeRevocationValuesImpl)attrRevocationValues,
      archiveTimeStamps, id);
    
  }


  /**
   * Short form for the common case of adding only counter signatures to an unsigned block.
   */
  public UnsignedSignatureProperties newUnsignedSignatureProperties(List counterSignatures, String id)
  {
    // The eleven nulls fill, in order, signature time stamps, the four ref containers, refs-only
    // time stamps, the three value containers, attribute revocation values and archive time
    // stamps, matching the parameter order of the full form above.
    return new UnsignedSignaturePropertiesImpl(counterSignatures, null, null, 
      null, null, null, null, null, null, null, null, null, id);
  }


  /**
   * Wraps the two unsigned containers; either may be null when only one kind of unsigned property
   * is present.
   */
  public UnsignedProperties newUnsignedProperties(
    UnsignedSignatureProperties unsignedSignatureProperties, 
    UnsignedDataObjectProperties unsignedDataObjectProperties, String id)
  {
    // Both containers must come from this factory's own Impl classes because of the casts.
    return new UnsignedPropertiesImpl(
      (UnsignedSignaturePropertiesImpl)unsignedSignatureProperties, 
      (UnsignedDataObjectPropertiesImpl)unsignedDataObjectProperties, id);
  }


  /**
   * The content list is handed over untouched; its element types are checked, if at all, by the
   * Impl constructor.
   */
  public UnsignedDataObjectProperty newUnsignedDataObjectProperty(List content) 
  {
    return new UnsignedDataObjectPropertyImpl(content);
  }

  /**
   * Groups the UnsignedDataObjectProperty instances built by the method above under one optional
   * id.
   */
  public UnsignedDataObjectProperties newUnsignedDataObjectProperties(List unsignedDataObjectProperties, 
    String id) 
  {
    return new UnsignedDataObjectPropertiesImpl(unsignedDataObjectProperties, id);
  }


  /**
   * Uses the caller's date as the claimed signing time, unchanged.
   */
  public SigningTime newSigningTime(Date signingTime) {
    return new SigningTimeImpl(signingTime);
  }


  /**
   * Captures the current system clock at the moment of this call, so the time recorded is creation
   * time of this object, not the later time the signature is computed.
   */
  public SigningTime newSigningTime() {
    return new SigningTimeImpl(new Date());
  }


  /**
   * The list is expected to hold CertID objects, such as those returned by the newCertID methods
   * further down.
   */
  public SigningCertificate newSigningCertificate(List certs) {
    return new SigningCertificateImpl(certs);
  }


  /**
   * Either list may be null when the signer declares only claimed or only certified roles; see
   * newClaimedRole and newCertifiedRole for their elements.
   */
  public SignerRole newSignerRole(List claimedRoles, List certifiedRoles)
  {
    return new SignerRoleImpl(claimedRoles, certifiedRoles);
  }


  /**
   * Assembles the signed signature block from the single-valued properties built by the methods
   * above; unused properties are passed as null.
   */
  public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
    SigningCertificate signingCertificate,
    SignaturePolicyIdentifier signaturePolicyIdentifier,
    SignatureProductionPlace signatureProductionPlace,
    SignerRole signerRole, String id)
  {
    // Every argument is cast to its Impl class, so all five properties must originate from this
    // factory or be null.
    return new SignedSignaturePropertiesImpl(
      (SigningTimeImpl)signingTime, 
      (SigningCertificateImpl)signingCertificate,
      (SignaturePolicyIdentifierImpl)signaturePolicyIdentifier,
      (SignatureProductionPlaceImpl)signatureProductionPlace,
      (SignerRoleImpl)signerRole, id);
  }


  /**
   * Second level of the signed tree: takes the outputs of newSignedSignatureProperties and
   * newSignedDataObjectProperties.
   */
  public SignedProperties newSignedProperties(
    SignedSignatureProperties signedSignatureProperties, 
    SignedDataObjectProperties signedDataObjectProperties, String id) 
  {
    return new SignedPropertiesImpl(
      (SignedSignaturePropertiesImpl)signedSignatureProperties, 
      (SignedDataObjectPropertiesImpl)signedDataObjectProperties, id);
  }

  
  /**
   * All four lists are forwarded as given; elements typically come from newDataObjectFormat,
   * newCommitmentTypeIndication and the two data-object time stamp methods.
   */
  public SignedDataObjectProperties newSignedDataObjectProperties(
    List dataObjectFormats, List commitmentTypeIndications, 
    List allDataObjectsTimeStamps,
    List individualDataObjectsTimeStamps, String id)
  {
    return new SignedDataObjectPropertiesImpl(dataObjectFormats, commitmentTypeIndications,
      allDataObjectsTimeStamps, individualDataObjectsTimeStamps, id);
  }


  /**
   * Variant without explicit Include elements; it differs from the overload below only by passing
   * null as the include list.
   */
  public SignatureTimeStamp newSignatureTimeStamp(CanonicalizationMethod c14nMethod, 
    String id, String tokenId) 
  {
    return new SignatureTimeStampImpl(null, (CanonicalizationMethodImpl)c14nMethod, 
      id, tokenId);
  }

  
  /**
   * Includes name, by URI, the parts covered by the time stamp; tokenId is passed on unchanged for
   * the time stamp token.
   */
  public SignatureTimeStamp newSignatureTimeStamp(List includes, 
    CanonicalizationMethod c14nMethod, String id, String tokenId) 
  {
    return new SignatureTimeStampImpl(includes,(CanonicalizationMethodImpl)c14nMethod, 
      id, tokenId);
  }


  /**
   * Any of the four address parts may be supplied as null; they are forwarded unchanged.
   */
  public SignatureProductionPlace newSignatureProductionPlace(String city, 
    String stateOrProvince, String postalCode, String countryName)  
  {
    return new SignatureProductionPlaceImpl(city, stateOrProvince, postalCode, countryName);
  }


  /**
   * Explicit policy form; the SignaturePolicyId is passed without casting, unlike most other
   * arguments in this class.
   */
  public SignaturePolicyIdentifier newSignaturePolicyIdentifier(SignaturePolicyId sigPolicyId) {
    return new SignaturePolicyIdentifierImpl(sigPolicyId);
  }

  
  /**
   * Passing null as the policy id yields the implied-policy form of the identifier.
   */
  public SignaturePolicyIdentifier newSignaturePolicyIdentifier() {
    return new SignaturePolicyIdentifierImpl(null);
  }


  /**
   * Variant in which the policy hash is computed from the given policy document using the given
   * digest method, both handed to the Impl constructor.
   */
  public SignaturePolicyId newSignaturePolicyId(ObjectIdentifier sigPolicyId, 
    List sigPolicyTransforms, DigestMethod digestMethod, Data policyDocument, List sigPolicyQualifiers)
  {
    return new SignaturePolicyIdImpl(
      (ObjectIdentifierImpl)sigPolicyId, sigPolicyTransforms, 
      (DigestMethodImpl)digestMethod, policyDocument, sigPolicyQualifiers);
  }


  /**
   * Variant for a precomputed policy hash: no policy document is needed because the digest value
   * is already known.
   */
  public SignaturePolicyId newSignaturePolicyId(ObjectIdentifier sigPolicyId, 
    List sigPolicyTransforms, DigestAlgAndValue sigPolicyHash, List sigPolicyQualifiers)
  {
    // Copies the digest method and value out of the caller's DigestAlgAndValue into a dedicated
    // hash object; a null sigPolicyHash throws NullPointerException here, and its digest method
    // must be a DigestMethodImpl.
    SigPolicyHashImpl sigPolicyHashImpl = new SigPolicyHashImpl(
      (DigestMethodImpl)sigPolicyHash.getDigestMethod(),
      sigPolicyHash.getDigestValue());   
   
    return new SignaturePolicyIdImpl(
      (ObjectIdentifierImpl)sigPolicyId, sigPolicyTransforms, 
      sigPolicyHashImpl, sigPolicyQualifiers);
  }


  /**
   * Content list is forwarded as given; SPURI and SPUserNotice objects from the two methods below
   * are typical elements.
   */
  public SigPolicyQualifier newSigPolicyQualifier(List content)
  {
    return new SigPolicyQualifierImpl(content);
  }


  /**
   * Same pattern as the other time stamp factories: the include-free form passes null as the
   * include list.
   */
  public SigAndRefsTimeStamp newSigAndRefsTimeStamp(CanonicalizationMethod c14nMethod, 
    String id, String tokenId) 
  {
    return new SigAndRefsTimeStampImpl(null, (CanonicalizationMethodImpl)c14nMethod, 
      id, tokenId);
  }

  
  /**
   * Include-bearing form of the signature-and-references time stamp.
   */
  public SigAndRefsTimeStamp newSigAndRefsTimeStamp(List includes, 
    CanonicalizationMethod c14nMethod, String id, String tokenId) 
  {
    return new SigAndRefsTimeStampImpl(includes, (CanonicalizationMethodImpl)c14nMethod, 
      id, tokenId);
  }


  /**
   * Unlike most methods here, the NoticeRef is forwarded without a cast to its Impl class.
   */
  public SPUserNotice newSPUserNotice(String explicitText, NoticeRef noticeRef)
  {
    return new SPUserNoticeImpl(explicitText, noticeRef);
  }


  public SPURI newSPURI(String spURI)
  {
    return new SPURIImpl(spURI);
  }


  /**
   * The three lists hold the encapsulated CRL values, OCSP values and other values built by the
   * methods further below.
   */
  public RevocationValues newRevocationValues(List encapsulatedCRLValues, 
    List encapsulatedOCSPValues, List otherValues, String id)
  {
    return new RevocationValuesImpl(encapsulatedCRLValues, 
      encapsulatedOCSPValues, otherValues, id);
  }


  /**
   * Include-free form of the refs-only time stamp; null is passed for the include list.
   */
  public RefsOnlyTimeStamp newRefsOnlyTimeStamp(CanonicalizationMethod c14nMethod, 
    String id, String tokenId) 
  {
    return new RefsOnlyTimeStampImpl(null, (CanonicalizationMethodImpl)c14nMethod, 
      id, tokenId);
  }

  
  /**
   * Include-bearing form of the refs-only time stamp.
   */
  public RefsOnlyTimeStamp newRefsOnlyTimeStamp(List includes, 
    CanonicalizationMethod c14nMethod, String id, String tokenId) 
  {
    return new RefsOnlyTimeStampImpl(includes, (CanonicalizationMethodImpl)c14nMethod, 
      id, tokenId);
  }
  
  
  /**
   * Builds a reference to qualifying properties kept elsewhere, with an optional transform chain.
   */
  public QualifyingPropertiesReference newQualifyingPropertiesReference(String target, 
    List transforms, String id) 
  {
    // The transforms are copied into a new list via Utils.copyList together with the transform
    // Impl class; that class is loaded by name on the first call and cached in transformImplClass,
    // so later calls skip the lookup.
    return new QualifyingPropertiesReferenceImpl(
      target, Utils.copyList(transforms, transformImplClass != null ? 
        transformImplClass : (transformImplClass = loadClass("iaik.xml.crypto.dsig.TransformImpl"))), id);
  }

  
  /**
   * Signed-only form: null is passed for the unsigned block, as when a signature is first created
   * before any unsigned properties exist.
   */
  public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties,
    String target, String id)
  {
    return new QualifyingPropertiesImpl((SignedPropertiesImpl)signedProperties, null, target, id);
  }


  /**
   * The UnsignedProperties block is cast to UnsignedPropertiesImpl.
   */
  public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties,
    UnsignedProperties unsignedProperties, String target, String id) throws NullPointerException
  {
    // Root of the tree, tying signed and unsigned blocks to the signature named by target.
    return new QualifyingPropertiesImpl((SignedPropertiesImpl)signedProperties, 
      (UnsignedPropertiesImpl) unsignedProperties, target, id);
  }


	/**
	 * Content list forwarded without checks of its own.
	 */
	@Override
	public OtherValue newOtherValue(List content) {
		return new OtherValueImpl(content);
	}


	/**
	 * Content list forwarded without checks of its own.
	 */
	@Override
	public OtherRef newOtherRef(List content) {
		return new OtherRefImpl(content);
	}


	/**
	 * Content list forwarded without checks of its own.
	 */
	@Override
	public OtherCertificate newOtherCerificate(List content) {
		return new OtherCertificateImpl(content);
	}


	/**
	 * The qualifier and documentation references are forwarded unchanged with the identifier
	 * string.
	 */
	@Override
	public ObjectIdentifier newObjectIdentifier(String identifier, Identifier.Qualifier qualifier, 
		String description, List documentationReferences) 
	{
		return new ObjectIdentifierImpl(identifier, qualifier, description, documentationReferences);
	}


	/**
	 * Takes the DER bytes of a whole OCSP response and lets the Impl derive the reference data
	 * from the parsed response.
	 */
	@Override
	public OCSPRef newOCSPRef(byte[] encodedOcspResponse, DigestMethod digestMethod, 
		String uri) 
	{
    // Parsing happens before the Impl is built, so a malformed response fails immediately in this
    // method.
    OCSPResponse ocspResponse;
    try {
    	// UnknownResponseException and CodingException are the two failure kinds handled; each is
    	// rethrown unchecked with the parser's message appended.
    	ocspResponse = new OCSPResponse(encodedOcspResponse);
    } catch (UnknownResponseException e) {
      throw new IllegalArgumentException("Argument 'ocspResponse' is of an unsupported " +
        "OCSPResponse type. " + e.getMessage());
    } catch (CodingException e) {
      throw new IllegalArgumentException("Argument 'ocspResponse' is not a valid DER " +
        "encoded OCSPResponse. " + e.getMessage());
    }
	  
		// The parsed response and the cast digest method reach the Impl; uri is forwarded
		// unchanged.
		return new OCSPRefImpl(ocspResponse, (DigestMethodImpl)digestMethod, uri);
	}


	/**
	 * Variant for an existing identifier: the digest is to be computed from the bytes read from
	 * digestInput using the given method.
	 */
	@Override
	public OCSPRef newOCSPRef(OCSPIdentifier identifier, DigestMethod digestMethod, 
		InputStream digestInput) 
	{
		// Both the identifier and digest method must be this factory's Impl types.
		return new OCSPRefImpl((OCSPIdentifierImpl)identifier, (DigestMethodImpl)digestMethod, 
			digestInput);
	}


	/**
	 * Variant with a precomputed digest, so no input stream is needed.
	 */
	@Override
	public OCSPRef newOCSPRef(OCSPIdentifier identifier, DigestAlgAndValue digestAlgAndValue) 
	{
		return new OCSPRefImpl((OCSPIdentifierImpl)identifier, (DigestAlgAndValueImpl)digestAlgAndValue);
	}


	/**
	 * Identifies the responder by a hash of its key; the overload below uses its name instead.
	 */
	@Override
	public OCSPIdentifier newOCSPIdentifier(byte[] responderKeyHash, Date producedAt, String uri) 
	{
		return new OCSPIdentifierImpl(responderKeyHash, producedAt, uri);
	}


	/**
	 * Identifies the responder by name rather than key hash.
	 */
	@Override
	public OCSPIdentifier newOCSPIdentifier(String responderName, Date producedAt, String uri) 
	{
		return new OCSPIdentifierImpl(responderName, producedAt, uri);
	}


	/**
	 * The list of notice numbers is forwarded as given.
	 */
	@Override
	public NoticeRef newNoticeRef(String organization, List noticeNumbers) {
		return new NoticeRefImpl(organization, noticeNumbers);
	}


	/**
	 * Issuer name string and serial number are forwarded unchanged.
	 */
	@Override
	public IssuerSerial newIssuerSerial(String issuer, BigInteger serialNumber) {
		return new IssuerSerialImpl(issuer,serialNumber);
	}


	/**
	 * Unlike the other time stamp factories, this one has only an include-bearing form, since an
	 * individual time stamp names the data objects it covers.
	 */
	@Override
	public IndividualDataObjectsTimeStamp newIndividualDataObjectsTimeStamp(List includes,
		CanonicalizationMethod c14nMethod, String id, String tokenId) 
	{
    return new IndividualDataObjectsTimeStampImpl(includes, 
    	(CanonicalizationMethodImpl)c14nMethod, id, tokenId);
	}


	/**
	 * The referencedData flag is passed on together with the URI.
	 */
	@Override
	public Include newInclude(String uri, boolean referencedData) {
		return new IncludeImpl(uri, referencedData);
	}


	/**
	 * One-argument form; the Impl constructor decides the value used in place of the omitted
	 * referencedData flag.
	 */
	@Override
	public Include newInclude(String uri) {
		return new IncludeImpl(uri);
	}


	/**
	 * Certificate object, id and encoding name are forwarded unchanged.
	 */
	@Override
	public EncapsulatedX509Certificate newEncapsulatedX509Certificate(X509Certificate certificate, String id,
		String encoding)
	{
		return new EncapsulatedX509CertificateImpl(certificate, id, encoding);
	}


	/**
	 * Same eager parsing as newOCSPRef: the bytes must form a DER OCSP response of a supported
	 * type.
	 */
	@Override
	public EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] encodedOcspResponse, String id, String encoding) 
	{
    OCSPResponse ocspResponse;
    try {
    	// Either failure is turned into IllegalArgumentException whose message includes the
    	// parser's text.
    	ocspResponse = new OCSPResponse(encodedOcspResponse);
    } catch (UnknownResponseException e) {
      throw new IllegalArgumentException("Argument 'ocspResponse' is of an unsupported " +
        "OCSPResponse type. " + e.getMessage());
    } catch (CodingException e) {
      throw new IllegalArgumentException("Argument 'ocspResponse' is not a valid DER " +
        "encoded OCSPResponse. " + e.getMessage());
    }
	  
	  // Only the parsed response is kept, not the raw byte array.
	  return new EncapsulatedOCSPValueImpl(ocspResponse, id, encoding);
	}


	/**
	 * The CRL object, id and encoding name are forwarded unchanged.
	 */
	@Override
	public EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL crl, String id, String encoding) 
	{
		return new EncapsulatedCRLValueImpl(crl, id, encoding);
	}


	/**
	 * Pairs a digest method, which must be a DigestMethodImpl, with an already computed digest
	 * value.
	 */
	@Override
	public DigestAlgAndValue newDigestAlgAndValue(DigestMethod digestMethod, byte[] digest) 
	{
		return new DigestAlgAndValueImpl((DigestMethodImpl)digestMethod, digest);
	}


	/**
	 * Only the object identifier is cast; the strings are forwarded unchanged.
	 */
	@Override
	public DataObjectFormat newDataObjectFormat(String description, 
		ObjectIdentifier objectIdentifier, String mimeType, 
		String encoding, String objectReference)
	{
    return new DataObjectFormatImpl(
    	description, (ObjectIdentifierImpl)objectIdentifier, 
    	mimeType, encoding, objectReference);
  }


	/**
	 * Wraps an existing XML signature as a counter signature; the key selector is handed to the
	 * Impl alongside it.
	 */
	@Override
	public CounterSignature newCounterSignature(XMLSignature counterSignature,
		KeySelector keySelector) 
	{
		return new CounterSignatureImpl((XMLSignatureImpl)counterSignature, keySelector);
	}


	/**
	 * Same as the overload above but without a key selector; the signature must still be an
	 * XMLSignatureImpl.
	 */
	@Override
	public CounterSignature newCounterSignature(XMLSignature counterSignature) {
		return new CounterSignatureImpl((XMLSignatureImpl)counterSignature);
	}


	/**
	 * The three lists hold references made by newCRLRef, newOCSPRef and newOtherRef.
	 */
	@Override
	public CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs, 
		List otherRefs, String id) 
	{
		return new CompleteRevocationRefsImpl(crlRefs, ocspRefs, otherRefs, id);
	}


	/**
	 * The list is expected to hold CertID objects built by the newCertID methods.
	 */
	@Override
  public CompleteCertificateRefs newCompleteCertificateRefs(List certRefs, String id) {
    return new CompleteCertificateRefsImpl(certRefs, id);
  }


	/**
	 * Content list forwarded as given.
	 */
	@Override
  public CommitmentTypeQualifier newCommitmentTypeQualifer(List content) {
    return new CommitmentTypeQualifierImpl(content);
  }


	/**
	 * Only the commitment type id is cast; both lists are forwarded as given.
	 */
	@Override
  public CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier commitmentTypeId, 
  	List objectReferences, List commitmentTypeQualifiers) 
  {
    return new CommitmentTypeIndicationImpl(
    	(ObjectIdentifierImpl)commitmentTypeId, objectReferences, commitmentTypeQualifiers);
  }


	/**
	 * Content list forwarded as given.
	 */
	@Override
  public ClaimedRole newClaimedRole(List content) {
    return new ClaimedRoleImpl(content);
  }


	/**
	 * Takes the DER bytes of an attribute certificate and parses them here, so invalid input is
	 * rejected on creation.
	 */
	@Override
  public CertifiedRole newCertifiedRole(byte[] encodedAttributeCertificate, String id, String encoding) 
  {
    AttributeCertificate attributeCertificate;
    try {
      // A CertificateException from parsing becomes IllegalArgumentException, keeping the parser's
      // message.
      attributeCertificate = new AttributeCertificate(encodedAttributeCertificate);
    } catch (CertificateException e) {
      throw new IllegalArgumentException("Argument 'attributeCertificate' is not a valid " +
        "DER encoded attribute certificate. " + e.getMessage());
    }
    // Only the parsed certificate is passed on; id and encoding go to the Impl unchanged.
    return new CertifiedRoleImpl(attributeCertificate, id, encoding);
  }


	@Override
  public CertificateValues newCertificateValues(List encapsulatedCertificates, String id) {
    return new CertificateValuesImpl(encapsulatedCertificates, id);
  }


	/**
	 * Form with a precomputed digest value and explicit issuer and serial.
	 */
	@Override
  public CertID newCertID(String uri, DigestMethod digestMethod, 
  	byte[] digestValue, IssuerSerial issuerSerial) 
  {
    return new CertIDImpl(uri, (DigestMethodImpl)digestMethod, digestValue, 
    	(IssuerSerialImpl)issuerSerial);
  }


	/**
	 * Form that hands the certificate itself and the digest method to the Impl, which derives the
	 * reference data from the certificate.
	 */
	@Override
  public CertID newCertID(String uri, X509Certificate certificate, DigestMethod digestMethod) {
    return new CertIDImpl(uri, certificate, (DigestMethodImpl)digestMethod);
  }


	/**
	 * Form that gives issuer and serial directly and supplies the bytes to digest through
	 * digestInput.
	 */
	@Override
  public CertID newCertID(String uri, IssuerSerial issuerSerial, DigestMethod digestMethod, 
  	InputStream digestInput) 
  {
    return new CertIDImpl(uri, (IssuerSerialImpl)issuerSerial, (DigestMethodImpl)digestMethod, 
    	digestInput);
  }


	/**
	 * Builds a CRL reference from the CRL object itself; the digest method must be a
	 * DigestMethodImpl.
	 */
	@Override
	public CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri) {
		return new CRLRefImpl(crl, (DigestMethodImpl)digestMethod, uri);
	}


	/**
	 * Builds a CRL reference from an identifier plus a stream of bytes to digest with the given
	 * method.
	 */
	@Override
	public CRLRef newCRLRef(CRLIdentifier identifier, DigestMethod digestMethod, InputStream digestInput) 
	{
		return new CRLRefImpl((CRLIdentifierImpl)identifier, (DigestMethodImpl)digestMethod, 
			digestInput);
	}


	/**
	 * Variant with an identifier and a precomputed digest.
	 */
	@Override
	public CRLRef newCRLRef(CRLIdentifier identifier, DigestAlgAndValue digestAlgAndValue) {
		return new CRLRefImpl((CRLIdentifierImpl)identifier, (DigestAlgAndValueImpl)digestAlgAndValue);
	}


	/**
	 * Issuer, issue time, CRL number and URI are forwarded unchanged.
	 */
	@Override
  public CRLIdentifier newCRLIdentifier(String issuer, Date issueTime, 
  	BigInteger number, String uri) 
  {
    return new CRLIdentifierImpl(issuer, issueTime, number, uri);
  }


  /**
   * The three lists are forwarded unchanged for attribute revocation values.
   */
  @Override
  public AttributeRevocationValues newAttributeRevocationValues(List crlValues, 
  	List ocspValues, List otherAttributeRevocationValues, String id) 
  {
    return new AttributeRevocationValuesImpl(
    	crlValues, ocspValues, otherAttributeRevocationValues, id);
  }


  /**
   * The three lists are forwarded unchanged for attribute revocation references.
   */
  @Override
  public AttributeRevocationRefs newAttributeRevocationRefs(List crlRefs, 
  	List ocspRefs, List otherRefs, String id) 
  {
    return new AttributeRevocationRefsImpl(crlRefs, ocspRefs, otherRefs, id);
  }


  /**
   * The list is forwarded as given, like newCompleteCertificateRefs but for attribute
   * certificates.
   */
  @Override
  public AttributeCertificateRefs newAttributeCertificateRefs(List attrCertRefs, String id) {
    return new AttributeCertificateRefsImpl(attrCertRefs, id);
  }


  /**
   * The list of encapsulated certificates is forwarded as given.
   */
  @Override
  public AttrAuthoritiesCertValues newAttrAuthoritiesCertValues(List encapsulatedCertificates, 
  	String id) 
  {
    return new AttrAuthoritiesCertValuesImpl(encapsulatedCertificates, id);
  }


  /**
   * Include-free archive time stamp; null is passed for the include list.
   */
  @Override
  public ArchiveTimeStamp newArchiveTimeStamp(CanonicalizationMethod c14nMethod, String id, String tokenId) {
    return new ArchiveTimeStampImpl(null, (CanonicalizationMethodImpl)c14nMethod, id, tokenId);
  }


  /**
   * Include-bearing archive time stamp.
   */
  @Override
  public ArchiveTimeStamp newArchiveTimeStamp(List includes, CanonicalizationMethod c14nMethod, 
  	String id, String tokenId) 
  {
    return new ArchiveTimeStampImpl(includes, (CanonicalizationMethodImpl)c14nMethod, id, tokenId);
  }


  /**
   * Include-free form of the all-data-objects time stamp.
   */
  @Override
  public AllDataObjectsTimeStamp newAllDataObjectsTimeStamp(CanonicalizationMethod c14nMethod, 
  	String id, String tokenId) 
  {
    return new AllDataObjectsTimeStampImpl(null, (CanonicalizationMethodImpl)c14nMethod, id, tokenId);
  }


  /**
   * Include-bearing form of the all-data-objects time stamp.
   */
  @Override
  public AllDataObjectsTimeStamp newAllDataObjectsTimeStamp(List includes, 
  	CanonicalizationMethod c14nMethod, String id, String tokenId) 
  {
    return new AllDataObjectsTimeStampImpl(includes, (CanonicalizationMethodImpl)c14nMethod, id, tokenId);
  }


	/**
	 * Answers false for every feature name, including null, without examining the argument.
	 */
	@Override
	public boolean isFeatureSupported(String feature) {
		return false;
	}


  /**
   * Returns the dereferencer held by the provider this factory was obtained from.
   */
  public URIDereferencer getURIDereferencer()
  {
    // The provider must be an XSecProvider; any other provider type makes this cast throw
    // ClassCastException.
    return ((XSecProvider)getProvider()).getURIDereferencer();
  }


  /**
   * Loads the class with the specified name.
   * 
   * @param className The name of the class.
   * @return The class.
   * @throws NoClassDefFoundError if the class of the name specified is not found.
   */     
  static Class loadClass(String className) {
    // Class.forName resolves the name through the class loader that loaded this class and also
    // initializes the loaded class.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      // The checked ClassNotFoundException is rethrown as an Error, so callers such as
      // newQualifyingPropertiesReference need no throws clause, and a failed lookup leaves
      // transformImplClass null.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
