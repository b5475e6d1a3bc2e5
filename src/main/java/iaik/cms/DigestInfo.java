package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;

/**
 * The PKCS#1 DigestInfo: the digest value together with the identifier of the digest
 * algorithm, as it is signed by RSA PKCS#1 v1.5 signatures.
 * <pre>
 * DigestInfo ::= SEQUENCE {
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   digest Digest }
 * Digest ::= OCTET STRING
 * </pre>
 * The digest algorithm identifier is encoded as it is set (absent parameters encoded as NULL or
 * omitted according to the AlgorithmID).
 */
public class DigestInfo implements ASN1Type {

  private AlgorithmID digestAlgorithm_;

  private byte[] digest_;

  /**
   * Creates a DigestInfo.
   *
   * @param digestAlgorithm the digest algorithm
   * @param digest the digest value
   */
  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    digestAlgorithm_ = digestAlgorithm;
    digest_ = digest;
  }

  /**
   * Decodes a DigestInfo from its DER encoding.
   *
   * @param encoding the DER encoding
   * @exception CodingException if the encoding is invalid
   */
  public DigestInfo(byte[] encoding) throws CodingException {
    decode(DerCoder.decode(encoding));
  }

  /**
   * Decodes a DigestInfo.
   *
   * @param obj the DigestInfo as ASN.1 SEQUENCE
   * @exception CodingException if the structure is invalid
   */
  public DigestInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2
        || !(obj.getComponentAt(1) instanceof OCTET_STRING)) {
      throw new CodingException("Invalid DigestInfo!");
    }
    digestAlgorithm_ = new AlgorithmID(obj.getComponentAt(0));
    digest_ = (byte[]) obj.getComponentAt(1).getValue();
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(digestAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest_));
    return seq;
  }

  /**
   * Returns the DER encoding.
   */
  public byte[] toByteArray() {
    try {
      return DerCoder.encode(toASN1Object());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new InternalErrorException("Cannot encode DigestInfo: " + e.getMessage(), e);
    }
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm_;
  }

  public byte[] getDigest() {
    return digest_;
  }

  public String toString() {
    return "digestAlgorithm: " + digestAlgorithm_ + "\ndigest: " + Util.toString(digest_);
  }
}
