package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;

/**
 * This type is defined in RFC 2315.
 * 
 * <pre>
 *       OriginatorInfo ::= SEQUENCE {
 *         certs [0] IMPLICIT ExtendedCertificatesAndCertificates
 *           OPTIONAL,
 *         crls [1] IMPLICIT CertificateRevocationLists OPTIONAL
 *       }
 *       ExtendedCertificatesAndCertificates ::= SET OF
 *         ExtendedCertificateOrCertificate
 *       ExtendedCertificate ::= SEQUENCE {
 *         extendedCertificateInfo
 *           ExtendedCertificateInfo,
 *         signatureAlgorithm
 *           SignatureAlgorithmIdentifier,
 *         signature
 *           Signature
 *       }
 *       ExtendedCertificateInfo ::= SEQUENCE {
 *         version
 *           Version,
 *         certificate
 *           Certificate,
 *         attributes
 *           UnauthenticatedAttributes
 *       }
 *       Signature ::= BIT STRING
 *       ExtendedCertificateOrCertificate ::= CHOICE {
 *         certificate Certificate, -- X.509
 *         extendedCertificate [0] IMPLICIT ExtendedCertificate 
 *       }
 * </pre>
 * 
 * This structure is an <B>optional</B> element in an CMS object and contains
 * all certificates of the originator. For later interpretation, one may access the
 * certificates via an appropriate <b>CertificateIdentifier</b> using the
 * getCertificate() method.
 * <p>
 * 
 * This class also supports the optional crls item defined in RFC 3852.
 */
public class OriginatorInfo {


  /** 
   * The optional <i>RevocationInfoChoices</i> object
   * (defined in RFC 3852) holding some RevocationInfoChoice objects
   * that are relevant to the certificates included in this OriginatorInfo object.
   */
  private RevocationInfoChoices revocationInfoChoices;
  
  /** The encapsulated set of certificates.*/
  private CertificateSet certificateSet = new CertificateSet();


  
  /**
   * Set whether debug mode on
   */
  private static boolean debug = DebugCMS.getDebugMode() && OriginatorInfo.debug;



  /**
   * Encode the encapsulated set of certificates into a textual representation.
   *
   * @return a textual <B>String</B> representation of the encapsulated set of
   *         certificates as <B>String</B>.
   */
  public String toString() {
    // The certificate set starts non-null, but decode replaces it with whatever was parsed, so the
    // null check still guards the output.
    StringBuffer buffer = new StringBuffer();
    if (certificateSet != null) {
      buffer.append(certificateSet.toString());
    }
    if (revocationInfoChoices != null) {
      buffer.append(revocationInfoChoices.toString());
    }
    return buffer.toString();
  }


  /**
   * Get the ASN.1 representation of the encapsulated set of certificates.
   *
   * @return the ASN.1 structure of the set of certificates as defined in
   *         RFC2315 or RFC3852.
   * @exception CMSException
   *            if the certificates or the revocationInfoChoices cannot be coded
   *            into an correct ASN.1 structure.
   */
  public ASN1Object toASN1Object() throws CMSException {
    // An empty SEQUENCE is still returned when both parts are empty; callers use isEmpty to decide
    // whether to emit this structure at all.
    ConstructedType seq = new SEQUENCE();
    try {
      // Empty parts are left out so that the OPTIONAL [0] and [1] fields are only encoded when
      // they hold something.
      if ((certificateSet != null) && !certificateSet.isEmpty()) {
        // The tag is implicit, so the SET OF certificates is written under context tag 0 rather
        // than its own SET tag.
        seq.addComponent(new CON_SPEC(0, certificateSet.toASN1Object(), true));
      }
      if ((revocationInfoChoices != null) && !revocationInfoChoices.isEmpty()) {
        seq.addComponent(new CON_SPEC(1, revocationInfoChoices.toASN1Object(), true));
      }
    } catch (CodingException iae) {
      // Only the message text of the coding failure is carried over into the CMSException.
      throw new CMSException(iae.toString());
    }
    return seq;
  }


  /**
   * Check if the this structure is empty. That is, if neither cert nor crls will be encoded.
   * 
   * @return true if the structure is empty, false otherwise
   */
  public boolean isEmpty() {
    // Both fields are dereferenced without a null check, so this relies on the constructor having
    // created revocationInfoChoices and on certificateSet being set at declaration.
    if (certificateSet.isEmpty() && revocationInfoChoices.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Returns the encapsulated revocation info object.
   * 
   * @return the encapsulated revocation info object.
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return revocationInfoChoices;
  }


  /**
   * Returns the encapsulated set of certificates.
   *
   * @return the encapsulated set of certificates as a <B>CertificateSet</B>.
   */
  public CertificateSet getCertificateSet() {
    return certificateSet;
  }


  /**
   * Try to return the certificate specified by certId and produced by this originator. A
   * CMSException is thrown in case this originator does not contain this certificate, or
   * there is currently no CertificateSet associated with this OriginatorInfo object.
   * 
   * @param certId the CertificateIdentifier of the certificate to return
   * @return the X509Certificate attached to this originator
   * @exception CMSException if the certificate for the given id can not be found.
   */
  public X509Certificate getCertificate(CertificateIdentifier certId) throws CMSException {
    // Absence of a set and absence of a matching certificate give the same exception, so callers
    // cannot tell the two cases apart.
    if (certificateSet == null) {
      throw new CMSException("Certificate not found!");
    }
    X509Certificate encodedCert  = certificateSet.getX509Certificate(certId);
    
    // check if this is the wanted cert
    if (encodedCert != null) {
      return encodedCert;
    } else {

      throw new CMSException("Certificate not found!");
    }
  }


  /**
   * Parses a OriginatorInfo object from the given input stream.
   *
   * @param in
   *          the input stream to read from.
   * @exception IOException
   *              if any error occurred reading from the input stream.
   * @exception CMSParsingException
   *              if an error occurred parsing the certificates.
   */
  public void decode(InputStream in) throws CMSParsingException, IOException {
    // A plain stream is wrapped so that the DER reading methods below are available; an existing
    // DerInputStream is reused as it is.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream dIn = ((DerInputStream)in).readSequence();

    try {
      // Only context-specific components are read, so parsing stops at the first component that is
      // not tagged [0] or [1].
      while (dIn.nextIsContextSpecific()) {
        // Both [0] and [1] are implicitly tagged SETs, so the tag is read back as a universal SET.
        int theTag = dIn.readContextSpecific(ASN.SET.getTag());
        switch(theTag) {
          // A later [0] replaces the set from an earlier one, so a duplicate tag keeps only the
          // last.
          case 0: certificateSet = new CertificateSet(dIn); break;
          case 1: revocationInfoChoices = new RevocationInfoChoices(dIn); break;
          // Any tag other than 0 or 1 rejects the whole structure.
          default: throw new CMSParsingException("Invalid implicit tag " + theTag + "!");
        }
      }
    } catch (CMSParsingException pe) {
      // Parse errors are reported as IOException, which keeps only the message of the original
      // exception.
      throw new IOException("Error parsing Object! " + pe.getMessage());
    }
  }


  /**
   * Create a new OriginatorInfo object from the given input stream
   *
   * @param in
   *          the input stream.
   * @throws IOException
   *             if any error occurred reading from the input stream.
   * @throws CMSParsingException
   *             if an error occurred parsing the certificates.
   */
  public OriginatorInfo(InputStream in) throws IOException, CMSParsingException {
    // The no-argument constructor runs first so revocationInfoChoices is non-null even when the
    // input has no [1] element.
    this();
    decode(in);
  }


  /**
   * Constructor for an empty Originator info structure.
   */
  public OriginatorInfo() {
    // Created here so that isEmpty and toASN1Object can call it even when no CRLs are decoded.
    revocationInfoChoices = new RevocationInfoChoices();
  }


}
