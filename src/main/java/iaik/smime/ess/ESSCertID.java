package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The <code>ESSCertID</code> is used to identify X.509v3 certificates.
 * The hash of the certificate is included in order to be able to check if
 * this certificates identifies the correct certificate, and detect if
 * a certificate has been replaced. The <code>IssuerSerial</code> identifier
 * might optionally be included in order to avoid complex certificate
 * database searches if several certificates have common certificate values.
 */
public class ESSCertID implements ASN1Type
{

  SecurityProvider securityProvider;

  ESSIssuerSerial issuerSerial; // optional
  /**
   * Required for encoding. A null certHash is only possible before a hash is calculated or set.
   */
  byte[] certHash;
  AlgorithmID hashAlgorithm;

  /**
   * Shared template that is cloned for each instance, so no instance ever holds this object
   * itself.
   */
  private static final AlgorithmID defaultHashAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();


  private static boolean debug = DebugCMS.getDebugMode() && ESSCertID.debug;


  public String toString()
  {
    StringBuffer s = new StringBuffer();

    s.append("Hash algorithm: " + hashAlgorithm);
    s.append("\nCertHash: " + Util.toString(certHash) + "\n");

    if (issuerSerial !=null)
      s.append("IssuerSerial: " + issuerSerial + "\n");

    return s.toString();
  }


  /**
   * This method will encode the <code>ESSCertID</code> into an ASN.1 tree.
   * @see iaik.asn1.ASN1Type#toASN1Object
   */
  public ASN1Object toASN1Object()
  {
    // certHash is the only mandatory encoded field, so encoding without it fails early.
    if (certHash==null)
      throw new RuntimeException("Cannot encode this ESSCertID: " +
          "Missing cert hash!");

    ConstructedType asn1Object = new SEQUENCE();

    try
    {
      // Does nothing here. ESSCertIDv2 overrides it to add a non-default algorithm as the first
      // element.
      appendHashAlgorithm(asn1Object);
    }
    catch (CodingException e)
    {
      throw new ESSRuntimeException("Error encoding hash algorithm: " +
        e.toString());
    }

    asn1Object.addComponent(new OCTET_STRING(certHash));
    if (issuerSerial!=null)
      asn1Object.addComponent(issuerSerial.toASN1Object());

    return asn1Object;
   }


   /**
    * Sets the security provider to be used for calculating certificate hashes,
    * etc.
    *
    * @param securityProvider  the SecurityProvider to be set.
    */
   public void setSecurityProvider(SecurityProvider securityProvider)
   {
     this.securityProvider = securityProvider;
   }


  /**
   * Sets the given <code>IssuerSerial</code> in this ESSCertID.
   * @param issuerSerial  the IssuerSerial to be set.
   */
  public void setIssuerSerial(ESSIssuerSerial issuerSerial)
  {
    this.issuerSerial = issuerSerial;
  }


  /**
   * Sets the given <code>hashVaue</code> in this ESSCertID.
   *
   * @param certHash  the hash value of the certificate to be identified
   *   by this ESSCertID.
   */
  public void setCertHash(byte[] certHash)
  {
    if (certHash==null)
      throw new IllegalArgumentException("Cert hash is not allowed to be "+
          "null!");
    this.certHash = certHash;
  }


   /**
    * Decodes a  hash algorithm from the given structure. It fills it in into
    * the hashAlgorithm field of this ESSCertID and returns the number of
    * components that were processed.
    *
    * @param structure  the ASN.1 structure containing the encoded ESSCertID.
    */
  int decodeHashAlgorithm(ASN1Object structure)
    throws CodingException
  {
    // Version 1 encodings carry no algorithm, so SHA-1 is implied and no component is consumed.
    hashAlgorithm = (AlgorithmID)defaultHashAlgorithm.clone();
    return 0;
  }


  /**
   * Check whether this ESSCertID identifies the certificate <code>cert</code>.
   *
   * @param cert  the certificate that is to be compared to the certificate
   *   identified by this ESSCertID object
   * @exception  NoSuchAlgorithmException  if an error occurs while calculating
   *   the hash value of <code>cert</code> that is to be compared to
   *   <code>certHash</code>.
   * @return  <code>true</code> if cert is equal to the certificate identified
   *   by this <code>ESSCertID</code>
   */
  public boolean identifiesCert(Certificate cert)
    throws NoSuchAlgorithmException
  {
    try
    {
      // Rebuilds an ID for cert with the same provider, and with an issuer serial only if this one
      // has one, so equals compares like with like. A certificate that cannot be encoded counts as
      // not matching.
      return equals(new ESSCertID(cert, issuerSerial != null, securityProvider));
    }
    catch (CertificateException ce)
    {
      return false;
    }
  }


  /**
   * Returns the hash code of the hash value of the certificate.
   */
  public int hashCode()
  {
    return Util.calculateHashCode(certHash);
  }


  int getVersion()
  {
    return 1;
  }


  /**
   * Returns the security provider used for hash calculations, etc.
   *
   * @return the used security provider; may be <code>null</code> if
   * none has been set.
   */
  public SecurityProvider getSecurityProvider()
  {
    return securityProvider;
  }


  /**
   * Returns the <code>IssuerSerial</code> of this ESSCertID.
   *
   * @return The IssuerSerial of this ESSCertID if existing,
   * <code>null</code> otherwise.
   */
  public ESSIssuerSerial getIssuerSerial()
  {
    return issuerSerial;
  }


  /**
   * Returns the hash algorithm used for calculating the certificate hash.
   *
   * @return The AlgorithmID of the hash algorithm.
   */
  public AlgorithmID getHashAlgorithm()
  {
    return hashAlgorithm;
  }


  /**
   * Returns the hash value of the certificate to be identified by
   * this ESSCertID.
   *
   * @return The hash value of the certifivate to be identified by
   * this ESSCertID.
   */
  public byte[] getCertHash()
  {
    return certHash;
  }


  public boolean equals(Object obj)
  {
    boolean result = false;

    if (this == obj)
    {
      result = true;
    }
    else if (obj instanceof ESSCertID)
    {
      ESSCertID otherCertID = (ESSCertID)obj;

      // Different hash algorithms never match, even if the certificates are the same.
      if (!hashAlgorithm.equals(otherCertID.hashAlgorithm))
        return false;

      if (certHash == null || otherCertID.certHash == null)
      {
        if (certHash != null || otherCertID.certHash != null)
          return false;
      }
      else if (!CryptoUtils.equalsBlock(certHash, otherCertID.certHash))
        return false;

      // now compare optional ESSIssuerSerial..
      if (issuerSerial != null && otherCertID.issuerSerial != null)
        result = issuerSerial.equals(otherCertID.issuerSerial);
      else if (issuerSerial != null || otherCertID.issuerSerial != null)
        return false;
      else
        result = true; // because cert hashes have matched
    }
    return result;
  }


  /**
   * Decodes the given ASN.1 structure into this ESSCertID.
   */
  public void decode(ASN1Object structure) throws CodingException
  {
    int numOfComponents = structure.countComponents();
    if (numOfComponents < 1)
      throw new CodingException(
          "Invalid number (" + numOfComponents + ") of components in " +
          "ESSCertID!");

    // Returns the index of the hash component: 0 for version 1, or 0 or 1 for version 2 depending
    // on whether an algorithm is present.
    int c = decodeHashAlgorithm(structure);

    certHash = (byte[])structure.getComponentAt(c++).getValue();
    if (certHash == null)
      throw new CodingException("Invalid ESSCertID encoding: Missing cert hash!");

    // At most one issuer serial may follow the hash. Any other surplus or shortfall is rejected.
    if (numOfComponents ==  c+1)
      issuerSerial =  new ESSIssuerSerial(structure.getComponentAt(c));
    else if (numOfComponents !=  c)
      throw new CodingException(
          "Invalid number (" + numOfComponents + ") of components in " +
          "ESSCertID!");
  }


  /**
   * This method calculates the hash of the given <code>encodedCert</code>
   * adn stores it in this ESSCertID.
   *
   * @param encodedCert The der-encoded certificate for which to
   * calculate the hash value.
   */
  public void calculateCertHash(byte[] encodedCert)
    throws NoSuchAlgorithmException
  {
    // Falls back to the default provider when none has been set.
    SecurityProvider provider = securityProvider;
    if (provider == null)
      provider = SecurityProvider.getSecurityProvider();

    certHash = provider.getHash(hashAlgorithm, encodedCert);
  }


  ASN1Object appendHashAlgorithm(ASN1Object asn1Object) throws CodingException
  {
    return asn1Object;
  }

  /**
   * Creates an <code>ESSCertID</code> instance for the given
   * <code>certificate</code>. Its hash algorithm will be default to SHA-1.
   *
   * @param certificate  the certificate to be identified by this
   *   <code>ESSCertID</code> instance.
   * @param calculateIssuerSerial  tells whether or not to include the
   *   optional <code>IssuerSerial</code>.
   * @exception  NoSuchAlgorithmException if an error occurs while calculating
   *   the hash value of <code>certificate</code>.
   */
  public ESSCertID(Certificate certificate,
                   boolean calculateIssuerSerial,
                   SecurityProvider provider)
    throws CertificateException, NoSuchAlgorithmException
  {
    this((AlgorithmID)defaultHashAlgorithm.clone(),
        certificate, calculateIssuerSerial, provider);
  }


  /**
   * Creates an <code>ESSCertID</code> instance for the given
   * <code>certificate</code>. Its hash algorithm will be default to SHA-1.
   * For hash computation the SecurityProvider will
   * be taken from SecurityProvider.getSecurityProvider().

   *
   * @param certificate  the certificate to be identified by this
   *   <code>ESSCertID</code> instance.
   * @param calculateIssuerSerial  tells whether or not to include the
   *   optional <code>IssuerSerial</code>.
   * @exception  NoSuchAlgorithmException if an error occurs while calculating
   *   the hash value of <code>certificate</code>.
   */
  public ESSCertID(Certificate certificate,
                   boolean calculateIssuerSerial)
    throws CertificateException, NoSuchAlgorithmException
  {
    this(certificate,calculateIssuerSerial, null);
  }


   /**
    * Creates an <code>ESSCertID</code> instance for the given
    * <code>certificate</code> using the given hash algorithm.
    *
    * @param actualHashAlgorithm  the hash algorithm for calculating the hash
    *   of the <code>certificate</code>.
    * @param certificate  the certificate to be identified by this
    *   <code>ESSCertID</code> instance.
    * @param calculateIssuerSerial  tells whether or not to include the
    *   optional <code>IssuerSerial</code> attribute.
    * @exception  NoSuchAlgorithmException if an error occurs while calculating
    *   the hash value of <code>certificate</code>.
    */
  ESSCertID(AlgorithmID actualHashAlgorithm, Certificate certificate,
      boolean calculateIssuerSerial, SecurityProvider provider)
    throws CertificateException, NoSuchAlgorithmException
  {
    // The provider must be set before the hash is calculated, because calculateCertHash reads it.
    this(actualHashAlgorithm);
    securityProvider = provider;

    if (certificate==null)
      throw new NullPointerException("Certificate must mot be null!");

    calculateCertHash(certificate.getEncoded());

    if (calculateIssuerSerial)
      this.issuerSerial = new ESSIssuerSerial(certificate);
  }


   /**
    * Creates an <code>ESSCertID</code> that uses the given hash algorithm.
    * The <code>actualHashAlgorithm</code> represents
    * the hash algorithm that is to be used in this ESSCertID.
    *
    * @param actualHashAlgorithm  the hash algorithm that is to be used in this
    *   <code>ESSCertID</code> instance.
    */
  ESSCertID(AlgorithmID actualHashAlgorithm)
  {
    if (actualHashAlgorithm == null)
      throw new NullPointerException("Hash algorithm must not be null!");
    this.hashAlgorithm = actualHashAlgorithm;
  }


  /**
   * Reconstructs an ESSCertID from the given ASN.1 object.
   * @throws NullPointerException  if the specified <code>asn1Object</code>
   *   - a SEQUENCE object of an ESSCertID type - is <code>null</code>.
   */
  public ESSCertID(ASN1Object asn1Object) throws CodingException
  {
    // Skips the other constructors, so hashAlgorithm is left to decodeHashAlgorithm to set.
    if (asn1Object==null)
      throw new NullPointerException("ASN.1 object must mot be null!");
    decode(asn1Object);
  }


  /**
   * Creates an <code>ESSCertID</code> with default hash algorithm for the
   * certificate verification.
   */
  public ESSCertID()
  {
    this((AlgorithmID)defaultHashAlgorithm.clone());
  }


}
