package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SignedData as defined in CryptographicMessageSyntax.
 */

public class SignedDataStream implements EncodeListener, ContentStream, ContentDigestSource, EOFListener {
  /** Cached SignerInfo class, used when parsing the signer infos. */
  static Class signerInfoClass;

  /** Cached AlgorithmID class, used when parsing the digest algorithms. */
  static Class algorithmIdClass;

  /**
   * Resolves a class by name for the cached class fields. A missing class is rethrown as a
   * NoClassDefFoundError, so callers do not handle a checked exception.
   */
  static Class loadClass (String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private SDSEncodeListener sdsEncodeListener;

  protected SecurityProvider securityProvider_;

  protected int version_ = 1;

  protected int blockSize_; // will be adjusted to initialize blocksize for encoding

  protected int mode_; // IMPLICIT or EXPLICIT

  protected InputStream inputStream_; // when decoding set by decode(),

  protected DerInputStream thisObject_; // used for parsing, see decode()

  protected Vector signerInfos_;

  protected RevocationInfoChoices crls_;

  protected CertificateSet certSet_;

  protected EncapsulatedContentInfoStream encapContentInfo_;

  protected ObjectID contentType_;
  
  /**
   * Helper container for managing digests and digest algorithms.
   */
  DigestEntries digest;

  public static final int EXPLICIT = 2;

  public static final int IMPLICIT = 1;

  /**
   * Reads its own field while it is being initialised, so the right-hand operand is still false
   * and debug always ends up false.
   */
  private static boolean debug = DebugCMS.getDebugMode() && SignedDataStream.debug;

  //----------------constructors-----------------

  /**
   * This creates an empty SignedData. CertificateSet an CRLs will
   * automatically be created but are empty. The SignedData can be used
   * for decoding.
   *
   */
  protected SignedDataStream () {
    // DigestEntries keeps a reference back to this object, so it is created first. The constructor
    // that takes algorithms replaces it.
    digest = new DigestEntries(this);
    signerInfos_ = new Vector();
    // IMPLICIT is the default for decoding. decode() switches to EXPLICIT when the parsed content
    // is absent.
    mode_ = IMPLICIT;
    certSet_  = new CertificateSet();
    crls_  = new RevocationInfoChoices();
    // Default block size for the encapsulated content. toASN1Object(int) falls back to it when
    // given a negative value.
    blockSize_ = 2048;
  }

  /**
   * This creates a SignedData in EXPLICIT mode for the given content type.
   * The version is set to 3 if the content type is not id-data.
   *
   * @param content the content type identifier of the EncapsulatedContentInfo, e.g.
   * {1 2 840 113549 1 7 1 , id-data}.
   */
  public SignedDataStream(ObjectID content) {
    this();
    mode_ = EXPLICIT;
    contentType_ = content;
    // Any content type other than id-data forces version 3.
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Creates a SignedDataStream by decoding the given stream.
   *
   * @param signedData    this stream is used to read the data from.
   * @exception IOException if an error occurs while parsing.
   * @exception CMSParsingException if the encoding does not represent a valid CMS
   * SignedData object.
   */
  public SignedDataStream(InputStream signedData) throws IOException, CMSParsingException {
    this(signedData, (SecurityProvider) null);
  }

  /**
   * Prepares the signeddatastream for signing.
   *
   * @param contentStream stream to secure.
   * @param mode one of EXPLICIT or IMPLICIT.
   */
  public SignedDataStream(InputStream contentStream, int mode) {
    this();
    // Only 1 (IMPLICIT) and 2 (EXPLICIT) are accepted. Any other value fails before a field is
    // changed.
    if (mode != IMPLICIT && mode != EXPLICIT) {
        throw new IllegalArgumentException("Illegal mode specification: " + mode +
                                                  "! Expected " + IMPLICIT + " (implicit) or " + 
                                                  EXPLICIT + " (explicit)");
    }
    contentType_ = ObjectID.cms_data;
    inputStream_ = contentStream;
    mode_ = mode;
  }

  /**
   * Prepares the signeddatastream for signing.
   *
   * @param contentStream stream to secure.
   * @param contentType this content type is used.
   * @param mode one of EXPLICIT or IMPLICIT.
   */
  public SignedDataStream(InputStream contentStream, ObjectID contentType, int mode) {
    this();
    if (mode != IMPLICIT && mode != EXPLICIT) {
        throw new IllegalArgumentException("Illegal mode specification: " + mode +
                                                  "! Expected " + IMPLICIT + " (implicit) or " + 
                                                  EXPLICIT + " (explicit)");
    }
    contentType_ = contentType;
    inputStream_ = contentStream;
    mode_ = mode;
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Creates a SignedDataStream by decoding the given stream, using the given
   * security provider.
   *
   * @param signedData    this stream is used to read the data from.
   * @param securityProvider the security provider to be used.
   * @exception IOException if an error occurs while parsing.
   * @exception CMSParsingException if the encoding does not represent a valid CMS
   * SignedData object.
   */
  public SignedDataStream(InputStream signedData, SecurityProvider securityProvider) throws IOException, CMSParsingException {
      this();
      // The provider must be set before decode(), so the SignerInfos created while parsing receive
      // it in notifyEOF.
      securityProvider_ = securityProvider;
      decode(signedData);
    }

  /**
   * This creates a SignedData in EXPLICIT mode. The content stream is wrapped
   * with digest engines for the given digest algorithms.
   *
   * @param contentStream the content to be protected
   * @param algorithms   the digest algorithms to be used.
   * @exception IOException if no implementation exists for one of the digest algorithms.
   */
  public SignedDataStream(InputStream contentStream, AlgorithmID[] algorithms) throws IOException {
    this(contentStream, algorithms, null);
  }

  /**
   * This creates a SignedData in EXPLICIT mode. The content stream is wrapped
   * with digest engines for the given digest algorithms.
   *
   * @param contentStream the content to be protected
   * @param algorithms   the digest algorithms to be used.
   * @param securityProvider the security provider to be used.
   * @exception IOException if no implementation exists for one of the digest algorithms.
   */
  public SignedDataStream(InputStream contentStream, AlgorithmID[] algorithms, SecurityProvider securityProvider) throws IOException {
    this();
    securityProvider_ = securityProvider;
    inputStream_ = contentStream;
    // In EXPLICIT mode the content is not embedded, but it is still read through the digest
    // engines so the signers can be computed over it.
    mode_ = EXPLICIT;
    contentType_ = ObjectID.cms_data;
    digest = new DigestEntries(this, algorithms);
    try {
      // The stream is wrapped at construction, so the caller must read it to the end before
      // encoding. Otherwise the digests are incomplete.
      inputStream_ = digest.wrapWithHashEngines(inputStream_, true);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("No implementation for hash algorithm: " + e.getMessage());
    }
  }

  /**
   *  Write the ASN1 object to the given output stream.
   *
   *  @param outStream    This stream is used to write the object to.
   *  @param blockSize    A block size to use for encoding.
   */
  public void writeTo (OutputStream outStream, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), outStream);
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   *  Write the ASN1 object to the given output stream.
   *
   *  @param outStream    This stream is used to write the object to.
   */
  public void writeTo (OutputStream outStream) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), outStream);
    } catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Verifies the signature value of the SignerInfo specified by signerInfoIndex with the given public key.
   *
   * @param publicKey     the public key to verify the signed data.
   * @param signerInfoIndex     of the SignerInfo whose signature value is
   * to be verified
   * @exception InvalidSignatureValueException if the signature does not verify.
   * @exception CMSSignatureException if the SignerInfo does not exist.
   */
  public void verify (PublicKey publicKey, int signerInfoIndex) throws CMSSignatureException {
    // Rejects negative and too-large indices. With 2 signers, only 0 and 1 are valid.
    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);

    // verifySignature returns false on a mismatch. Other failures are left to SignerInfo's own
    // exceptions.
    if (!signerInfo.verifySignature(publicKey)) {
      throw new InvalidSignatureValueException("Signature verification error: wrong signature value!",
                                               signerInfo.getSignerIdentifier());
    }
  }

  /**
   * Verifies the signature value of the SignerInfo specified by signerCertificate
   * with the public key of that certificate.
   * <p> When verification was successful (i.e. no exception is thrown)
   * the corresponding SignerInfo is returned.
   *
   * @param signerCertificate    the certificate to be verified for SignerInfo.
   * @exception InvalidSignatureValueException if the signature does not verify.
   * @exception CMSSignatureException if no signer info for the
   * certificate is found.
   */
  public SignerInfo verify (X509Certificate signerCertificate) throws CMSSignatureException {
    int signerInfoIndex = getSignerInfoIndex(signerCertificate);
    // -1 means no SignerInfo's identifier matches this certificate.
    if (signerInfoIndex == -1) {
      throw new CMSSignatureException("Cannot do verification. No signer for this certificate!");
    }
    verify(signerCertificate.getPublicKey(), signerInfoIndex);
    return (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
  }

  /**
   * Verifies the signature value of the SignerInfo specified by signerInfoIndex
   * with the corresponding signer certificate included in this SignedData object.
   * <p> When verification was successful (i.e. no exception is thrown)
   * the corresponding signer certificate is returned.
   *
   * @param signerInfoIndex The index of the signerInformation to check
   * @exception InvalidSignatureValueException if the signature does not verify.
   * @exception CertificateNotFoundException if the signer certificate is not found.
   * @exception CMSSignatureException if the SignerInfo does not exist.
   */
  public X509Certificate verify (int signerInfoIndex) throws CMSSignatureException {
    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }

    SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);

    CertificateIdentifier signerIdentifier = signerInfo.getSignerIdentifier();

    X509Certificate signerCertificate = null;
    // Every lookup failure is reported as CertificateNotFoundException, including the
    // NullPointerException for a null identifier, and it carries the identifier.
    try {
      signerCertificate = getCertificate(signerIdentifier);
    } catch (Exception ex) {
      throw new CertificateNotFoundException("Certificate for verifying the signature not found!", signerIdentifier);
    }
    // The certificate found is used only for its key; its validity and chain are not checked here.
    verify(signerCertificate.getPublicKey(), signerInfoIndex);
    return signerCertificate;
  }

  /**
   *  Returns a String description of the object.
   *
   *  @param withValues   If true, the SignerInfos are dumped out as well.
   *  @return             The string description of the ASN.1 structure.
   */
  public String toString (boolean withValues) {
      StringBuffer ret = new StringBuffer();
      ret.append("Version: ").append(version_).append("\n");
      AlgorithmID[] digestAlgorithms = digest.getAlgorithmIds();
      if (digestAlgorithms.length > 0) {
          ret.append("DigestAlgorithms: ");
          for (int i = 0; i < digestAlgorithms.length; i++) {
              ret.append(digestAlgorithms[i].getName()).append(",");
          }
          // Drops the trailing separator, for example "SHA-1,SHA-256," becomes "SHA-1,SHA-256".
          // This runs only when at least one algorithm was appended, so the length never goes
          // below the prefix.
          ret.setLength(ret.length() - 1); // remove last ","
          ret.append("\n");
      }
      ret.append("EncapsulatedContentInfo: {\n");
      if (encapContentInfo_ != null) {
          Utils.printIndented(encapContentInfo_.toString(withValues), true, ret);
      }
      ret.append("\n}\n");
      if (certSet_ != null && !certSet_.isEmpty()) {
        ret.append(certSet_);
      }
      if (crls_ != null && !crls_.isEmpty()) {
          ret.append(crls_);
      }
      ret.append("SignerInfos: ").append(signerInfos_.size()).append("\n");

      if (withValues) {
          Enumeration enumer = signerInfos_.elements();
          int nr = 1;
          while (enumer.hasMoreElements()) {

              SignerInfo si = (SignerInfo) enumer.nextElement();
              ret.append("SignerInfo " + nr + ": {\n");
              Utils.printIndented(si.toString(true), true, ret);
              ret.append("\n}\n");
              nr++;
          }
      }

      return ret.toString();
  }

  public String toString() {
      return toString(false);
  }

  /*
   * This method is Called to create the ASN object representation.
   *
   * @param blockSize   Block size to use for internal (data) streams. If < 0, the block size of this object will be used
   * @return            An ASN.1 structure containing the representation.
   */
  protected ASN1Object toASN1Object (int blockSize) throws CMSException {
    // A negative block size means the object's own blockSize_ is used. toASN1Object() passes -1
    // for this.
    if (blockSize < 0) {
      blockSize = blockSize_;
    }
    // wrap data with HashEngines in case of IMPLICIT.
    if (mode_ == IMPLICIT) {
      try {
        inputStream_ = digest.wrapWithHashEngines(inputStream_, false);
      } catch (NoSuchAlgorithmException e) {
        throw new CMSException("No implementation for hash algorithm: " + e.getMessage());
      }
    }

    // With no content stream an IMPLICIT SignedData is still encoded, but without eContent, just
    // like EXPLICIT.
    if ((mode_ == IMPLICIT) && (inputStream_ != null)) {// implicit mode, data is present
      encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_, contentType_);
      encapContentInfo_.setBlockSize(blockSize);
    } else {
      encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
    }

    /*
     SignedData ::= SEQUENCE {
           version CMSVersion,
           digestAlgorithms DigestAlgorithmIdentifiers,
           encapContentInfo EncapsulatedContentInfo,
           certificates [0] IMPLICIT CertificateSet OPTIONAL,
           crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
           signerInfos SignerInfos }

     DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier

     SignerInfos ::= SET OF SignerInfo
    */

    ConstructedType result = new SEQUENCE(true);
    try {
      // Components are added in the SignedData field order shown above. The version must come from
      // updateVersion/addSignerInfo before this call.
      result.addComponent(new INTEGER(version_));
      result.addComponent(ASN.createSetOf(digest.getAlgorithmIds()));
      // Adding the content info first lets the content be streamed, and thereby digested, before
      // the listener computes signatures from those digests.
      result.addComponent(encapContentInfo_.toASN1Object());
      // the remaining components are added in encodeCalled
      result.addEncodeListener(this, 1, 2);
    } catch (CodingException e) {
      throw new CMSException(e.toString());
    }

    return result;
  }

  /*
   * This method is called to create the ASN object representation.
   *
   * @return            An ASN.1 structure containing the representation.
   */
  public ASN1Object toASN1Object () throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * This sets the SignerInfos to the given array.
   *
   * @param signerInfos     the signer infos to be set.
   * @exception NoSuchAlgorithmException if the digest algorithm of one of the SignerInfo's is not supported.
   */
  public void setSignerInfos (SignerInfo[] signerInfos) throws NoSuchAlgorithmException {
    // The old list is cleared even if the new array is null, so passing null removes all signers.
    // Null entries in the array are skipped.
    signerInfos_.removeAllElements();
    if (signerInfos != null) {
      for (int i = 0; i < signerInfos.length; i++) {
        if (signerInfos[i] != null) {
          addSignerInfo(signerInfos[i]);
        }
      }
    }
    // Recomputed from scratch because removing signers can lower the version that addSignerInfo
    // may have raised.
    updateVersion();
  }

    /**
     * Set the security provider, for both reading and writing.
     *
     * @param        securityProvider
     */
    public void setSecurityProvider(SecurityProvider securityProvider) {
      // Only signers with no provider of their own receive the new one. Explicitly set providers
      // are kept.
      securityProvider_ = securityProvider;
      if (signerInfos_ != null) {
          // Iterates over a copy of the signer list.
          Object[] signerInfos = Util.toArray(signerInfos_);
          for (int i = 0; i < signerInfos.length; i++) {
              SignerInfo si = (SignerInfo) signerInfos[i];
              if (si.getSecurityProvider() == null) {
                  si.setSecurityProvider(securityProvider_);
              }
          }
      }
    }

  /**
   * Set a <code>SDSEncodeListener</code> to be triggered before and after computing
   * the signature value.
   *
   * @param sds        the <code>SDSEncodeListener</code> listener to be triggered on SDS encoding.
   * @exception NoSuchAlgorithmException if one of the listener's digest algorithms is not supported.
   */
   public void setSDSEncodeListener(SDSEncodeListener sds) throws NoSuchAlgorithmException {
     // The listener must be set before the content is read, because its digests and tee output are
     // attached to the current stream.
     sdsEncodeListener = sds;
     if (sds != null) {
  		  // add necessary digests
  		  AlgorithmID[] algorithms = sds.getDigestAlgorithms();
  		  if (algorithms != null) {
	  		  boolean needToWrap = false;
	     	  for(int i=0; i<algorithms.length; i++) {
	     	  	// addDeferredAlgorithm returns true only for algorithms not yet computed. The
	     	  	// stream is wrapped again only if at least one is new.
	     	  	if (digest.addDeferredAlgorithm(algorithms[i])) {
	     	  		needToWrap = true;
	     	  	}
	     	  }
	     	  if (needToWrap) {
	     	  	// wrap stream with deferredDigests.
            inputStream_ = digest.wrapWithHashEngines(inputStream_, false);
	     	  }
  		  }
        // create teestream if needed.
        OutputStream output = sdsEncodeListener.getOutputStream();
        if (output != null) {
        	// Content read from the stream is copied to the listener's output as well. The tee
        	// wraps any digest wrappers, so both see the same bytes.
        	inputStream_ = new TeeInputStream(inputStream_, output);
        }
	}
  }

  /**
   * This sets the RevocationInfoChoices to the given RevocationInfoChoices implementation.
   *
   * @param crlSet     the revocationinfochoices to be set.
   */
  public void setRevocationInfoChoices (RevocationInfoChoices crlSet) {
    // Null clears the current container instead of replacing it, so crls_ is never null.
    if (crlSet == null) {
      crls_.removeAllRevocationInfos();
    } else {
      crls_ = crlSet;
    }
    updateVersion();
  }
  
  /**
   * Set the message digest value for the
   * digest algorithm given by <code>md</code> to <code>value</code>.
   * 
   * @param md
   *            MessageDigest Algorithm identifier for the Algorithm.
   * @param value
   *            MessageDigest value.
   * @exception NoSuchAlgorithmException
   *                if no such algorithm.
   */
  public void setMessageDigest(AlgorithmID md, byte[] value) throws NoSuchAlgorithmException {
    // Supplies a precomputed digest for the algorithm, for example when the content is not read
    // through this object.
    digest.updateDigest(md, value);
  }

  /** 
   * Sets the content stream, wrapped with the digest engines.
   * 
   * @param contentStream the input stream.
   */
  public void setInputStream(InputStream contentStream) {
    try {
      // Wrapping failures cannot be reported from this signature, so the unwrapped stream is used
      // and the digests stay unset.
      inputStream_ = digest.wrapWithHashEngines(contentStream, true);
    } catch (Exception ex) {
      // ignore - no way to detect errors here.
      inputStream_ = contentStream;
    }
  }

  /**
   * This sets the CertificateSet to the given Certificate objects.
   *
   * @param certs     the certificates to be set.
   */
  public void setCertificates (Certificate[] certs) {
      // Null or empty clears the set in place. Both paths recompute the version.
      if (certs == null || certs.length == 0) {
        certSet_.removeAllCertificates();
      } else {
        certSet_.setCertificates(certs);
      }
      updateVersion();
  }

  /**
   * This sets the CertificateSet implementation to the given one.
   *
   * @param certSet     the CertificateSet to be set.
   */
  public void setCertificateSet (CertificateSet certSet) {
    // Null clears instead of replacing, so certSet_ is never null and updateVersion can call it.
    if (certSet == null) {
      certSet_.removeAllCertificates();
    } else {
      certSet_ = certSet;
    }
    updateVersion();
  }

  /**
   * This sets the RevocationLists to the given X509CRL objects.
   *
   * @param crls     the X509CRL's to be set.
   */
  public void setCRLs (X509CRL[] crls) {
    if (crls == null || crls.length == 0) {
      crls_.removeAllRevocationInfos();
    } else {
      crls_.setRevocationInfos(crls);
    }
    updateVersion();
  }

  /**
   * Sets the block size used when encoding the content.
   *
   * @param blockSize
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }
    
  /**
   * This removes the corresponding SignerInfo object from the SignedData object.
   *
   * @param signerIdentifier     the identifier of the signer info to be removed.
   * @return               true if at least one matching signerInfo was removed,
   * false otherwise.
   */
  public boolean removeSignerInfo (CertificateIdentifier signerIdentifier) {
    boolean ok = false;
    if (signerIdentifier != null) {
      Enumeration enumer = ((Vector) signerInfos_.clone()).elements();
      while (enumer.hasMoreElements()) {
        SignerInfo curr = (SignerInfo) enumer.nextElement();
        if (curr.getSignerIdentifier().equals(signerIdentifier)) {
          // The enumeration continues after a removal, and ok reflects only the last match. The
          // enumeration runs over a copy, so removing an element does not skip the next one.
          ok = signerInfos_.removeElement(curr);
        }
      }
      // Runs even when nothing was removed.
      updateVersion();
    }
    return ok;
  }

  /**
   *  Notify the invoked object about an end of file.
   */
  public void notifyEOF() throws IOException {
    try {
      // A non-context-specific next element means the SignerInfos SET has been reached, which is
      // always the last field.
      while (!thisObject_.nextIsContextSpecific()) {
        signerInfos_ = Util.getVector(ASN.parseSequenceOf(DerCoder.decode(thisObject_),
                                                          signerInfoClass != null ? signerInfoClass
                                                                                            : (signerInfoClass = loadClass("iaik.cms.SignerInfo"))));
        Object[] signerInfos = Util.toArray(signerInfos_);
        for (int i = 0; i < signerInfos.length; i++) {
          SignerInfo signerInfo = (SignerInfo) signerInfos[i];
          // Each parsed signer is linked back to this object so it can fetch the content digest,
          // and the provider from construction is applied.
          signerInfo.setSignedData(this);
          signerInfo.setSecurityProvider(securityProvider_);
        }
        
        // Newer provider versions leave the end-of-contents octets of the indefinite-length
        // encoding unread, so they are consumed here to leave the stream past the SignedData.
        if (Utils.getIaikProviderVersion() >= 3.16) {
          // we have to read the EOC bytes of the implicit encoding
          thisObject_.readEOC();
        }
        
        return;
      }

      // The argument is passed to readContextSpecific and the returned tag number selects the
      // field.
      int tag = thisObject_.readContextSpecific(ASN.SET.getTag());

      switch (tag) {
        case 0 :
          certSet_ = new CertificateSet(thisObject_);
          break;
        case 1 :
          crls_ = new RevocationInfoChoices(thisObject_);
          break;
        // Tag 0 is certificates and tag 1 is CRLs. Any other number rejects the whole message.
        default :
          // only [0] certificates and [1] crls are allowed here
          throw new CMSParsingException("Invalid implicit tag " + tag + "!");
      }

      // Recursion depth is one level per optional field, so at most a few levels for valid input.
      notifyEOF(); // reenter for parsing next object
    } catch (CodingException e) {
      throw new IOException("Error parsing Object! " + e.getMessage());
    } catch (CMSParsingException e2) {
      throw new IOException("Error parsing Object! " + e2.getMessage());
    }
  }

  /**
   * This returns the X509Certificates of the SignedData object.
   *
   * @return                certificates the certificates of the signer.
   */
  public X509Certificate[] getX509Certificates ()  {
      return certSet_.getX509Certificates();
  }

  /**
   * This returns the version of the CMS message.
   * <p>
   * Versions set by this class are 1, 3, 4 and 5.
   *
   * @return      the current version of the CMS message.
   */
  public int getVersion () {
    return version_;
  }

  /**
   * This collects all signerInfos contained in signerInfos_.
   *
   * @return              the signer infos.
   */
  public SignerInfo[] getSignerInfos () {
    SignerInfo[] signers = new SignerInfo[signerInfos_.size()];
    signerInfos_.copyInto(signers);
    return signers;
  }

  /**
   * This calculates the index of the SignerInfo given by signerCertificate.
   *
   * @param signerCertificate      the certificate of the signer.
   * @return                index the index of the SignerInfo for the signerCertificate if existing,
   * or -1 if not found.
   */
  public int getSignerInfoIndex (X509Certificate signerCertificate) {
    Enumeration enumer = signerInfos_.elements();
    int index = 0;
    while (enumer.hasMoreElements()) {
      SignerInfo curr = (SignerInfo) enumer.nextElement();
      if (curr.getSignerIdentifier().identifiesCert(signerCertificate)) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * This returns the SignerInfo for the signerCertificate.
   *
   * @param signerCertificate     the certificate of the signer.
   * @return                      signerInfo the signer info for the signerCertificate.
   */
  public SignerInfo getSignerInfo (X509Certificate signerCertificate) {
    Enumeration enumer = signerInfos_.elements();
    SignerInfo result = null;
    if (signerCertificate != null) {
      while (enumer.hasMoreElements()) {
        SignerInfo curr = (SignerInfo) enumer.nextElement();
        if (curr.getSignerIdentifier().identifiesCert(signerCertificate)) {
          result = curr;
          break;
        }
      }
    }
    return result;
  }

  /**
   * This returns the SignerInfo for the signer identifier.
   *
   * @param signerIdentifier     the signer identifier of the signer.
   * @return                      signerInfo the signer info for the signer identifier.
   */
  public SignerInfo getSignerInfo (CertificateIdentifier signerIdentifier) {
    Enumeration enumer = signerInfos_.elements();
    SignerInfo result = null;
    if (signerIdentifier != null) {
      while (enumer.hasMoreElements()) {
        SignerInfo curr = (SignerInfo) enumer.nextElement();
        if (curr.getSignerIdentifier().equals(signerIdentifier)) {
          result = curr;
          break;
        }
      }
    }
    return result;
  }
  
    /**
     * Return the signed digest value for the SignerInfo specified by parameter signerInfoIndex.
     *
     * @exception ArrayIndexOutOfBoundsException if no SignerInfo with the corresponding index exists.
     */

    public byte[] getSignedDigest(int signerInfoIndex) throws CMSException
    
    {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException itself for a bad index, so the
        // null check only catches a null element.
        SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);

        if (signerInfo == null) {
            throw new ArrayIndexOutOfBoundsException("Wrong signerInfoIndex: " + signerInfoIndex);
        }
        return signerInfo.getSignedDigest();
    }

  /**
   * @return the security provider for this SignedData Object
   */
  public SecurityProvider getSecurityProvider() {
      return securityProvider_;
  }

  /**
   * This returns the RevocationInfoChoices of the SignedData object.
   *
   * @return                  the revocation information of the SignedData.
   */
  public RevocationInfoChoices getRevocationInfoChoices () {
    return crls_;
  }

  /**
   * This is used to get the mode in which this SignedData is used. The mode
   * may be EXPLICIT or IMPLICIT.
   *
   * @return                  mode the mode.
   */
  public int getMode () {
    return mode_;
  }
  
  /**
   * This returns the digest value of the content for the given digest algorithm.
   * @param alg AlgorithmID to get the message digest for.
   * @return                  the digest value.
   * @exception CMSRuntimeException if the digest value has not been updated before.
   * @exception NoSuchAlgorithmException if no digest with the given identifier exists.
   */
  public byte[] getMessageDigest (AlgorithmID alg) throws CMSRuntimeException, NoSuchAlgorithmException {
    // Throws CMSRuntimeException if the content has not been fully streamed yet, because the
    // digest is not final until EOF.
    return digest.getDigestValue(alg);

  }

  /**
   * Get the inputStream of the message.
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * Get the content type of encapsulated content
   *
   * @return                  the content's content type ID.
   */
  public ObjectID getEncapsulatedContentType () {
    return contentType_;
  }

  /**
   * This returns the digest algorithms of the SignedData object.
   *
   * @return                  algorithms the digest algorithms.
   */
  public AlgorithmID[] getDigestAlgorithms () {
    return digest.getAlgorithmIds();
  }

  /**
   * This returns the content type identifier of this SignedData object.
   *
   * @return                  the SignedData content type.
   */
  public ObjectID getContentType () {
    return ObjectID.cms_signedData;
  }

  /**
   * This returns an array of certificates in correct order for
   * the certificate path for SignerInfo which identified by certificate identifier.
   *
   * @param signerIdentifier signer Identifier of the signerInfo for which to construct the certificate path.
   * @return                  array of certificates for the given signerInformation.
   * @exception CMSException  if the signer certificate was not found.
   */
  public X509Certificate[] getCertificates (CertificateIdentifier signerIdentifier) throws CMSException {
    X509Certificate signerCertificate = getCertificate(signerIdentifier);

    X509Certificate[] certs;

    try {
      // If the chain cannot be built, only the signer certificate is returned instead of failing.
      certs = Utils.buildCertificateChain(signerCertificate, certSet_.getX509Certificates());
    } catch (CertificateException ex) {
      certs = new X509Certificate[]{signerCertificate};
    }
    return certs;
  }

  /**
   * This returns all Certificates contained in this SignedData object.
   *
   * @return                  certificates the certificates of the signer.
   */
  public Certificate[] getCertificates () {
    return certSet_.getCertificates();
  }

  /**
   * This returns the certificate set of the SignedData object.
   *
   * @return                  certificates the certificates of the signer.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }

  /**
   * This returns the X509Certificate given by signerIdentifier. If
   * signerIdentifier == null, an NPE is thrown.
   *
   * @param signerIdentifier     the signer for whose certificate will be searched.
   * @return               certificate the certificate of the signer.
   * @exception CMSException if the certificate could not be found.
   */
  public X509Certificate getCertificate (CertificateIdentifier signerIdentifier) throws CMSException {
    if (certSet_ == null) {
      throw new CMSException("Certificate not found!");
    }
    if (signerIdentifier == null) {
      throw new NullPointerException("Cannot search certificate for null signerIdentifier!");
    }
    // Matching is delegated to the certificate set. A null result means no certificate matched the
    // identifier.
    X509Certificate signerCertificate = certSet_.getX509Certificate(signerIdentifier);
    if (signerCertificate == null) {
      throw new CMSException("Certificate not found!");
    }
    return signerCertificate;
  }

  /**
   * This returns the CRL's of the SignedData object.
   *
   * @return                  the CRLs of the SignedData.
   */
  public X509CRL[] getCRLs () {
    return crls_.getX509CRLs();
  }

  /**
   * Returns the block size used when encoding the content.
   *
   * @return                  blockSize the block size.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * This returns all available AttributeCertificates of the SignedData object.
   *
   * @return                  certificates the Attribute certificates of the signer.
   */
  public AttributeCertificate[] getAttributeCertificates () {
    return certSet_.getAttributeCertificates();
  }

  /**
   *  Computes the signatures and adds certificates, crls and signer infos to the
   *  given object when it is encoded.
   *
   *  @param obj          The object that calls this method.
   *  @param id           the event id.
   */
  public void encodeCalled(ASN1Object obj, int id) throws CodingException {
    try {
      if (sdsEncodeListener != null) {
      	// notify listener, so that the can do some calculation before.
        sdsEncodeListener.beforeComputeSignature(this);
      }
			// computes the signature for this signed data
      Enumeration enumer = signerInfos_.elements();
      // Every signer is signed again on each encoding, in list order.
      while (enumer.hasMoreElements()) {
        SignerInfo curr = (SignerInfo) enumer.nextElement();
        curr.computeSignature();
      }
			// afterComputeSignature sees the finished signature values but runs before
			// certificates, CRLs and signers are added. Changes to those sets still reach the
			// output.
			if (sdsEncodeListener != null) {
      	// notify listener, so that the can do some more calculation after signature has been computed.
        sdsEncodeListener.afterComputeSignature(this);
      }
			
      // Empty sets are omitted entirely, because these fields are OPTIONAL.
      if (certSet_ != null && !certSet_.isEmpty()) {
        obj.addComponent(new CON_SPEC(0, certSet_.toASN1Object(), true));
      }

      if (crls_ != null && !crls_.isEmpty()) {
        obj.addComponent(new CON_SPEC(1, crls_.toASN1Object(), true));
      }
      // SignerInfos goes last, after the optional [0] and [1] fields, matching the order notifyEOF
      // expects when parsing.
      obj.addComponent(ASN.createSetOf(signerInfos_));
      
    } catch (CMSException ex) {
      throw new CodingException("Error encoding SignedData: " + ex.getMessage());
    }
  }

  //--- ContentStream implementation

  /**
   * Parses the SignedData up to the start of the encapsulated content.
   * <p>
   * If content is present, it can be read via the stream returned by getInputStream();
   * the rest of the SignedData is parsed when that stream reaches its end.
   * Otherwise the rest of the SignedData is parsed immediately.
   *
   * @param data        The data to decode.
   */
  public void decode(InputStream data) throws CMSParsingException, IOException {
    // Plain streams are wrapped so that readSequence and tag peeking are available.
    if (!(data instanceof DerInputStream)) {
      data = new DerInputStream(data);
    }
    DerInputStream in = ((DerInputStream) data).readSequence();

    // OBJECT IDENTIFIER tag
    if (in.nextTag() == ASN.ObjectID.getTag()) {

      if (!in.readObjectID().equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }
      thisObject_ = in.readContextSpecific().readSequence();
    } else {
      thisObject_ = in;
    }

    // The version is taken as encoded and is not checked against the contents.
    version_ = thisObject_.readInteger().intValue();

    try {
      // Parsed digest algorithms are registered so the content can be hashed while it is read.
      digest.addAlgorithms((AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(thisObject_),
                           algorithmIdClass != null ?
                             algorithmIdClass :
                             (algorithmIdClass = loadClass("iaik.asn1.structures.AlgorithmID"))));
    } catch (CodingException e) {
      throw new IOException("Error parsing digest algorithms: " + e.toString());
    }

    encapContentInfo_ = new EncapsulatedContentInfoStream(thisObject_); // else we've got no data option
    contentType_ = encapContentInfo_.getContentType();
    // Without eContent there is nothing to stream, so the rest is parsed immediately. The content
    // must then be supplied through setInputStream.
    if (!encapContentInfo_.hasContent()) {
      mode_ = EXPLICIT;
      // immediately call notifyEOF
      notifyEOF();
      return;
    }
    inputStream_ = encapContentInfo_.getContentInputStream();
    try {
      // Wrapped before the EOF notifier, so every byte is digested before notifyEOF parses the
      // signers that use the digests.
      inputStream_ = digest.wrapWithHashEngines(inputStream_, true);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("No implementation for hash algorithm: " + e.getMessage());
    }
    inputStream_ = new NotifyEOFInputStream(inputStream_); // when EOF of input stream, then the parsing will be finished
    ((NotifyEOFInputStream) inputStream_).addEOFListener(this);
  }

  /**
   * Clears signature values so the signers can be signed again. If updateOnly is false, only
   * signers that have no signature value are cleared. removeMessageDigest also drops the
   * messageDigest attribute so it is recomputed.
   */
  public void clearSignatures(boolean updateOnly, boolean removeMessageDigest) {
      Enumeration enumer = signerInfos_.elements();
      while (enumer.hasMoreElements()) {
          SignerInfo signerInfo = (SignerInfo) enumer.nextElement();
          if (updateOnly || !signerInfo.hasSignatureValue()) {
              signerInfo.setSignatureValue(null);
              if (removeMessageDigest) {
                  signerInfo.removeSignedAttribute(ObjectID.messageDigest);
              }
          }
      }
  }

  /**
   * Derives the version, from highest to lowest: 5 for other certificate or revocation formats, 4
   * or 3 for attribute certificate types 2 or 1, then 3 for a version-3 signer or non-data
   * content, otherwise 1.
   */
  private void updateVersion() {
    version_ = 1;

    if (certSet_.containsOtherCertificates() || crls_.containsOtherRevocationInfos()) {
      // other certificate or revocation info formats require version 5
      version_ = 5;
      return;
    }

    int attributeTag = certSet_.getAttributeCertificateType();
    if (attributeTag == 1) {
      version_ = 3;
    } else if (attributeTag == 2) {
      version_ = 4;
    }

    // now check signer infos
    if (version_ < 3) {
      // Any version-3 SignerInfo raises the SignedData version to 3.
      Enumeration enumer = signerInfos_.elements();
      while (enumer.hasMoreElements()) {
        SignerInfo curr = (SignerInfo) enumer.nextElement();
        if (curr.getVersion() == 3) {
          version_ = 3;
          break;
        }
      }
    }

    if (version_ < 3) {
      // version 3 for other than "data" content-type
      if (!contentType_.equals(ObjectID.cms_data)) {
        version_ = 3;
      }
    }
  }

  /**
   * This adds the given SignerInfo object to the SignedData object.
   * The SignerInfo's digest algorithm is registered; if the SignerInfo has no
   * signature value yet, the content stream is wrapped for computing the digest
   * in EXPLICIT mode.
   *
   * @param signerInfo     the signerInfo to add.
   * @exception NoSuchAlgorithmException if the digest algorithm of the SignerInfo is not supported.
   */
  public void addSignerInfo (SignerInfo signerInfo) throws NoSuchAlgorithmException {
    // The signer is linked before algorithm registration, so the SignerInfo can reach the digests
    // of this SignedData.
    signerInfo.setSignedData(this);
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(securityProvider_);
    }
    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    // no signature value yet: the digest has to be computed
    boolean needToAdd = (signerInfo.getSignatureValue() == null);
    boolean needToWrap = digest.addAlgorithm(digestAlgorithm, needToAdd);
    // Only EXPLICIT wraps here, because IMPLICIT wraps in toASN1Object. The wrapping happens only
    // when the algorithm is newly added, which avoids a second engine for the same digest.
    if (mode_ == EXPLICIT && needToAdd && needToWrap) {
      // wrap stream with deferredDigests.
      inputStream_ = digest.wrapWithHashEngines(inputStream_, false);
    }
    signerInfos_.addElement(signerInfo);
    // correct version?
    if (version_ < 3 && signerInfo.getVersion() == 3) {
      version_ = 3;
    }
  }

  /**
   * This adds the given Certificate objects to the SignedData object.
   *
   * @param certs     the certificates to be added.
   */
  public void addCertificates (Certificate[] certs) {
      // Null or empty input is ignored and, unlike setCertificates, does not clear existing
      // certificates.
      if (certs != null && certs.length > 0) {
          certSet_.addCertificates(certs);
          updateVersion();
      }
  }

  /**
   * This adds the given CRL's to the SignedData object.
   *
   * @param crls     the crl's to add.
   */
  public void addCRLs (X509CRL[] crls) {
      if (crls != null && crls.length > 0) {
          crls_.addRevocationInfos(crls);
          updateVersion();
      }
  }
}
