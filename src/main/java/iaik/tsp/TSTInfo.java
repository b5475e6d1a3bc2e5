package iaik.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * This class implements the ASN.1 structure TSTInfo used in the timestamping protocol defined
 * in RFC3161. This is the content of the signed data object returned by a TimeStampingAuthority
 *
 *RFC 3161 syntax is as follows:
 *
 * <PRE>
 *
 *   TSTInfo ::= [UNIVERSAL 16] IMPLICIT SEQUENCE  {
 * version                      INTEGER  { v1(1) },
 * policy             TSAPolicyId,
 * messageImprint       MessageImprint,
 * --MUST have the same value as the similar field in
 * --TimeStampReq
 * serialNumber                 INTEGER,
 *  --Time-Stamping users MUST be ready to accommodate integers
 *  --up to 160 bits.
 * genTime                    GeneralizedTime,
 * accuracy                 Accuracy                 OPTIONAL,
 * ordering                 BOOLEAN             DEFAULT FALSE,
 * nonce                    INTEGER                  OPTIONAL,
 *  --MUST be present if the similar field was present
 *  --in TimeStampReq.  In that case it MUST have the same value.
 * tsa             [0] GeneralName          OPTIONAL,
 * extensions            [1] IMPLICIT Extensions  OPTIONAL }
 *
 * MessageImprint ::= SEQUENCE  {
 * hashAlgorithm                AlgorithmIdentifier,
 * hashedMessage                OCTET STRING  }
 *
 * Accuracy ::= SEQUENCE {
 *        seconds      INTEGER              OPTIONAL,
 *        millis   [0] INTEGER  (1..999)    OPTIONAL,
 *        micros   [1] INTEGER  (1..999)    OPTIONAL  }
 * </PRE>
 */
public class TSTInfo implements Content {

  private int version = 1;
  private ObjectID policy;
  private MessageImprint messageImprint;
  private BigInteger serialNumber;
  private ChoiceOfTime genTime;
  private Accuracy accuracy;
  private boolean ordering = false;
  private boolean hasNonce = false;
  private BigInteger nonce;
  private GeneralName tsa;
  private X509Extensions extensions;

  public static final ObjectID ID_CT_TSTINFO = new ObjectID("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");

  /**
   * Parse the given ASN.1 object representing a TSTInfo
   */
  private void parse(ASN1Object asn1) throws CodingException {
    if (asn1.isA(ASN.SEQUENCE) == false) {
      throw new CodingException("No TSTInfo!");
    }
    SEQUENCE seq = (SEQUENCE) asn1;
    // A TSTInfo has five mandatory fields (version, policy, messageImprint, serialNumber, genTime)
    // and at most five optional ones, so a count outside 5..10 cannot be valid.
    if (seq.countComponents() < 5) {
      throw new CodingException("Too few elements.");
    }
    if (seq.countComponents() > 10) {
      throw new CodingException("Too many elements.");
    }
    int i = 0;

    // the version must be an INTEGER
    if (!(seq.getComponentAt(i).isA(ASN.INTEGER))) {
      throw new CodingException("No TSTInfo!");

    }
    // get the version
    BigInteger integer = (BigInteger) ( (iaik.asn1.INTEGER) seq.getComponentAt(i++)).getValue();
    // intValue keeps only the low-order 32 bits, so an oversized version INTEGER could wrap around
    // to 1; the comparison relies on the decoded value being small.
    int v = integer.intValue();

    // check for version 1
    if (version != v) {
      // The field keeps its initial value 1 here, so this test accepts only v1 and leaves version
      // unchanged after parsing.
      throw new CodingException("Version " +  seq.getComponentAt(0) + " not provided");
    }
    try {
      // The second element must be an OBJECT IDENTIFIER.
      if (seq.getComponentAt(i).isA(ASN.ObjectID) == false) {
        throw new CodingException("No policy found!");
      }
      policy = (ObjectID) seq.getComponentAt(i++);
      messageImprint = new MessageImprint(seq.getComponentAt(i++));

      // get the serial number
      if (seq.getComponentAt(i).isA(ASN.INTEGER) == false) {
        throw new CodingException("No serialNumber found!");
      }
      serialNumber = (BigInteger) ( (iaik.asn1.INTEGER) seq.getComponentAt(i++)).getValue();

      // get the generalized time
      if (seq.getComponentAt(i).isA(ASN.GeneralizedTime) == false) {
        throw new CodingException("No genTime found!");
      }
      genTime = new ChoiceOfTime( (GeneralizedTime) seq.getComponentAt(i++));

      // Every optional step below returns as soon as the index reaches the end, so getComponentAt
      // is never called past the last element.
      if (i == seq.countComponents()) {
        // no optional elements present
        return;
      }

      // get the optional elements
      // accuracy
      if (seq.getComponentAt(i).isA(ASN.SEQUENCE)) {
        accuracy = new Accuracy(seq.getComponentAt(i++));

        if (i == seq.countComponents()) {
          // no further optional elements
          return;
        }
      }

      // get the ordering flag
      if (seq.getComponentAt(i).isA(ASN.BOOLEAN)) {
        ordering = ( (Boolean) ( (iaik.asn1.BOOLEAN) seq.getComponentAt(i++)).getValue()).booleanValue();
        if (i == seq.countComponents()) {
          // no further optional elements
          return;
        }
      }

      // get the nonce
      if (seq.getComponentAt(i).isA(ASN.INTEGER)) {
        nonce = (BigInteger) ( (iaik.asn1.INTEGER) seq.getComponentAt(i++)).getValue();
        // hasNonce records presence separately, because an absent nonce and an encoded nonce must
        // be told apart when re-encoding.
        hasNonce = true;
        if (i == seq.countComponents()) {
          // no further optional elements
          return;
        }
      }

      // now check if the tsa is set
      if (seq.getComponentAt(i).isA(ASN.CON_SPEC)) {
        // get the tagged object
        CON_SPEC tagged = (CON_SPEC) seq.getComponentAt(i);
        // Only tag [0] is taken as the tsa GeneralName; any other context tag is left at the same
        // index for the extensions check below.
        if (tagged.getAsnType().getTag() == 0) {
          ASN1Object content = (ASN1Object) tagged.getValue();
          tsa = new GeneralName(content);
          // The index is advanced only after a tsa has been consumed, so an untouched [1] element
          // stays in place for the extensions step.
          if (++i == seq.countComponents()) {
            // no further optional elements
            return;
          }
        }
      }

      // last optional element: extensions
      if (seq.getComponentAt(i).isA(ASN.CON_SPEC)) {
        CON_SPEC tagged = (CON_SPEC) seq.getComponentAt(i);
        // extensions is [1] IMPLICIT, so the tagged value has to be reinterpreted as a SEQUENCE
        // before X509Extensions can parse it.
        tagged.forceImplicitlyTagged(ASN.SEQUENCE);

        // Since [0] was already consumed above, any tag other than 1 at this position is an
        // out-of-order or unknown element.
        if (tagged.getAsnType().getTag() != 1) {
          throw new CodingException("Wrong extensions tag " + tagged.getAsnType().getTag());
        }

        extensions = new X509Extensions( (ASN1Object) tagged.getValue());
        ++i;
      }

      if (i != seq.countComponents()) {
        // unrecognized trailing elements
        throw new CodingException("No TimeStampReq!");
      }

    } catch (X509ExtensionException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /**
   * Returns a nice string representation of this class.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<TSTInfo>\n");

    buffer.append("<Version>\n");
    buffer.append("\t" + String.valueOf(version) + "\n");
    buffer.append("</Version>\n");

    // ObjectID policy;
    buffer.append("<Policy>\n");
    buffer.append("\t" + policy.toString() + "\n");
    buffer.append("</Policy>\n");

    // MessageImprint messageImprint;
    buffer.append(messageImprint.toString() + "\n");

    // BigInteger serialNumber; only 64 bits supported.
    buffer.append("<SerialNumber (low-order 64 bits)>\n");
    // longValue keeps only the low-order 64 bits, while RFC 3161 allows serial numbers up to 160
    // bits, so large serials print truncated.
    buffer.append("\t" + String.valueOf(serialNumber.longValue()) + "\n");
    buffer.append("</SerialNumber>\n");

    // ChoiceOfTime genTime;
    buffer.append("<GenTime>\n");
    buffer.append("\t" + genTime + "\n");
    buffer.append("</GenTime>\n");

    // The instanceof check also acts as the null check for an absent accuracy.
    if (accuracy instanceof Accuracy) {
      buffer.append(accuracy.toString() + "\n");
    }

    // boolean ordering=false;
    buffer.append("<Ordering>\n");
    buffer.append("\t" + String.valueOf(ordering) + "\n");
    buffer.append("</Ordering>\n");

    if (hasNonce) {
      // BigInteger nonce; only 64 bits supported.
      buffer.append("<nonce (low-order 64 bits)>\n");
      buffer.append("\t" + String.valueOf(nonce.longValue()) + "\n");
      buffer.append("</nonce>\n");
    }

    if (tsa != null) {
      // GeneralName tsa
      buffer.append("<tsa>\n");
      buffer.append("\t" + tsa.toString() + "\n");
      buffer.append("</tsa>\n");
    }

    // The extensions reuse the <tsa> tag in this output.
    if (extensions instanceof X509Extensions) {
      buffer.append("<tsa>\n");
      buffer.append("\t" + extensions.toString() + "\n");
      buffer.append("</tsa>\n");
    }

    buffer.append("</TSTInfo>");

    return buffer.toString();
  }

  /**
   * Returns a nice string representation of this class.
   * @param verbose specifying the level of granularity
   */
  public String toString(boolean verbose) {
    if (verbose) {

      return this.toString();
    }
    else {
      return "TSTInfo";
    }
  }

  /**
   * Returns the tsa.
   * @return GeneralName
   */
  public GeneralName getTsa() {
    return tsa;
  }

  /**
   * Returns the nonce.
   * @return BigInteger
   */
  public BigInteger getNonce() {
    return nonce;
  }

  /**
   * Returns true if ordering
   * @return boolean
   */
  public boolean getOrdering() {
    return ordering;
  }

  /**
   * Returns the accuraccy of the time given by the generalized time.
   * @see iaik.tsp.Accuracy
   * @return Accuracy
   */
  public Accuracy getAccuracy() {
    return accuracy;
  }

  /**
   * Returns the value of genTime.
   * @return Date
   */
  public Date getGenTime() {
    return genTime.getDate();
  }

  /**
   * Returns the value of the serial number
   * @return BigInteger
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /**
   * Gets the value of messageImprint.
   * @return MessageImprint
   */
  public MessageImprint getMessageImprint() {
    return messageImprint;
  }

  /**
   * Gets the tsa_policy_id.
   * @return ObjectID
   */
  public ObjectID getTSAPolicyID() {
    return policy;
  }

  /**
   * Gets the version.
   * @return int
   */
  public int getVersion() {
    return version;
  }

  /**
   * Returns the content type ID of this object ("id-ct-TSTInfo").
   *
   * @return ObjectID
   */
  public ObjectID getContentType() {
    return ID_CT_TSTINFO;
  }

  /**
   * Returns the data block size to be observed when encoding the content.
   *
   * @return 0, since no specific length for the data blocks is required
   */
  public int getBlockSize() {
    // we don't have a block size...
    return 0;
  }

  public ASN1Object toASN1Object() {
    SEQUENCE asn = new SEQUENCE();
    asn.addComponent(new iaik.asn1.INTEGER(version));
    asn.addComponent(policy);
    asn.addComponent(messageImprint.toASN1Object());
    asn.addComponent(new iaik.asn1.INTEGER(serialNumber));
    // for rfc3161 conformity use GeneralizedTime here
    genTime.setEncodingType(ASN.GeneralizedTime);
    asn.addComponent(genTime.toASN1Object());

    if (accuracy != null) {
      asn.addComponent(accuracy.toASN1Object());
    }

    // A false ordering is omitted, matching DEFAULT FALSE; DER forbids encoding a field that holds
    // its default value.
    if (ordering) {
      asn.addComponent(new iaik.asn1.BOOLEAN(ordering));
    }

    if (hasNonce) {
      asn.addComponent(new iaik.asn1.INTEGER(nonce));
    }

    try {
      if (tsa != null) {
        // tsa is an EXPLICIT [0] tag, so the GeneralName keeps its own tag inside it, unlike the
        // IMPLICIT [1] extensions below.
        asn.addComponent(new CON_SPEC(0, tsa.toASN1Object(), false));
      }
    } catch (CodingException e) {
      e.printStackTrace();
      throw new InternalError("Exception where no exception can be");
    }

    try {
      if (extensions != null) {
        asn.addComponent(new CON_SPEC(1, extensions.toASN1Object(), true));
      }
    } catch (X509ExtensionException e) {
      e.printStackTrace();
      throw new InternalError("Exception where no exception can be");
    }

    return asn;
  }

  /**
   * Decodes the content of the InputStream and initializes this object from it.
   *
   * @param dataInputStream the InputStream to read the encoded the content from
   *
   * @throws IOException if reading from the input stream fails
   * @throws CMSParsingException if the content cannot be decoded
   */
  public void decode(InputStream dataInputStream) throws CMSParsingException, IOException {
    try {
      // Decoding errors are rethrown as CMSParsingException so they fit the Content decode
      // contract.
      parse(DerCoder.decode(dataInputStream));
    } catch (CodingException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Creates a new instance from a ASN.1 structure of a TSTInfo.
   * @param asn1 the ASN.1 object
   */
  public TSTInfo(ASN1Object asn1) throws CodingException {
    // Parsing on construction means a partly valid encoding never produces an object; a
    // CodingException is thrown instead.
    parse(asn1);
  }

  /**
   * An instance made this way has null mandatory fields, so toString and toASN1Object would fail
   * until it is filled by decode.
   */
  public TSTInfo() {

  }
}
