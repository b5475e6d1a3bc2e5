package iaik.xml.crypto.xades.timestamp.impl;

import iaik.tsp.TSTInfo;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.xml.crypto.OctetStreamData;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RFC 3161 time-stamp token backed by an {@link iaik.tsp.TimeStampToken}. The hash check reads
 * the message imprint from the DER encoding of the token.
 */
public class TSPTimeStampTokenImpl implements TSPTimeStampToken {

  /** The wrapped token. */
  protected iaik.tsp.TimeStampToken token_;

  /** The DER encoding, kept when the token was decoded from bytes, else encoded on demand. */
  private byte[] encoded_;

  /** The message imprint, decoded on first use. */
  private MessageImprint messageImprint_;

  /**
   * Creates a token from the given decoded token.
   *
   * @param token the token
   * @throws NullPointerException if <code>token</code> is null
   */
  public TSPTimeStampTokenImpl(iaik.tsp.TimeStampToken token) {
    if (token == null) {
      throw new NullPointerException("Argument 'token' must not be null");
    }
    token_ = token;
  }

  /**
   * Creates a token from its DER (or BER) encoding.
   *
   * @param encoded the encoded ContentInfo
   * @throws TimeStampTokenException if the encoding is not a time-stamp token
   */
  public TSPTimeStampTokenImpl(byte[] encoded) throws TimeStampTokenException {
    if (encoded == null) {
      throw new NullPointerException("Argument 'encoded' must not be null");
    }
    try {
      token_ = new iaik.tsp.TimeStampToken(encoded);
    } catch (Exception e) {
      // decoding (CodingException, CMSParsingException) and runtime failures alike
      throw new TimeStampTokenException("Failed to decode time-stamp token, " + e.getMessage(), e);
    }
    encoded_ = encoded.clone();
  }

  /** Returns the wrapped token. */
  public iaik.tsp.TimeStampToken getTimeStampToken() {
    return token_;
  }

  public byte[] getDEREncoded() throws TimeStampTokenException {
    if (encoded_ == null) {
      try {
        encoded_ = token_.getEncoded();
      } catch (Exception e) {
        // CMSException or a runtime failure of the encoder
        throw new TimeStampTokenException("Failed to encode time-stamp token, " + e.getMessage(), e);
      }
    }
    return encoded_.clone();
  }

  public Date getTime() {
    TSTInfo info = token_.getTSTInfo();
    return info != null ? info.getGenTime() : null;
  }

  public X509Certificate getTSACertificate() {
    return token_.getSigningCertificate();
  }

  public boolean validateHashValue(OctetStreamData data) throws TimeStampTokenException {
    if (data == null) {
      throw new NullPointerException("Argument 'data' must not be null");
    }
    MessageImprint imprint = getMessageImprint();
    String oid = imprint.getHashAlgorithm().getAlgorithm().getId();
    MessageDigest md;
    try {
      md = MessageDigest.getInstance(oid);
    } catch (NoSuchAlgorithmException e) {
      try {
        md = MessageDigest.getInstance(oid, new BouncyCastleProvider());
      } catch (NoSuchAlgorithmException e1) {
        throw new TimeStampTokenException("Unsupported hash algorithm " + oid, e1);
      }
    }
    InputStream in = data.getOctetStream();
    try {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        md.update(buffer, 0, read);
      }
    } catch (IOException e) {
      throw new TimeStampTokenException("Failed to read time-stamped data, " + e.getMessage(), e);
    }
    return Arrays.equals(md.digest(), imprint.getHashedMessage());
  }

  /**
   * Decodes the message imprint from the TSTInfo of the encoded token.
   */
  private MessageImprint getMessageImprint() throws TimeStampTokenException {
    if (messageImprint_ == null) {
      try {
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(getDEREncoded()));
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        ASN1OctetString content =
            ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent());
        org.bouncycastle.asn1.tsp.TSTInfo tstInfo =
            org.bouncycastle.asn1.tsp.TSTInfo.getInstance(ASN1Primitive.fromByteArray(content.getOctets()));
        messageImprint_ = tstInfo.getMessageImprint();
      } catch (IOException e) {
        throw new TimeStampTokenException("Failed to decode TSTInfo, " + e.getMessage(), e);
      } catch (RuntimeException e) {
        throw new TimeStampTokenException("Failed to decode TSTInfo, " + e.getMessage(), e);
      }
    }
    return messageImprint_;
  }

  public String toString() {
    return token_.toString();
  }
}
