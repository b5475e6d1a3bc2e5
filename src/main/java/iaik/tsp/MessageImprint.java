package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements the ASN.1 structure MessageImprint used in the timestamping protocol
 * defined in RFC3161.
 *
 * <PRE>
 * MessageImprint ::= SEQUENCE  {
 *   hashAlgorithm                AlgorithmIdentifier,
 *   hashedMessage                OCTET STRING  }
 * </PRE>
 */
public class MessageImprint {

  private AlgorithmID hashAlgorithm;
  private byte[] hashedMessage;

  static {
    Initializer.init();
  }

  /**
   * Calculates the hash of the given data with the given hash algorithm.
   *
   * @param data the data to be hashed
   * @param hashAlgorithm the hash algorithm to be used
   * @return the hash value
   * @throws NoSuchAlgorithmException if the hash algorithm is not supported
   */
  public static byte[] calculateHash(byte[] data, AlgorithmID hashAlgorithm)
      throws NoSuchAlgorithmException {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null");
    }
    if (hashAlgorithm == null) {
      throw new NullPointerException("Argument \"hashAlgorithm\" must not be null");
    }
    MessageDigest md = hashAlgorithm.getMessageDigestInstance();
    return md.digest(data);
  }

  /**
   * Parses the given ASN.1 object representing a MessageImprint.
   */
  private void parse(ASN1Object asn1) throws CodingException {
    if (asn1 == null || asn1.isA(ASN.SEQUENCE) == false) {
      throw new CodingException("No MessageImprint!");
    }
    if (asn1.countComponents() != 2) {
      throw new CodingException("Invalid number of MessageImprint components: " + asn1.countComponents());
    }
    hashAlgorithm = new AlgorithmID(asn1.getComponentAt(0));
    ASN1Object hash = asn1.getComponentAt(1);
    if (hash.isA(ASN.OCTET_STRING) == false) {
      throw new CodingException("hashedMessage is not an OCTET STRING!");
    }
    hashedMessage = (byte[]) hash.getValue();
  }

  /**
   * Returns the hash algorithm.
   * @return AlgorithmID
   */
  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Returns the hash value of the time-stamped data.
   * @return the hashed message
   */
  public byte[] getHashedMessage() {
    return hashedMessage;
  }

  /**
   * Get the ASN structure as <code>ASN1Object</code>.
   * @return the ASN1Object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(hashAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(hashedMessage));
    return seq;
  }

  /**
   * Returns a nice string representation of this class.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<MessageImprint>\n");
    buffer.append("<HashAlgorithm>\n");
    buffer.append("\t" + hashAlgorithm + "\n");
    buffer.append("</HashAlgorithm>\n");
    buffer.append("<HashedMessage>\n");
    buffer.append("\t" + Util.toString(hashedMessage) + "\n");
    buffer.append("</HashedMessage>\n");
    buffer.append("</MessageImprint>");
    return buffer.toString();
  }

  /**
   * Creates a MessageImprint from the hash algorithm and the hash of the data to be time-stamped.
   *
   * @param hashAlgorithm the hash algorithm
   * @param hashedMessage the hash value
   */
  public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
    if (hashAlgorithm == null) {
      throw new NullPointerException("Argument \"hashAlgorithm\" must not be null");
    }
    if (hashedMessage == null) {
      throw new NullPointerException("Argument \"hashedMessage\" must not be null");
    }
    this.hashAlgorithm = hashAlgorithm;
    this.hashedMessage = hashedMessage;
  }

  /**
   * Creates a new instance from an ASN.1 structure of a MessageImprint.
   * @param asn1 the ASN.1 object
   */
  public MessageImprint(ASN1Object asn1) throws CodingException {
    parse(asn1);
  }
}
