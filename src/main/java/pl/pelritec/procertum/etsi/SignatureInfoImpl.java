/*
 * Holds what is read from one signature or counter signature of a CMS SignedData: its id, signer
 * certificate, signing time, a reference to the signed digest and, for signatures, a file name
 * from the content hints. The two constructors fill these from a SignerInfo or from a
 * CounterSignature. The list of nested counter signatures starts empty and is filled only through
 * addCounterSignature.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.internet.MIMEUtils;

/**
 * 
 * <h1>Implementuje the {@code SignatureInfo} interface in order to provide information about single signature or
 * counter signature.</h1>
 * 
 * <h2>Description</h2>
 * The {@code SignatureInfoImpl} class contains basic information about single signature like certificate, signing time and
 * set of signature references.
 * 
 */
class SignatureInfoImpl implements SignatureInfo {

    private static final Logger logger = LoggerFactory.getLogger(SignatureInfoImpl.class);
    private int signatureId = -1;
    private Date signingTime = null;

    private X509Certificate certificate = null;
    private List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();
    private List<SignedDataReference> signedDataReferences = new ArrayList<SignedDataReference>();
    private String contentFileName = null;

    SignatureInfoImpl(SignedDataStream dataStream, SignerInfo signerInfo, int signatureId) throws CMSException, CodingException, UniETSIException
    {
        this.signatureId = signatureId;

        try
        {
            certificate = UniETSIUtils.getCertificate(dataStream, signerInfo.getSignerIdentifier());
        }
        catch (Exception e)
        {
            logger.error("Nie znaleziono certyfikatu podpisującego w SignedData i magazynach", e);
            // Any failure of the certificate lookup becomes CERTIFICATE_NOT_FOUND, carrying the
            // signer identifier as text.
            throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, signerInfo.getSignerIdentifier().toString());
        }

        // Without a signingTime signed attribute, the time stays null.
        Attribute attrSingingTime = signerInfo.getSignedAttribute(ObjectID.signingTime);
        if(attrSingingTime!=null)
        {
            SigningTime signingTimeValue = (SigningTime) attrSingingTime.getAttributeValue();
            signingTime = signingTimeValue.get();
        }
        else
        {
            signingTime = null;
        }

        // The digest reference is taken only when a messageDigest signed attribute exists, so a
        // SignerInfo without one gets an empty reference list.
        if(signerInfo.getSignedAttribute(ObjectID.messageDigest)!=null)
        {
            SignedDataReference sdr = new SignedDataReference(signerInfo.getSignedDigest());
            signedDataReferences.add(sdr);
        }


        //odczytanie nazwy pliku zawartego w podpisie
        contentFileName = this.readContentFileName(signerInfo);
    }

    /**
     * Each contentHint attribute is parsed in turn and the last one wins. For example, with two
     * hints the file name comes from the second, and with none the result is null.
     */
    private String readContentFileName(SignerInfo signerInfo) throws CodingException {
        String contentFileName = null;
        Attribute [] in_content = signerInfo.getSignedAttributes(ObjectID.contentHint);
        if(in_content!=null)
        {
            for (Attribute attrib : in_content)
            {
                ContentHints content = new ContentHints(attrib.getAttributeValue().toASN1Object());
                contentFileName = MIMEUtils.getContentDispositionFilename(content.getContentDescription());
            }
        }
        return contentFileName;
    }

    /**
     * Variant for a counter signature. As in the SignerInfo constructor, a counter signature
     * lacking the signingTime signed attribute leaves the time null.
     */
    SignatureInfoImpl(SignedDataStream dataStream, CounterSignature counterSignature, int counterSignatureId)
            throws CMSException, CodingException, UniETSIException
    {
        this.signatureId = counterSignatureId;

        try
        {
            certificate = UniETSIUtils.getCertificate(dataStream, counterSignature.getSignerIdentifier());
        }
        catch (Exception e)
        {
            logger.error("Nie znaleziono certyfikatu podpisującego w SignedData i magazynach", e);
            throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, counterSignature.getSignerIdentifier().toString());
        }

        Attribute attrSigningTime = counterSignature.getSignedAttribute(ObjectID.signingTime);
        if(attrSigningTime!=null)
        {
            SigningTime signingTimeValue = (SigningTime) attrSigningTime.getAttributeValue();
            signingTime = signingTimeValue.get();
        }

        // Unlike the SignerInfo variant, the digest reference is added without checking for a
        // messageDigest attribute. No content file name is read here, so it stays null.
        SignedDataReference sdr = new SignedDataReference(counterSignature.getSignedDigest());
        signedDataReferences.add(sdr);
    }

    @Override
    public String getId()
    {
        // An object built with id -1 reports "-1" here.
        return Integer.toString(this.signatureId);
    }


    @Override
    public String toString()
    {
        // A negative id gives an empty string. Otherwise, for example, id 2 gives the signer's
        // subject and serial number followed by " (2)".
        if (this.signatureId > -1)
        {
            return "" + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate) + " (" + this.signatureId + ")";
        }
        else
        {
            return "";
        }
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    public List<SignatureInfo> getCounterSignatures()
    {
        // The internal list itself is returned, so changes made through it alter this object;
        // addCounterSignature does not check for duplicates.
        return counterSignatures;
    }

    public void addCounterSignature(SignatureInfo counterSignature)
    {
        counterSignatures.add(counterSignature);
    }

    public List<SignedDataReference> getSignedDataReferences()
    {
        // This is also the live internal list, not a copy.
        return signedDataReferences;
    }


}
