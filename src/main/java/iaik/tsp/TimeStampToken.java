package iaik.tsp;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * This class is used to parse and verify timestamp tokens (TST). The authority used to create the
 * TST is called TimeStampingAuthority (TSA). This authority must be trusted by the verifier of the
 * TST.
 *
 */

public class TimeStampToken extends ContentInfo {

  static Class tstInfoClass;

  private SignedData signedData;
  private TSTInfo tstInfo;
  private SignerInfo signerInfo;
  private X509Certificate[] certificates;
  private AlgorithmID hashAlgorithm = AlgorithmID.sha1;
  private X509Certificate signingCertificate;

  static {

    // register the TSTInfo content type
    ContentInfo.register(TSTInfo.ID_CT_TSTINFO, tstInfoClass != null ? tstInfoClass : (tstInfoClass = classForName("iaik.tsp.TSTInfo")));
    Initializer.init();
  }

  /**
   * Loads a class dynamically
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Parses a ASN structure given as instance of ASN1Object and initializes this TimeStampToken.
   *
   * @param asn1 ASN1Object
   */
  private void parse(ASN1Object asn1) throws CodingException {

    // check if we have SignedData
    if (getContentType().equals(ObjectID.cms_signedData) == false) {
      throw new CodingException("Can't decode the ASN.1 object");
    }

    signedData = (SignedData) getContent();

    // Only SignedData whose eContentType is id-ct-TSTInfo is accepted; other signed content is
    // rejected.
    if (signedData.getEncapsulatedContentType().equals(ObjectID.tstInfo) == false) {
      throw new CodingException("Can't decode the ASN.1 object");
    }
    ASN1 asn = new ASN1(signedData.getContent());

    tstInfo = new TSTInfo(asn.toASN1Object());

    // get the certificates
    if (signedData.getX509Certificates() != null) {
      // The call is guarded because setCertificates rejects null, and a token without embedded
      // certificates is valid.
      setCertificates(signedData.getX509Certificates());
    }

    // now get the signer infos
    SignerInfo[] infos = signedData.getSignerInfos();
    // RFC 3161 requires a single signer, the TSA, so any other SignerInfo count is rejected.
    if (infos.length == 1) {
      signerInfo = infos[0];
      // The hash algorithm starts as SHA-1 and is replaced by the signer's digest algorithm
      // whenever a token is parsed.
      setHashAlgorithm(signerInfo.getDigestAlgorithm());
      try {
        // A failure to find the certificate is swallowed, so getSigningCertificate may return null
        // after a successful parse.
        setSigningCertificate(signedData.getCertificate(signerInfo.getSignerIdentifier()));
      } catch (CMSException e) {
        // the TSA certificate cannot be found; the signing certificate stays unset
      }
    }
    else {
      throw new CodingException("Illegal count of SignerInfos in the ASN.1 object");
    }

  }

  /**
   * Returns a string representation of this object. <p/>
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<TimeStampToken>\n");
    buffer.append(tstInfo.toString() + "\n");
    buffer.append("</TimeStampToken>");
    return buffer.toString();
  }

  /**
   * Verifies the signature of the token using the given timeStampingAuthorityCertificate.
   *
   * @param timeStampingAuthorityCertificate a trusted TimeStampingAuthority certificate
   * @throws TspVerificationException the verification process failed
   */
  public void verifyTimeStampToken(X509Certificate timeStampingAuthorityCertificate)
      throws TspVerificationException {

    // the verification of the TimeStampToken is done on the signerInfos of the signedData
    try {
      // convert to the IAIK X509Certificate representation
      iaik.x509.X509Certificate cert =
          new iaik.x509.X509Certificate(timeStampingAuthorityCertificate.getEncoded());

      // and check the signature
      signedData.verify(cert);
    } catch (java.security.SignatureException se) {
      throw new TspVerificationException(se.getMessage());
    } catch (CertificateEncodingException e) {
      throw new TspVerificationException(e.getMessage());
    } catch (java.security.cert.CertificateException e) {
      throw new TspVerificationException(e.getMessage());
    }
  }

 /**
  * Sets the certificates which can be used for the TimeStampingAuthority.
  *
  * @param certs The certificates to set
  * @throws NullPointerException If <code>certs</code> is <code>null</code>.
  */
 public void setCertificates(X509Certificate[] certs)
   throws NullPointerException {

   if (certs == null) {
     throw new NullPointerException("Argument \"certs\" must not be null");
   }
   this.certificates = certs;
 }



  /**
   * Returns the signerInfo of the TimeStampingAuthority. The signerInfo must be created by this TSA.
   * @see iaik.cms.SignerInfo
   * @return SignerInfo
   */
  public SignerInfo getSignerInfo() {
    return signerInfo;
  }

  /**
   * Returns the ESSCertID of the signed Attribute of this Signerinfo.
   * @see ESSCertID
   * @return ESSCertId
   */
  public ESSCertID getCertID() throws CodingException {
    // A token with no parsed SignedData has no signer, so null is returned instead of an
    // exception.
    if (signedData == null) {
      return null;
    }

    // First get all Signerinfos
    SignerInfo[] infos = signedData.getSignerInfos();

    if (infos.length != 1) {
      throw new CodingException("The number of signers is unequal 1.");
    }

    // get the signingCertificate attribute of the SignerInfo
    iaik.asn1.structures.Attribute signedAttribute = infos[0].getSignedAttribute(ObjectID.signingCertificate);

    // The instanceof test also covers a missing attribute, which comes back as null.
    if ( (signedAttribute instanceof iaik.asn1.structures.Attribute) == false) {
      throw new CodingException("Cannot find a ESSCertID signed attribute.");
    }

    // now get the ESSCertIDs
    ASN1Object[] attributes = signedAttribute.getValue();
    // The signingCertificate attribute must have exactly one value.
    if (attributes.length != 1) {
      throw new CodingException("ESSCertID has more than one hashed certificates.");
    }
    // now decode them
    SigningCertificate attribute = null;
    try {
      attribute = new SigningCertificate(attributes[0]);
    } catch (CodingException ex) {
      throw new CodingException(ex.getMessage());
    }

    ESSCertID[] ids = attribute.getESSCertIDs();

    // check if we have any IDs
    if ( (ids instanceof ESSCertID[]) == false) {
      throw new CodingException("There is no ESSCertID in the SignerInfo");
    }

    if (ids.length != 1) {
      throw new CodingException("The number of ESSCertIDs is unequal 1.");
    }

    return ids[0];
  }

  /**
   * Gets the algorithm used to create the hash of the object, this token depends on.
   * @return AlgorithmID
   */
  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Sets the used Hash algorithm.
   * @param algorithmId The hashAlgorithm to set
   * @throws NullPointerException If <code>algorithmId</code> is <code>null</code>
   */
  public void setHashAlgorithm(AlgorithmID algorithmId) throws NullPointerException {
    if (algorithmId == null) {
      throw new NullPointerException("Argument \"algorithmId\" must not be null");
    }
    this.hashAlgorithm = algorithmId;
  }

  /**
   * Gets the signing certificate which is used by the TimeStampingAuthority.
   * @return X509Certificate the signing certificate
   */
  public X509Certificate getSigningCertificate() {
    return signingCertificate;
  }

 /**
  * Sets the X509Certificate which can be used for the TimeStampingAuthority.
  *
  * @param tsaCertificate The certificate to set
  * @throws NullPointerException If <code>tsaCertificate</code> is <code>null</code>.
  */
 public void setSigningCertificate(X509Certificate tsaCertificate)
   throws NullPointerException {

   if (tsaCertificate == null) {
     throw new NullPointerException("Argument \"tsaCertificate\" must not be null");
   }
   this.signingCertificate = tsaCertificate;
 }



  /**
   * Returns the TSTInfo class.
   * @see iaik.tsp.TSTInfo
   * @return TSTInfo
   */
  public TSTInfo getTSTInfo() {
    return tstInfo;
  }

  public TimeStampToken(byte[] encoded_) throws CodingException, CMSParsingException {
    this(iaik.asn1.DerCoder.decode(encoded_));
  }

  /**
   * Creates a new instance from a ASN.1 structure of a TimeStampToken.
   *
   * @param asn1 the ASN.1 object
   */
  public TimeStampToken(ASN1Object asn1) throws CodingException, CMSParsingException {
    // ContentInfo must be initialized before parse, since parse reads getContentType and
    // getContent.
    super(asn1);
    parse(asn1);
  }


}
