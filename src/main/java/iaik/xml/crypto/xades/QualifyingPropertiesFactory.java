/*
 * Abstract factory for XAdES qualifying property objects. getInstance resolves an implementation
 * class name, first from the provider's service registered under SERVICE_TYPE and the mechanism
 * type, and else, for "DOM" only, from the built-in DOM class. It creates the class reflectively
 * through its no-argument constructor and then stores the mechanism type and provider in the new
 * instance, where the two getters read them. The String overload looks up an installed provider
 * and delegates. All other methods are abstract creators that the chosen subclass implements.
 */
package iaik.xml.crypto.xades;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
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
 * Factory for the XAdES qualifying properties. An instance is obtained with
 * {@link #getInstance(String, Provider)}; the provider may register the implementation class under
 * the service "QualifyingPropertiesFactory.&lt;mechanism&gt;". For the "DOM" mechanism the DOM
 * implementation of this package is used if the provider registers none.
 */
public abstract class QualifyingPropertiesFactory {

  /** Service type under which providers register implementations. */
  public static final String SERVICE_TYPE = "QualifyingPropertiesFactory";

  /**
   * Loaded by name through Class.forName when a provider registers no service for "DOM".
   */
  private static final String DOM_IMPLEMENTATION =
      "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory";

  /**
   * Both fields are set only by getInstance after construction. A subclass instance created
   * directly with new keeps null for both.
   */
  private String mechanismType_;

  private Provider provider_;

  /**
   * Implementations need a no-argument constructor that getInstance can call reflectively through
   * getDeclaredConstructor().newInstance().
   */
  protected QualifyingPropertiesFactory() {
  }

  /**
   * Returns a factory for the given mechanism type, implemented by (or for) the given provider.
   *
   * @param mechanismType the mechanism type, e.g. "DOM"
   * @param provider the provider
   * @return the factory
   * @throws NullPointerException if an argument is null
   * @throws IllegalArgumentException if no implementation for the mechanism is available
   */
  public static QualifyingPropertiesFactory getInstance(String mechanismType, Provider provider) {
    if (mechanismType == null) {
      throw new NullPointerException("Argument 'mechanismType' must not be null");
    }
    if (provider == null) {
      throw new NullPointerException("Argument 'provider' must not be null");
    }
    String className = null;
    // A registered service takes precedence, even for "DOM".
    Provider.Service service = provider.getService(SERVICE_TYPE, mechanismType);
    if (service != null) {
      className = service.getClassName();
    } else if ("DOM".equals(mechanismType)) {
      className = DOM_IMPLEMENTATION;
    }
    // For example, mechanism "XYZ" with no registered service ends here.
    if (className == null) {
      throw new IllegalArgumentException("Mechanism type '" + mechanismType
          + "' not supported by provider " + provider.getName());
    }
    QualifyingPropertiesFactory factory;
    try {
      // The cast sits inside the try, so a missing class, an inaccessible constructor or a class
      // that is not a QualifyingPropertiesFactory all become an IllegalArgumentException.
      factory = (QualifyingPropertiesFactory) Class.forName(className).getDeclaredConstructor()
          .newInstance();
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot instantiate QualifyingPropertiesFactory '"
          + className + "'. " + e.getMessage(), e);
    }
    // Each call creates a new instance, which is tagged here with the mechanism and provider that
    // selected it.
    factory.mechanismType_ = mechanismType;
    factory.provider_ = provider;
    return factory;
  }

  /**
   * Returns a factory for the given mechanism type, implemented by the named installed provider.
   */
  public static QualifyingPropertiesFactory getInstance(String mechanismType, String provider)
      throws NoSuchProviderException {
    if (provider == null) {
      throw new NullPointerException("Argument 'provider' must not be null");
    }
    // Lookup is by provider name among installed providers. The null check on mechanismType
    // happens in the delegated call.
    Provider p = Security.getProvider(provider);
    if (p == null) {
      throw new NoSuchProviderException("Provider '" + provider + "' not installed");
    }
    return getInstance(mechanismType, p);
  }

  /** Returns the mechanism type of this factory. */
  public final String getMechanismType() {
    return mechanismType_;
  }

  /** Returns the provider of this factory. */
  public final Provider getProvider() {
    return provider_;
  }

  /** Returns whether the given feature is supported. */
  public abstract boolean isFeatureSupported(String feature);

  /** Returns the URI dereferencer of the provider. */
  public abstract URIDereferencer getURIDereferencer();

  // QualifyingProperties and their containers

  public abstract QualifyingProperties newQualifyingProperties(SignedProperties signedProperties,
      String target, String id);

  /**
   * Like the three-argument form, but also takes the unsigned properties container. Target is the
   * value of the QualifyingProperties Target attribute.
   */
  public abstract QualifyingProperties newQualifyingProperties(SignedProperties signedProperties,
      UnsignedProperties unsignedProperties, String target, String id);

  public abstract QualifyingPropertiesReference newQualifyingPropertiesReference(String target,
      List transforms, String id);

  /**
   * Groups the signed signature properties and the signed data object properties under one
   * container with an optional id.
   */
  public abstract SignedProperties newSignedProperties(
      SignedSignatureProperties signedSignatureProperties,
      SignedDataObjectProperties signedDataObjectProperties, String id);

  /**
   * Takes one parameter for each signed signature property, plus the container id.
   */
  public abstract SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
      SigningCertificate signingCertificate, SignaturePolicyIdentifier signaturePolicyIdentifier,
      SignatureProductionPlace signatureProductionPlace, SignerRole signerRole, String id);

  /**
   * Takes each signed data object property kind as a list, so every kind can occur several times.
   */
  public abstract SignedDataObjectProperties newSignedDataObjectProperties(List dataObjectFormats,
      List commitmentTypeIndications, List allDataObjectsTimeStamps,
      List individualDataObjectsTimeStamps, String id);

  public abstract UnsignedProperties newUnsignedProperties(
      UnsignedSignatureProperties unsignedSignatureProperties,
      UnsignedDataObjectProperties unsignedDataObjectProperties, String id);

  /**
   * Full form: a parameter for each unsigned signature property, with lists for countersignatures
   * and the three time-stamp kinds. The shorter overload below takes only countersignatures and an
   * id.
   */
  public abstract UnsignedSignatureProperties newUnsignedSignatureProperties(
      List counterSignatures, List signatureTimeStamps,
      CompleteCertificateRefs completeCertificateRefs,
      CompleteRevocationRefs completeRevocationRefs,
      AttributeCertificateRefs attributeCertificateRefs,
      AttributeRevocationRefs attributeRevocationRefs, List refsOnlyTimeStamps,
      CertificateValues certificateValues, RevocationValues revocationValues,
      AttrAuthoritiesCertValues attrAuthoritiesCertValues,
      AttributeRevocationValues attrRevocationValues, List archiveTimeStamps, String id);

  public abstract UnsignedSignatureProperties newUnsignedSignatureProperties(
      List counterSignatures, String id);

  public abstract UnsignedDataObjectProperties newUnsignedDataObjectProperties(
      List unsignedDataObjectProperties, String id);

  public abstract UnsignedDataObjectProperty newUnsignedDataObjectProperty(List content);

  // signed signature properties

  public abstract SigningTime newSigningTime(Date signingTime);

  public abstract SigningTime newSigningTime();

  /**
   * The list holds CertID objects made by the newCertID methods.
   */
  public abstract SigningCertificate newSigningCertificate(List certIDs);

  /**
   * Three CertID forms: from a certificate to be digested, from a ready digest value plus issuer
   * and serial, or from issuer and serial plus a stream whose octets are digested.
   */
  public abstract CertID newCertID(String uri, X509Certificate certificate,
      DigestMethod digestMethod);

  public abstract CertID newCertID(String uri, DigestMethod digestMethod, byte[] digestValue,
      IssuerSerial issuerSerial);

  public abstract CertID newCertID(String uri, IssuerSerial issuerSerial,
      DigestMethod digestMethod, InputStream digestInput);

  public abstract IssuerSerial newIssuerSerial(String issuerName, BigInteger serialNumber);

  public abstract SignaturePolicyIdentifier newSignaturePolicyIdentifier(
      SignaturePolicyId sigPolicyId);

  public abstract SignaturePolicyIdentifier newSignaturePolicyIdentifier();

  /**
   * Two policy-id forms: this one takes the policy document as Data together with a digest method,
   * while the next takes a ready DigestAlgAndValue.
   */
  public abstract SignaturePolicyId newSignaturePolicyId(ObjectIdentifier sigPolicyId,
      List sigPolicyTransforms, DigestMethod digestMethod, Data policyDocument,
      List sigPolicyQualifiers);

  public abstract SignaturePolicyId newSignaturePolicyId(ObjectIdentifier sigPolicyId,
      List sigPolicyTransforms, DigestAlgAndValue sigPolicyHash, List sigPolicyQualifiers);

  public abstract SigPolicyQualifier newSigPolicyQualifier(List content);

  public abstract SPURI newSPURI(String spURI);

  public abstract SPUserNotice newSPUserNotice(String explicitText, NoticeRef noticeRef);

  public abstract NoticeRef newNoticeRef(String organization, List noticeNumbers);

  public abstract SignatureProductionPlace newSignatureProductionPlace(String city,
      String stateOrProvince, String postalCode, String countryName);

  public abstract SignerRole newSignerRole(List claimedRoles, List certifiedRoles);

  public abstract ClaimedRole newClaimedRole(List content);

  /**
   * Takes the DER attribute certificate as given, with an id and an encoding.
   */
  public abstract CertifiedRole newCertifiedRole(byte[] encodedAttributeCertificate, String id,
      String encoding);

  // signed data object properties

  /**
   * Creates a DataObjectFormat. Note the argument order: the object reference (URI of the
   * ds:Reference the format describes) comes last.
   */
  public abstract DataObjectFormat newDataObjectFormat(String description,
      ObjectIdentifier objectIdentifier, String mimeType, String encoding, String objectReference);

  /**
   * The qualifier may be one of the two Identifier.Qualifier values.
   */
  public abstract ObjectIdentifier newObjectIdentifier(String identifier,
      Identifier.Qualifier qualifier, String description, List documentationReferences);

  public abstract CommitmentTypeIndication newCommitmentTypeIndication(
      ObjectIdentifier commitmentTypeId, List objectReferences, List commitmentTypeQualifiers);

  public abstract CommitmentTypeQualifier newCommitmentTypeQualifer(List content);

  /**
   * Each time-stamp kind has two overloads, one without and one with a list of Include objects
   * naming the time-stamped data.
   */
  public abstract AllDataObjectsTimeStamp newAllDataObjectsTimeStamp(
      CanonicalizationMethod c14nMethod, String id, String tokenId);

  public abstract AllDataObjectsTimeStamp newAllDataObjectsTimeStamp(List includes,
      CanonicalizationMethod c14nMethod, String id, String tokenId);

  public abstract IndividualDataObjectsTimeStamp newIndividualDataObjectsTimeStamp(List includes,
      CanonicalizationMethod c14nMethod, String id, String tokenId);

  public abstract Include newInclude(String uri);

  /**
   * referencedData selects what Include.dereference returns: the data of the ds:Reference with the
   * target Id, or the dereferenced URI.
   */
  public abstract Include newInclude(String uri, boolean referencedData);

  // unsigned signature properties

  public abstract CounterSignature newCounterSignature(XMLSignature counterSignature);

  public abstract CounterSignature newCounterSignature(XMLSignature counterSignature,
      KeySelector keySelector);

  public abstract SignatureTimeStamp newSignatureTimeStamp(CanonicalizationMethod c14nMethod,
      String id, String tokenId);

  public abstract SignatureTimeStamp newSignatureTimeStamp(List includes,
      CanonicalizationMethod c14nMethod, String id, String tokenId);

  public abstract SigAndRefsTimeStamp newSigAndRefsTimeStamp(CanonicalizationMethod c14nMethod,
      String id, String tokenId);

  public abstract SigAndRefsTimeStamp newSigAndRefsTimeStamp(List includes,
      CanonicalizationMethod c14nMethod, String id, String tokenId);

  public abstract RefsOnlyTimeStamp newRefsOnlyTimeStamp(CanonicalizationMethod c14nMethod,
      String id, String tokenId);

  public abstract RefsOnlyTimeStamp newRefsOnlyTimeStamp(List includes,
      CanonicalizationMethod c14nMethod, String id, String tokenId);

  public abstract ArchiveTimeStamp newArchiveTimeStamp(CanonicalizationMethod c14nMethod,
      String id, String tokenId);

  public abstract ArchiveTimeStamp newArchiveTimeStamp(List includes,
      CanonicalizationMethod c14nMethod, String id, String tokenId);

  public abstract CompleteCertificateRefs newCompleteCertificateRefs(List certRefs, String id);

  public abstract AttributeCertificateRefs newAttributeCertificateRefs(List attrCertRefs,
      String id);

  public abstract CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs,
      List otherRefs, String id);

  public abstract AttributeRevocationRefs newAttributeRevocationRefs(List crlRefs,
      List ocspRefs, List otherRefs, String id);

  /**
   * Three CRLRef forms: from a CRL plus a digest method and URI, from an identifier plus a stream
   * to digest, or from an identifier plus a ready digest.
   */
  public abstract CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String uri);

  public abstract CRLRef newCRLRef(CRLIdentifier identifier, DigestMethod digestMethod,
      InputStream digestInput);

  public abstract CRLRef newCRLRef(CRLIdentifier identifier, DigestAlgAndValue digestAlgAndValue);

  public abstract CRLIdentifier newCRLIdentifier(String issuer, Date issueTime, BigInteger number,
      String uri);

  /**
   * The OCSPRef forms mirror the CRLRef ones, taking the DER-encoded OCSP response in the first
   * form.
   */
  public abstract OCSPRef newOCSPRef(byte[] encodedOcspResponse, DigestMethod digestMethod,
      String uri);

  public abstract OCSPRef newOCSPRef(OCSPIdentifier identifier, DigestMethod digestMethod,
      InputStream digestInput);

  public abstract OCSPRef newOCSPRef(OCSPIdentifier identifier,
      DigestAlgAndValue digestAlgAndValue);

  /**
   * The responder is given either by key hash bytes or by a name string.
   */
  public abstract OCSPIdentifier newOCSPIdentifier(byte[] responderKeyHash, Date producedAt,
      String uri);

  public abstract OCSPIdentifier newOCSPIdentifier(String responderName, Date producedAt,
      String uri);

  public abstract OtherRef newOtherRef(List content);

  /**
   * Pairs a digest method with an already computed digest value.
   */
  public abstract DigestAlgAndValue newDigestAlgAndValue(DigestMethod digestMethod, byte[] digest);

  /**
   * The certificates list holds EncapsulatedX509Certificate and OtherCertificate objects.
   */
  public abstract CertificateValues newCertificateValues(List certificates, String id);

  public abstract AttrAuthoritiesCertValues newAttrAuthoritiesCertValues(List certificates,
      String id);

  public abstract EncapsulatedX509Certificate newEncapsulatedX509Certificate(
      X509Certificate certificate, String id, String encoding);

  public abstract OtherCertificate newOtherCerificate(List content);

  /**
   * Each list holds the matching encapsulated objects: CRL values, OCSP values and other values.
   */
  public abstract RevocationValues newRevocationValues(List crlValues, List ocspValues,
      List otherValues, String id);

  public abstract AttributeRevocationValues newAttributeRevocationValues(List crlValues,
      List ocspValues, List otherValues, String id);

  public abstract EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL crl, String id,
      String encoding);

  public abstract EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] encodedOcspResponse,
      String id, String encoding);

  /**
   * The content list is held as an unmodifiable list of XMLStructure objects, as
   * OtherValue.getContent describes.
   */
  public abstract OtherValue newOtherValue(List content);
}
