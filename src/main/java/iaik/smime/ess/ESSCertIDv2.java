package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Version 2 cert ID. The hash algorithm is encoded first and left out when it is the SHA-256
 * default.
 */
public class ESSCertIDv2
  extends ESSCertID
{
  private static final AlgorithmID sha256HashAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();


  int decodeHashAlgorithm(ASN1Object structure)
    throws CodingException
  {
    int c = 0;

    ASN1Object algorithmIdentifier = structure.getComponentAt(c);
    // The optional algorithm is a SEQUENCE, while the hash is an OCTET STRING, so the tag tells
    // whether it is present.
    if (algorithmIdentifier.isA(ASN.SEQUENCE))
    {
      hashAlgorithm = new AlgorithmID(algorithmIdentifier);
      c++;
    }
    else
      hashAlgorithm = (AlgorithmID)sha256HashAlgorithm.clone();

    return c;
  }


  /**
   * Check whether this ESSCertID identifies the certificate <code>cert</code>.
   *
   * @param cert the certificate that is to be compared to the certificate
   *   identified by this ESSCertID object
   * @exception NoSuchAlgorithmException  if an error occurs while calculating
   *   the hash value of <code>cert</code> that is to be compared to
   *   <code>certHash</code>.
   * @return <code>true</code> if cert is equal to the certificate identified by
   *   this <code>ESSCertID</code>
   */
  public boolean identifiesCert(Certificate cert)
    throws NoSuchAlgorithmException
  {
    try
    {
      // Rebuilds the ID with this instance's own algorithm. A non-default hash therefore still
      // matches the same certificate.
      return equals(new ESSCertIDv2(hashAlgorithm, cert,
          issuerSerial != null, securityProvider));
    }
    catch (CertificateException ce)
    {
      return false;
    }
  }


  int getVersion()
  {
    return 2;
  }


  ASN1Object appendHashAlgorithm(ASN1Object asn1Object)
    throws CodingException
  {
    // Leaving out the SHA-256 default keeps the encoding minimal, and decodeHashAlgorithm restores
    // SHA-256 when the algorithm is absent.
    if (!hashAlgorithm.equals(sha256HashAlgorithm))
    {
      // encode non-default hash algorithm
      asn1Object.addComponent(hashAlgorithm.toASN1Object());
    }
    return asn1Object;
  }


  /**
   * Creates an <code>ESSCertIDv2</code> instance for the given
   * <code>certificate</code>. Its hash algorithm will be default to SHA-256.
   *
   * @param certificate  the certificate to be identified by this
   *   <code>ESSCertIDv2</code> instance.
   * @param calculateIssuerSerial  tells whether or not to include the
   *   optional <code>IssuerSerial</code>.
   * @exception  NoSuchAlgorithmException if an error occurs while calculating
   *   the hash value of <code>certificate</code>.
   */
  public ESSCertIDv2(Certificate certificate,
                     boolean calculateIssuerSerial,
                     SecurityProvider provider)
    throws CertificateException, NoSuchAlgorithmException
  {
    this((AlgorithmID)sha256HashAlgorithm.clone(),
        certificate, calculateIssuerSerial, provider);
  }


  /**
   * Creates an <code>ESSCertIDv2</code> instance for the given
   * <code>certificate</code>. Its hash algorithm will be default to SHA-256.
   *
   * @param certificate  the certificate to be identified by this
   *   <code>ESSCertIDv2</code> instance.
   * @param calculateIssuerSerial  tells whether or not to include the
   *   optional <code>IssuerSerial</code>.
   * @exception  NoSuchAlgorithmException if an error occurs while calculating
   *   the hash value of <code>certificate</code>.
   */
  public ESSCertIDv2(Certificate certificate,
                     boolean calculateIssuerSerial)
    throws CertificateException, NoSuchAlgorithmException
  {
    this(certificate,calculateIssuerSerial, null);
  }


  /**
   * Creates an <code>ESSCertIDv2</code> instance for the given
   * <code>certificate</code>.
   *
   * @param actualHashAlgorithm  the hash algorithm for calculating the hash
   *   of the <code>certificate</code>.
   * @param certificate  the certificate to be identified by this
   *   <code>ESSCertIDv2</code> instance.
   * @param calculateIssuerSerial  tells whether or not to include the
   *   optional <code>IssuerSerial</code> attribute.
   * @exception NoSuchAlgorithmException if an error occurs while calculating
   *   the hash value of <code>certificate</code>.
   */
  public ESSCertIDv2(AlgorithmID actualHashAlgorithm,
                     Certificate certificate,
                     boolean calculateIssuerSerial,
                     SecurityProvider provider)
    throws CertificateException, NoSuchAlgorithmException
  {
    super(actualHashAlgorithm, certificate, calculateIssuerSerial, provider);
  }


  /**
   * Creates an <code>ESSCertIDv2</code> instance for the given
   * <code>certificate</code>.
   *
   * @param actualHashAlgorithm  the hash algorithm that is to be used in this
   *   <code>ESSCertIDv2</code> instance.
   * @param certificate  the certificate to be identified by this
   *   <code>ESSCertIDv2</code> instance.
   * @param calculateIssuerSerial  tells whether or not to include the
   *   optional <code>IssuerSerial</code> attribute.
   * @exception NoSuchAlgorithmException if an error occurs while calculating
   *   the hash value of <code>certificate</code>.
   */
  public ESSCertIDv2(AlgorithmID actualHashAlgorithm,
                     Certificate certificate,
                     boolean calculateIssuerSerial)
    throws CertificateException, NoSuchAlgorithmException
  {
    this(actualHashAlgorithm,certificate,calculateIssuerSerial, null);
  }


  /**
   * Reconstructs an ESSCertIDv2 from the given ASN.1 object.
   * @throws NullPointerException if the specified <code>asn1Object</code> - a
   *   SEQUENCE object of an ESSCertIDv2 type - is <code>null</code>.
   */
  public ESSCertIDv2(ASN1Object asn1Object) throws CodingException
  {
    super(asn1Object);
  }


  /**
   * Creates an <code>ESSCertIDv2</code> with SHA-256 hash algorithm for the
   * certificate verification.
   */
  public ESSCertIDv2()
  {
    super((AlgorithmID)sha256HashAlgorithm.clone());
  }

}
