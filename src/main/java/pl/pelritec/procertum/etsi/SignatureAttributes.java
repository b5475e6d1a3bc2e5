/*
 * Builds and reads the CMS attributes of one signature, either a SignerInfo or a CounterSignature,
 * following an electronic signature policy. addSignedAttributes must run before the signature
 * value is computed. It first calls addMandatorySignedAttributes for content type,
 * signingCertificate and policy ID, then adds the other attributes the policy mandates and any
 * optional content hints. Once a signature value exists, the unsigned-attribute methods add a
 * signature timestamp obtained from a TSA over that value, plus certificate references and
 * certificate values. The lookup and removal helpers then find or drop unsigned attributes by OID,
 * and all state lives in the signature objects passed in.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.SigningCertificate;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.internet.MIMEUtils;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.SignaturePolicyId;

/**
 * Static helpers only. Each method that takes an Object checks for SignerInfo and then
 * CounterSignature and casts to whichever one matches.
 */
class SignatureAttributes
{
    private static final Logger logger = LoggerFactory.getLogger(SignatureAttributes.class);

    /**
     * Dołącza do podpisu atrybuty podpisane wymagane przez politykę podpisu
     * oraz opcjonalne atrybuty ContentHints.
     * @param signatureToSign instancja SignerInfo lub CounterSignature
     * @param signaturePolicy polityka, z której pobierana jest lista wymaganych atrybutów
     */
    static void addSignedAttributes(Object signatureToSign, SignaturePolicy signaturePolicy,
                                   X509Certificate signerCertificate,SignProperties signProperties)
            throws CMSException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException, InvalidKeyException, NoSuchProviderException, CodingException
    {
        logger.debug("Dodawanie atrybutów podpisanych");
        // The parameter is typed Object so one code path serves both a signer and a
        // counter-signer. Any other type is rejected before a single attribute is touched.
        boolean b = signatureToSign instanceof SignerInfo || signatureToSign instanceof CounterSignature;
        if ( !b )
        {
            throw new IllegalArgumentException("signatureToSign must be instance of SignerInfo or CounterSignature");
        }

        //dołączenie obowiązkowych atrybutów podpisanych
        addMandatorySignedAttributes(signatureToSign,signaturePolicy,signerCertificate,signProperties);

        // Without this flag, the optional block after the loop would add a second file
        // ContentHints when the policy already mandated one.
        boolean contentHintAdd = false;  // zmienna zawiera inf czy atrybut ContentHint juz zostal dodany
        Vector mandatedSignedAttrIDs;
        try
        {
            // Any null link in this getter chain throws NullPointerException, which is not caught
            // here. buildSigningCertificate, by contrast, catches it and falls back to the signer
            // certificate.
            mandatedSignedAttrIDs = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedSignedAttr().getObjectsIDs();

            // Attributes are gathered first and attached in one call at the end. If the loop
            // throws, none of them reach the signature, but the mandatory attributes added above
            // stay.
            List<Attribute> attributes2Add = new ArrayList<Attribute>();
            //dołączenie atrybutów wymaganych przez politykę
            for ( Object item : mandatedSignedAttrIDs )
            {
                ObjectID oid = (ObjectID)item;
                // messageDigest is not built by this class. It is skipped so it never reaches the
                // unsupported-OID branch at the end of the chain.
                if ( oid.equals(ObjectID.messageDigest) )
                {
                    continue;
                }
                ASN1Object attrValue = null;
                // This branch and the policyId branch are empty but must stay. Without them these
                // OIDs would fall into the final else and abort with an unsupported-policy error.
                if ( oid.equals(ObjectID.contentType) )
                {
                    //atrybut został już dodany, nie jest wymagane wykonanie żadnego działania
                }
                else if ( oid.equals(ObjectID.signingTime) )
                {
                    // A new SigningTime is created on each call and added as a signed attribute.
                    SigningTime signingTime = new SigningTime();
                    attributes2Add.add(new Attribute(signingTime));
                }
                else if ( oid.equals(ObjectID.signingCertificate) )
                {
                    continue; //jest dodawany na początku metody
                }
                else if ( oid.equals(pl.pelritec.procertum.ObjectID.policyId) )
                {
                    //atrybut został już dodany na początku metody
                }
                else if ( oid.equals(ObjectID.contentHint) )
                {
                    // When the policy mandates a content hint, both filename and description must
                    // be non-blank, or IllegalArgumentException is thrown. The content type may be
                    // blank.
                    String contentFilename = signProperties.getProperty("content.filename");
                    String contentDescription = signProperties.getProperty("content.description");
                    String contentType = signProperties.getProperty("content.type");
                    if ( StringUtils.isBlank(contentFilename) )
                    {
                        throw new IllegalArgumentException("Nie ustawiono parametru SignProperties.CONTENT_FILENAME");
                    }
                    if ( StringUtils.isBlank(contentDescription) )
                    {
                        throw new IllegalArgumentException("Nie ustawiono parametru SignProperties.CONTENT_DESCRIPTION");
                    }
                    // The three properties are merged into a single MIME-style description text.
                    // That text becomes the ContentHints description, and the signedFile OID is
                    // its content type.
                    String mimeContentDescription = MIMEUtils.createMimeContentDescription(contentFilename,contentType,contentDescription);
                    ContentHints contentHints = new ContentHints(pl.pelritec.procertum.ObjectID.signedFile);
                    contentHints.setContentDescription(mimeContentDescription);
                    attributes2Add.add(new Attribute(contentHints));
                    contentHintAdd = true;
                }
                else
                {
                    // Any other mandated OID stops the whole operation with the OID text in the
                    // exception. Only the mandatory attributes already attached remain on the
                    // signature.
                    throw new UniETSIException(PKIErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY,oid.toString());
                }
            }
            // If the policy did not mandate a hint, one is still added when a filename is set.
            // Unlike the mandated branch, a blank description is accepted here.
            if ( !contentHintAdd )
            {
                String contentFilename = signProperties.getProperty("content.filename");
                if ( StringUtils.isNotBlank(contentFilename) )
                {
                    String contentDescription = signProperties.getProperty("content.description");
                    String contentType = signProperties.getProperty("content.type");
                    String mimeContentDescription = MIMEUtils.createMimeContentDescription(contentFilename,contentType,contentDescription);
                    ContentHints contentHints = new ContentHints(pl.pelritec.procertum.ObjectID.signedFile);
                    contentHints.setContentDescription(mimeContentDescription);
                    attributes2Add.add(new Attribute(contentHints));
                }
            }
            // A signer declaration is sent as a separate ContentHints under the signersDeclaration
            // OID. A signature can therefore carry two ContentHints attributes, one for the file
            // and one for the declaration.
            String signerDeclaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration",null);
            if ( StringUtils.isNotBlank(signerDeclaration) )
            {
                ContentHints contentHints = new ContentHints(pl.pelritec.procertum.ObjectID.signersDeclaration);
                contentHints.setContentDescription(signerDeclaration);
                attributes2Add.add(new Attribute(contentHints));
            }
            // The same array is attached through whichever of the two types the object is. The
            // type check at the top guarantees one branch matches.
            Attribute[] attributes = attributes2Add.toArray(new Attribute[attributes2Add.size()]);
            if ( signatureToSign instanceof SignerInfo )
            {
                ((SignerInfo)signatureToSign).addSignedAttributes(attributes);
            }
            else if ( signatureToSign instanceof CounterSignature )
            {
                ((CounterSignature)signatureToSign).addSignedAttributes(attributes);
            }
        }
        catch (CodingException e)
        {
            logger.error("Błąd podczas dodawania atrybutów podpisanych do struktury SignerInfo",e);
            throw new CMSException(e.getMessage());
        }
        catch (EncoderException e)
        {
            logger.error("Błąd podczas dodawania atrybutów podpisanych do struktury SignerInfo",e);
            throw new CMSException(e.getMessage());
        }
        logger.debug("Dodawanie atrybutów podpisanych zakończone");
    }

    /**
     * Dołącza do podpisu obowiązkowe atrybuty podpisane: content type (tylko dla SignerInfo),
     * signing certificate oraz identyfikator polityki podpisu.
     * @param signatureToSign instancja SignerInfo lub CounterSignature, do której mają zostać
     * dodane atrybuty
     */
    private static void addMandatorySignedAttributes(Object signatureToSign, SignaturePolicy signaturePolicy,
                                                     X509Certificate signerCertificate, SignProperties signProperties)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, CodingException, IOException, PKIException {
        logger.debug("Dodawanie obowiązkowych atrybutów podpisanych");
        // Repeats the public method's type check, so this helper also refuses objects of any other
        // type.
        boolean b = signatureToSign instanceof SignerInfo || signatureToSign instanceof CounterSignature;
        if ( !b )
        {
            throw new IllegalArgumentException("signatureToSign must be instance of SignerInfo or CounterSignature");
        }

        List<Attribute> attributes2Add = new ArrayList<Attribute>();
        Object object = null;
        // Content type (id-data) is added only for a SignerInfo, because CMS does not allow a
        // content-type attribute in a countersignature.
        if ( signatureToSign instanceof SignerInfo )
        {
            CMSContentType contentType = new CMSContentType(ObjectID.cms_data);
            attributes2Add.add(new Attribute(contentType));
        }

        //dodanie atrybutu id-aa-ess-signingCertificate
        SigningCertificate sCertificate = buildSigningCertificate(signerCertificate,signaturePolicy);
        ASN1Object sCertificateA = sCertificate.toASN1Object();
        // The ASN.1 form is wrapped under the signingCertificate OID as a one-value attribute.
        attributes2Add.add(new Attribute(ObjectID.signingCertificate, new ASN1Object[] {sCertificateA}));

        //dodanie atrybutu id-smime-aa-ets-sigPolicyId
        boolean needToIncludeSigPolicyIDAttr = false;
        // The policyId attribute with real content is included only when the policy's mandated
        // signed attributes list that OID.
        ETSIPolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
        Collection<ObjectID> v = policyInfo.getMandatedSignedAttr();
        if ( v.contains(pl.pelritec.procertum.ObjectID.policyId) )
        {
            needToIncludeSigPolicyIDAttr = true;
        }
        if ( needToIncludeSigPolicyIDAttr )
        {
            ASN1Object sigPolicyIdA;
            // The value combines the policy identifier, the hash algorithm and the policy hash.
            // The policy URL is added as an IA5String qualifier only when PolicyInfoUtil returns
            // one.
            SignaturePolicyId policyId = new SignaturePolicyId(signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier(),
                    signaturePolicy.getSignPolicyHashAlg(), new OCTET_STRING(signaturePolicy.getSignPolicyHash()));
            String policyURL = PolicyInfoUtil.getPolicyURL(signaturePolicy);
            if (policyURL != null) {
                IA5String signingPolicyURL = new IA5String(policyURL);
                policyId.setSigPolicyQualifiers(new IA5String[] {signingPolicyURL});
            }
            sigPolicyIdA = policyId.toASN1Object();
            attributes2Add.add(new Attribute(pl.pelritec.procertum.ObjectID.policyId, new ASN1Object[] {sigPolicyIdA}));
        }
        else
        {
            // Read from CommonProperties with a default of "true". BooleanUtils.toBoolean also
            // accepts "yes" or "on"; any other text, such as "false" or "1", turns compatibility
            // mode off.
            boolean compatibilityMode = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "true"));
            if ( compatibilityMode ) {
                // A NULL value is the implied-policy form of the CAdES SignaturePolicyIdentifier.
                // With compatibility mode off, no policyId attribute is added at all.
                attributes2Add.add(new Attribute(pl.pelritec.procertum.ObjectID.policyId, new ASN1Object[]{new NULL()}));
            }
        }

        // Content type, signing certificate and policy ID are attached in one call, before
        // addSignedAttributes adds its own list.
        Attribute[] attributes = attributes2Add.toArray(new Attribute[attributes2Add.size()]);
        if ( signatureToSign instanceof SignerInfo )
        {
            ((SignerInfo)signatureToSign).addSignedAttributes(attributes);
        }
        else if ( signatureToSign instanceof CounterSignature )
        {
            ((CounterSignature)signatureToSign).addSignedAttributes(attributes);
        }
        logger.debug("Dodawanie obowiązkowych atrybutów podpisanych zakończone");
    }

    /**
     * Buduje atrybut id-aa-ess-signingCertificate.
     * Jeżeli polityka nie określa wymaganych referencji certyfikatów lub wymaga tylko
     * certyfikatu podpisującego, atrybut zawiera tylko certyfikat podpisującego;
     * w przeciwnym razie całą ścieżkę certyfikacji.
     * @param cert certyfikat podpisującego
     * @return atrybut signingCertificate
     */
    private static SigningCertificate buildSigningCertificate(X509Certificate cert,SignaturePolicy policy)
            throws NoSuchAlgorithmException, CodingException, InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException {
        CertRefReq certRefReq = null;
        try
        {
            // Reads how many certificate references the policy's signer rules require.
            certRefReq = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateRef();
        }
        catch (NullPointerException e)
        {
            return new SigningCertificate(new Certificate[] { cert }, true);
        }
        // 1 - tylko certyfikat podpisującego
        if ( certRefReq.getCertRefReq() == 1 )
        {
            return new SigningCertificate(new Certificate[] { cert }, true);
        }
        else
        {
            // Each path element is re-encoded and parsed into the library's X509Certificate type,
            // keeping the order in which the path vector returns them.
            Vector vector = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert).getPath();
            X509Certificate[] certs = new X509Certificate[vector.size()];
            int i = 0;
            Iterator<Certificate> iter = vector.iterator();
            while (iter.hasNext())
            {
                java.security.cert.X509Certificate element = (java.security.cert.X509Certificate) iter.next();
                certs[i] = new X509Certificate(element.getEncoded());
                i++;
            }
            return new SigningCertificate(certs, true);
        }
    }

    /**
     * Metoda dołącza mandated unsigned attributes.
     * Obecnie TYLKO id-aa-ets-signatureTimeStampToken
     * @param signStream struktura CMS SignedData
     */
    static void addMandatedUnsignedAttributes(SignedDataStream signStream, Object signatureToModify,
                                                     SignaturePolicy signaturePolicy, boolean verifyCertificate,
                                                     X509Certificate signerCertificate, BaseProperties properties)
            throws NoSuchAlgorithmException, PKIException, CodingException,
            CMSException {

        // Any null link in this chain throws unhandled, just as in addSignedAttributes.
        Vector unsignedAttrs = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy()
                .getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedUnsignedAttr()
                .getObjectsIDs();

        List<Attribute> unsignedAttributes = new ArrayList<Attribute>();
        for (Object unsignedAttr : unsignedAttrs) {
            ObjectID attrOID = (ObjectID)unsignedAttr;
            Object sattrValue = null;
            // The only supported unsigned attribute is timeStampToken. It is requested with the
            // certificate verification flag set to false, and any other OID aborts with
            // UniETSIException.
            if (attrOID.equals(ObjectID.timeStampToken) ) {
                TimeStampToken tst = requestTimeStamp(signatureToModify,signaturePolicy, false, properties);
                SignatureTimeStampToken signatureTimeStampToken = new SignatureTimeStampToken(tst.toASN1Object());
                unsignedAttributes.add( new Attribute(signatureTimeStampToken) );
            } else {
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY,attrOID.toString());
            }
        }
        // The set call happens only when something was collected. With an empty policy list,
        // existing unsigned attributes are left alone; otherwise the set call, unlike the add
        // calls in addSignatureTimeStamp, puts this array in their place.
        if ( ! unsignedAttributes.isEmpty() )
        {
            Attribute[] unsignedAttributesArray = unsignedAttributes.toArray(new Attribute[unsignedAttributes.size()]);
            if ( signatureToModify instanceof SignerInfo )
            {
                ((SignerInfo)signatureToModify).setUnsignedAttributes(unsignedAttributesArray);
            }
            else if ( signatureToModify instanceof CounterSignature )
            {
                ((CounterSignature)signatureToModify).setUnsignedAttributes(unsignedAttributesArray);
            }
        }
    }

    /**
     * Dołącza do podpisu atrybut ES - T - id-aa-signatureTimeStampToken
     * @param signatureToModify SignerInfo lub CounterSignature do którego ma zostać dodany unsigned attribute
     */
    static void addSignatureTimeStamp(Object signatureToModify, SignaturePolicy signaturePolicy,
                                             boolean verifyCertificates, BaseProperties properties) throws
            CodingException, PKIException {
        // Appends a signatureTimeStampToken rather than replacing anything, so two calls produce
        // two timestamp attributes.
        logger.info("Tworzenie struktury ES-T podpisu");
        try
        {
            TimeStampToken timeStampToken = requestTimeStamp(signatureToModify,signaturePolicy, verifyCertificates, properties);
            SignatureTimeStampToken signatureTimeStampToken = new SignatureTimeStampToken(timeStampToken.toASN1Object());
            // SignerInfo takes a single attribute, while CounterSignature takes an array, here
            // holding one element.
            if ( signatureToModify instanceof SignerInfo )
            {
                ((SignerInfo)signatureToModify).addUnSignedAttribute( new Attribute(signatureTimeStampToken) );
            }
            else if ( signatureToModify instanceof CounterSignature )
            {
                ((CounterSignature)signatureToModify).addUnsignedAttributes(new Attribute[] {new Attribute(signatureTimeStampToken)} );
            }
        }
        catch (CMSException e)
        {
            throw new UniTSTException(e);
        }
        catch (CodingException e)
        {
            throw new UniTSTException(e);
        }
        logger.info("Tworzenie struktury ES-T podpisu zakończone");
    }

    /**
     * Timestamps the raw signature value, not the signed content. The signature must therefore
     * already be computed, or the value is null. The token is then optionally checked against the
     * policy before being returned.
     */
    private static TimeStampToken requestTimeStamp(Object signatureToModify, SignaturePolicy signaturePolicy,
                                                   boolean verifyCertificates, BaseProperties properties) throws PKIException {
        byte[] signatureValue = null;

        // If the object is neither type, signatureValue stays null and is still sent to the TSA
        // service.
        if ( signatureToModify instanceof SignerInfo )
        {
            signatureValue = ((SignerInfo)signatureToModify).getSignatureValue();
        }
        else if ( signatureToModify instanceof CounterSignature )
        {
            signatureValue = ((CounterSignature)signatureToModify).getSignatureValue();
        }

        TimeStampToken tst = null;
        try
        {
            UniTST uniTST = UniTSTFactory.getInstance();
            // The TSA address comes from the properties, with a built-in default used when it is
            // absent.
            uniTST.setTSAURL(properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress","http://time.certum.pl"));

            // Client-authentication material is read as objects with get, not as string
            // properties, so the caller must put a certificate and a PrivateKey instance there.
            java.security.cert.X509Certificate authenticationCertificate = (java.security.cert.X509Certificate)properties.get("pl.pelritec.procertum.tst.clide.certificate");
            PrivateKey privateKey = (PrivateKey)properties.get("pl.pelritec.procertum.tst.clide.privateKey");

            byte[] rawTst;
            // Both null gives a plain request, and both set gives an authenticated one. Exactly
            // one set throws IllegalArgumentException, which is not among the caught types and
            // passes through unwrapped.
            if ( authenticationCertificate == null && privateKey == null)
            {
                rawTst = uniTST.getTimeStamp(signatureValue);
            }
            else if ( authenticationCertificate != null && privateKey != null)
            {
                rawTst = uniTST.getTimeStampTokenAuth(new ByteArrayInputStream(signatureValue), authenticationCertificate,privateKey);
            }
            else
            {
                throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
            }
            // Parses the DER bytes returned by the TSA into a TimeStampToken.
            tst = new TimeStampToken(rawTst);
        }
        catch (CodingException e)
        {
            throw new UniTSTException(e);
        }
        catch (CMSException e)
        {
            throw new UniTSTException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new UniTSTException(e);
        }
        catch (IOException e)
        {
            throw new UniTSTException(e);
        }
        catch (PKIException e)
        {
            throw new UniTSTException(e);
        }

        try
        {
            // With a null policy the TSA certificate is not checked. Otherwise
            // SignaturePolicyChecker validates it against the policy, using the caller's
            // verifyCertificates flag.
            if ( signaturePolicy != null )
                SignaturePolicyChecker.checkTimeStampCertificate(signaturePolicy,verifyCertificates,tst);
        }
        catch (KeyStoreException e)
        {
            throw new UniTSTException(e);
        }
        catch (InvalidKeyException e)
        {
            throw new UniTSTException(e);
        }
        catch (NoSuchProviderException e)
        {
            throw new UniTSTException(e);
        }
        catch (CertificateException e)
        {
            throw new UniTSTException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new UniTSTException(e);
        }
        catch (UniCertificateStoreManagerException e)
        {
            throw new UniTSTException(e);
        }
        catch (IOException e)
        {
            throw new UniTSTException(e);
        }

        return tst;
    }

    /**
     * Do podpisu dołącza atrybut id-aa-ets-certificaterefs
     * @param signStream struktura SignedDataStream
     * @param signaturePolicy polityka podpisu
     * @param certsReferences lista certyfikatów, do których mają zostać dodane referencje
     */
    static void addCertificateRefs(SignedDataStream signStream, Object signatureToModify, SignaturePolicy signaturePolicy
            , List<java.security.cert.X509Certificate> certsReferences) throws
            NoSuchAlgorithmException, CertificateException, CodingException, PKIException {
        // Certificates are screened for unsupported critical extensions first, so a bad
        // certificate throws before any attribute is built. References follow the list's order.
        CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certsReferences);
        CompleteCertificateRefs completeCertificateRefs = new CompleteCertificateRefs(certsReferences.toArray(new java.security.cert.X509Certificate[0]));
        Attribute certsRefsAttribute = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs, new ASN1Object[] { completeCertificateRefs.toASN1Object() });
        if ( signatureToModify instanceof SignerInfo )
        {
            ((SignerInfo)signatureToModify).addUnSignedAttribute(certsRefsAttribute);
        }
        else if ( signatureToModify instanceof CounterSignature )
        {
            ((CounterSignature)signatureToModify).addUnsignedAttributes(new Attribute[] {certsRefsAttribute});
        }
    }

    /**
     * Do podpisu dołącza atrybut id-aa-ets-certValues
     * @param signStream struktura SignedDataStream
     * @param signaturePolicy polityka podpisu
     * @param certsToAdd lista certyfikatów dołączanych do atrybutu
     */
    static void addCertificateValues(SignedDataStream signStream, Object signatureToModify, SignaturePolicy
            signaturePolicy, List<java.security.cert.X509Certificate> certsToAdd) throws NoSuchAlgorithmException, CertificateException, CodingException, PKIException {
        // Same screening as addCertificateRefs. Here the full certificates, not references to
        // them, go into the attribute, in list order.
        CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certsToAdd);
        CertificateValues certValues = new CertificateValues(certsToAdd.toArray(new java.security.cert.X509Certificate[0]));
        Attribute certValuesA = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues, new ASN1Object[] {certValues.toASN1Object()});

        // Appends, so repeated calls add more certValues attributes instead of replacing the
        // earlier one.
        if ( signatureToModify instanceof SignerInfo )
        {
            ((SignerInfo)signatureToModify).addUnSignedAttribute(certValuesA);
        }
        else if ( signatureToModify instanceof CounterSignature )
        {
            ((CounterSignature)signatureToModify).addUnsignedAttributes(new Attribute[] {certValuesA});
        }
    }

    /**
     * Metoda usuwa wszystkie unsigned attributes tego samego typu co attrType.
     */
    public static void removeUnsignedAttributesOfType( CounterSignature signature, ObjectID attrType ) {
        // Rebuilds the unsigned set without matching types. For example, [A, B, A] with type A
        // gives [B].
        List<Attribute> resultAttrs = new ArrayList<Attribute>();
        Attribute[] attributes = signature.getUnsignedAttributes();
        if ( attributes != null ) {
            for ( int i=0; i<attributes.length; i++ ) {
                if ( !attributes[i].getType().equals(attrType) ) {
                    resultAttrs.add(attributes[i]);
                }
            }
        }
        // The set call always runs, so a signature that had no unsigned attributes ends up with an
        // empty array.
        signature.setUnsignedAttributes(resultAttrs.toArray(new Attribute[resultAttrs.size()]));
    }

    /**
     * Returns the first unsigned attribute of the given type, or null. Null also results when
     * nothing matches or the object is neither type.
     */
    public static Attribute getUnsignedAttribute(Object signatureToCheck, ObjectID attrType) {
        Attribute result = null;
        Attribute[] signatureToCheckUnsignedAttributes = null;
        if ( signatureToCheck instanceof SignerInfo )
        {
            signatureToCheckUnsignedAttributes = ((SignerInfo)signatureToCheck).getUnsignedAttributes();
        }
        else if ( signatureToCheck instanceof CounterSignature )
        {
            signatureToCheckUnsignedAttributes = ((CounterSignature)signatureToCheck).getUnsignedAttributes();
        }
        if ( signatureToCheckUnsignedAttributes != null ) {
            for ( int i=0; i<signatureToCheckUnsignedAttributes.length; i++ ) {
                if ( signatureToCheckUnsignedAttributes[i].getType().equals(attrType) ) {
                    result = signatureToCheckUnsignedAttributes[i];
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Zwraca tablicę atrybutów niepodpisanych danego typu
     * @param signatureToCheck SignerInfo lub CounterSignature
     * @param attrType typ szukanych atrybutów
     * @return tablicę atrybutów niepodpisanych (zwraca null gdy podpis nie zawiera atrybutów niepodpisanych)
     */
    public static Attribute[] getUnsignedAttributes(Object signatureToCheck, ObjectID attrType) {
        Attribute[] result = null;
        Attribute[] signatureToCheckUnsignedAttributes = null;

        if ( signatureToCheck instanceof SignerInfo ) {
            signatureToCheckUnsignedAttributes = ((SignerInfo)signatureToCheck).getUnsignedAttributes();
        } else if ( signatureToCheck instanceof CounterSignature ) {
            signatureToCheckUnsignedAttributes = ((CounterSignature)signatureToCheck).getUnsignedAttributes();
        }

        // Null means the signature has no unsigned attributes, or the object is neither type. An
        // empty array means attributes exist but none has the requested type.
        if ( signatureToCheckUnsignedAttributes == null ) {
            return result;
        } else {
            List<Attribute> attributeList = new ArrayList<Attribute>();
            for ( int i=0; i<signatureToCheckUnsignedAttributes.length; i++ ) {
                if ( signatureToCheckUnsignedAttributes[i].getType().equals(attrType) ) {
                    attributeList.add(signatureToCheckUnsignedAttributes[i]);
                }
            }

            return attributeList.toArray(new Attribute[attributeList.size()]);
        }
    }

}
