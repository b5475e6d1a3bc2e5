package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;

/**
 * This class implements the ASN.1 structure TimeStampReq used in the timestamping protocol defined
 * in RFC3161.
 *
 *RFC 3161 syntax is as follows:
 *
 * <PRE>
 *
 * TimeStampReq ::= SEQUENCE  {
 * version                INTEGER  { v1(1) },
 * messageImprint         MessageImprint,
 * --a hash algorithm OID and the hash value of the data to be
 * --time-stamped
 * reqPolicy                 TSAPolicyId               OPTIONAL,
 * nonce                    INTEGER                   OPTIONAL,
 * certReq                  BOOLEAN                   DEFAULT FALSE,
 * extensions               [0] IMPLICIT Extensions   OPTIONAL
 * }
 *
 * MessageImprint ::= SEQUENCE  {
 * hashAlgorithm       AlgorithmIdentifier,
 * hashedMessage       OCTET STRING  }
 *
 * </PRE>
 */
public class TimeStampReq {

  private MessageImprint messageImprint;
  private iaik.asn1.ObjectID tsaPolicyId;
  private BigInteger nonce;
  private boolean certReq = false;
  private X509Extensions extensions;

  static {
    // Calling the package initializer forces Initializer to be loaded and initialized before any
    // request is built.
    Initializer.init();
  }

  /**
   * Returns a nice string representation of this class.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<TimeStampReq>\n");

    buffer.append("<Version>\n");
    // Only v1 exists, so the version is a constant here and is not stored as a field.
    buffer.append("\t" + String.valueOf(1) + "\n");
    buffer.append("</Version>\n");

    buffer.append(messageImprint.toString() + "\n");

    if (tsaPolicyId instanceof iaik.asn1.ObjectID) {
      buffer.append("<RegPolicy>\n");
      buffer.append("\t" + tsaPolicyId.toString() + "\n");
      buffer.append("</RegPolicy>\n");
    }

    if (nonce instanceof BigInteger) {
      buffer.append("<nonce (low-order 64 bits)>\n");
      buffer.append("\t" + String.valueOf(nonce.longValue()) + "\n");
      buffer.append("</nonce>\n");
    }

    buffer.append("<CertReq>\n");
    buffer.append("\t" + String.valueOf(certReq) + "\n");
    buffer.append("</CertReq>\n");

    if (extensions instanceof X509Extensions) {
      buffer.append("<Extensions>\n");
      buffer.append(extensions.toString() + "\n");
      buffer.append("</Extensions>\n");
    }

    buffer.append("</TimeStampReq>");
    return buffer.toString();
  }

  /**
   * Set whether a timeStampToken certificate should be included in the timestampToken or not.
   * @param certReq the cert req value
   */
  public void setCertReq(boolean certReq) {
    this.certReq = certReq;
  }

  /**
   * Returns the nonce.
   * @return BigInteger
   */
  public BigInteger getNonce() {
    return nonce;
  }

  /**
   * Sets the nonce.
   * @param nonce The nonce to set
   * @throws NullPointerException If <code>nonce</code> is <code>null</code>.
   */
  public void setNonce(BigInteger nonce) throws NullPointerException {
    // Rejecting null keeps null as the sole marker for an absent nonce in toASN1Object.
    if (nonce == null) {
      throw new NullPointerException("Argument \"nonce\" must not be null");
    }
    this.nonce = nonce;
  }

  /**
   * Sets the tsa_policy_id.
   * @param tsaPolicyId The tsa_policy_id to set
   * @throws NullPointerException If <code>tsaPolicyId</code> is <code>null</code>.
   */
  public void setTSAPolicyID(ObjectID tsaPolicyId) throws NullPointerException {
    if (tsaPolicyId == null) {
      throw new NullPointerException("Argument \"req_policy\" must not be null");
    }
    this.tsaPolicyId = tsaPolicyId;
  }

  /**
   * Sets the messageImprint.
   * @param messageImprint The messageImprint to set
   * @throws NullPointerException If <code>messageImprint</code> is <code>null</code>.
   */
  public void setMessageImprint(MessageImprint messageImprint) throws NullPointerException {
    if (messageImprint == null) {
      throw new NullPointerException("Argument \"mesage_imprint\" must not be null");
    }
    this.messageImprint = messageImprint;
  }

 /**
   * Get the ASN structure as <code>ASN1Object</code>.
   * @return the encoded ASN1Object
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new iaik.asn1.INTEGER(1));
    seq.addComponent(messageImprint.toASN1Object());

    if (tsaPolicyId != null) {
      seq.addComponent(tsaPolicyId);
    }

    if (nonce != null) {
      seq.addComponent(new iaik.asn1.INTEGER(nonce));
    }

    // certReq is DEFAULT FALSE, so it is encoded only when true.
    if (certReq) {
      seq.addComponent(new iaik.asn1.BOOLEAN(certReq));
    }

    if (extensions != null) {
      try {
        // extensions is [0] IMPLICIT in a request, unlike the [1] tag used in TSTInfo.
        seq.addComponent(new CON_SPEC(0, extensions.toASN1Object(), true));
      } catch (X509ExtensionException e) {
        throw new InternalError("Exception occured where no exception has been thrown!");
      }
    }

    return seq;
  }

  /**
   * Return the encoded time stamp request.
   * @return the DER encoded request
   */
  public byte[] getEncoded() {
    return iaik.asn1.DerCoder.encode(toASN1Object());
  }

  /**
   * The imprint is mandatory, so this constructor refuses null; the no-argument constructor leaves
   * it null until setMessageImprint is called.
   */
  public TimeStampReq(MessageImprint messageImprint) throws NullPointerException {
    if (messageImprint == null) {
      throw new NullPointerException("Argument \"message_imprint\" must not be null");
    }
    this.messageImprint = messageImprint;
  }

  /**
   * Creates a new empty TimeStampReq.
   *
   */

  public TimeStampReq() {
  }

}
