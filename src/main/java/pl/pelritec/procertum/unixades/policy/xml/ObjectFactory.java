/*
 * Registers the bound classes of this package with JAXB. Creating a JAXBContext from the package
 * name loads this registry, and the return types of its creation methods tell JAXB which classes
 * to bind. Each method simply returns a new instance with no arguments. What is set on that
 * instance comes only from the class's own field initializers, so most fields start as null until
 * a setter or unmarshalling fills them.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the classes of this package; its presence lets a JAXBContext be created for the
 * package name "pl.pelritec.procertum.unixades.policy.xml".
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Public no-argument constructor, so the registry can be instantiated reflectively.
     */
    public ObjectFactory() {
    }

    public SignaturePolicy createSignaturePolicy() {
        return new SignaturePolicy();
    }

    public AcceptablePoliciesListType createAcceptablePoliciesListType() {
        return new AcceptablePoliciesListType();
    }

    public AlgAndLengthType createAlgAndLengthType() {
        return new AlgAndLengthType();
    }

    public AlgConstraintsListType createAlgConstraintsListType() {
        return new AlgConstraintsListType();
    }

    public AlgorithmConstraintSetType createAlgorithmConstraintSetType() {
        return new AlgorithmConstraintSetType();
    }

    /**
     * In a new AnyType the otherAttributes map already exists as an empty HashMap, while the
     * content list stays null until the first getContent() call creates it.
     */
    public AnyType createAnyType() {
        return new AnyType();
    }

    public CRLIdentifierType createCRLIdentifierType() {
        return new CRLIdentifierType();
    }

    /**
     * In a new CertIDListType the cert list stays null until getCert() creates it. Callers of
     * getCert() therefore see an empty list whether the list was never touched or has no Cert
     * entries.
     */
    public CertIDListType createCertIDListType() {
        return new CertIDListType();
    }

    public CertificateRevReqType createCertificateRevReqType() {
        return new CertificateRevReqType();
    }

    public CertificateTrustPointType createCertificateTrustPointType() {
        return new CertificateTrustPointType();
    }

    public CertificateTrustTreesType createCertificateTrustTreesType() {
        return new CertificateTrustTreesType();
    }

    public CommitmentRuleType createCommitmentRuleType() {
        return new CommitmentRuleType();
    }

    public CommitmentRulesListType createCommitmentRulesListType() {
        return new CommitmentRulesListType();
    }

    public CommitmentType createCommitmentType() {
        return new CommitmentType();
    }

    public CommonRulesType createCommonRulesType() {
        return new CommonRulesType();
    }

    public CompleteCertificateRefsType createCompleteCertificateRefsType() {
        return new CompleteCertificateRefsType();
    }

    public DeltaTimeType createDeltaTimeType() {
        return new DeltaTimeType();
    }

    public DocumentationReferencesType createDocumentationReferencesType() {
        return new DocumentationReferencesType();
    }

    public EncapsulatedPKIDataType createEncapsulatedPKIDataType() {
        return new EncapsulatedPKIDataType();
    }

    public GeneralSubTreeType createGeneralSubTreeType() {
        return new GeneralSubTreeType();
    }

    public GeneralSubTreesListType createGeneralSubTreesListType() {
        return new GeneralSubTreesListType();
    }

    public IdentifierType createIdentifierType() {
        return new IdentifierType();
    }

    public NameConstraintsType createNameConstraintsType() {
        return new NameConstraintsType();
    }

    public OCSPIdentifierType createOCSPIdentifierType() {
        return new OCSPIdentifierType();
    }

    /**
     * The Identifier child is required, but a new instance leaves it null; the caller must set it
     * for marshalled output to contain that element.
     */
    public ObjectIdentifierType createObjectIdentifierType() {
        return new ObjectIdentifierType();
    }

    public PolicyConstraintsType createPolicyConstraintsType() {
        return new PolicyConstraintsType();
    }

    public QPropertiesListType createQPropertiesListType() {
        return new QPropertiesListType();
    }

    public RevocationReqType createRevocationReqType() {
        return new RevocationReqType();
    }

    public RoleConstraintsType createRoleConstraintsType() {
        return new RoleConstraintsType();
    }

    public RoleTrustConditionType createRoleTrustConditionType() {
        return new RoleTrustConditionType();
    }

    public SelectedCommitmentType createSelectedCommitmentType() {
        return new SelectedCommitmentType();
    }

    public SelectedCommitmentTypeList createSelectedCommitmentTypeList() {
        return new SelectedCommitmentTypeList();
    }

    public SignPolExtensionsListType createSignPolExtensionsListType() {
        return new SignPolExtensionsListType();
    }

    public SignPolicyInfoType createSignPolicyInfoType() {
        return new SignPolicyInfoType();
    }

    public SignatureValidationPolicyType createSignatureValidationPolicyType() {
        return new SignatureValidationPolicyType();
    }

    public SignerAndVerifierRulesType createSignerAndVerifierRulesType() {
        return new SignerAndVerifierRulesType();
    }

    /**
     * Both mandated property lists are required children, yet a new instance leaves them null
     * until they are set.
     */
    public SignerRulesType createSignerRulesType() {
        return new SignerRulesType();
    }

    public SigningCertTrustConditionType createSigningCertTrustConditionType() {
        return new SigningCertTrustConditionType();
    }

    public TimePeriodType createTimePeriodType() {
        return new TimePeriodType();
    }

    /**
     * Every child of this type is optional, so an empty new instance already matches the schema.
     */
    public TimeStampTrustConditionType createTimeStampTrustConditionType() {
        return new TimeStampTrustConditionType();
    }

    public VerifierRulesType createVerifierRulesType() {
        return new VerifierRulesType();
    }

}
