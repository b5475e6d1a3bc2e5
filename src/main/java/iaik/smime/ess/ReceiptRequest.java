package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralNames;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This class implements the ESS receipt request attribute (RFC 2634, section 2.7).
 *
 * <pre>
 * ReceiptRequest ::= SEQUENCE {
 *   signedContentIdentifier ContentIdentifier,
 *   receiptsFrom ReceiptsFrom,
 *   receiptsTo SEQUENCE SIZE (1..ub-receiptsTo) OF GeneralNames }
 *
 * ReceiptsFrom ::= CHOICE {
 *   allOrFirstTier [0] AllOrFirstTier,
 *   receiptList [1] SEQUENCE OF GeneralNames }
 *
 * AllOrFirstTier ::= INTEGER { allReceipts (0), firstTierRecipients (1) }
 * </pre>
 * The ESS module uses implicit tagging.
 */
public class ReceiptRequest extends ESSAttributeValue {

  static Class selfClass;

  /**
   * The ObjectID of this attribute: id-aa-receiptRequest.
   */
  public static final ObjectID oid = ObjectID.receiptRequest;

  static {
    Attribute.register(oid, selfClass != null ? selfClass
                                             : (selfClass = classForName("iaik.smime.ess.ReceiptRequest")));
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * allOrFirstTier value requesting receipts from all recipients.
   */
  public static final int ALL_RECEIPTS = 0;

  /**
   * allOrFirstTier value requesting receipts from first tier recipients only.
   */
  public static final int FIRST_TIER_RECIPIENTS = 1;

  private ContentIdentifier signedContentIdentifier;
  /** allOrFirstTier, -1 if receipts are requested from a receiptList */
  private int allOrFirstTier = -1;
  private GeneralNames[] receiptList;
  private GeneralNames[] receiptsTo;

  /**
   * Returns the signed content identifier.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }

  /**
   * Returns the allOrFirstTier value, or -1 if receipts are requested from a receipt list.
   */
  public int getAllOrFirstTier() {
    return allOrFirstTier;
  }

  /**
   * Returns the receipt list, or null if receipts are requested by allOrFirstTier.
   */
  public GeneralNames[] getReceiptList() {
    return receiptList;
  }

  /**
   * Returns the names to which receipts are to be sent.
   */
  public GeneralNames[] getReceiptsTo() {
    return receiptsTo;
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  public boolean multipleAllowed() {
    return false;
  }

  private static GeneralNames[] decodeNamesList(ASN1Object seq) throws CodingException {
    GeneralNames[] names = new GeneralNames[seq.countComponents()];
    for (int i = 0; i < names.length; i++) {
      names[i] = new GeneralNames(seq.getComponentAt(i));
    }
    return names;
  }

  private static SEQUENCE encodeNamesList(GeneralNames[] names) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < names.length; i++) {
      seq.addComponent(names[i].toASN1Object());
    }
    return seq;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() != 3) {
      throw new CodingException("Invalid ReceiptRequest encoding!");
    }
    ASN1Object id = obj.getComponentAt(0);
    if (!id.isA(ASN.OCTET_STRING)) {
      throw new CodingException("Invalid signedContentIdentifier in ReceiptRequest!");
    }
    ContentIdentifier contentId = new ContentIdentifier(id);

    ASN1Object from = obj.getComponentAt(1);
    if (!from.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid receiptsFrom in ReceiptRequest!");
    }
    CON_SPEC tagged = (CON_SPEC) from;
    int tier = -1;
    GeneralNames[] list = null;
    int tag = tagged.getAsnType().getTag();
    if (tag == 0) {
      tier = ((BigInteger) tagged.forceImplicitlyTagged(ASN.INTEGER).getValue()).intValue();
    } else if (tag == 1) {
      list = decodeNamesList(tagged.forceImplicitlyTagged(ASN.SEQUENCE));
    } else {
      throw new CodingException("Invalid receiptsFrom tag " + tag);
    }

    ASN1Object to = obj.getComponentAt(2);
    if (!to.isA(ASN.SEQUENCE) || to.countComponents() < 1) {
      throw new CodingException("Invalid receiptsTo in ReceiptRequest!");
    }
    signedContentIdentifier = contentId;
    allOrFirstTier = tier;
    receiptList = list;
    receiptsTo = decodeNamesList(to);
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(signedContentIdentifier.toASN1Object());
    if (receiptList != null) {
      seq.addComponent(new CON_SPEC(1, encodeNamesList(receiptList), true));
    } else {
      seq.addComponent(new CON_SPEC(0, new INTEGER(allOrFirstTier), true));
    }
    seq.addComponent(encodeNamesList(receiptsTo));
    return seq;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ReceiptRequest)) {
      return false;
    }
    ReceiptRequest other = (ReceiptRequest) obj;
    return signedContentIdentifier.equals(other.signedContentIdentifier)
        && allOrFirstTier == other.allOrFirstTier
        && Arrays.equals(receiptList, other.receiptList)
        && Arrays.equals(receiptsTo, other.receiptsTo);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Signed content identifier: ").append(signedContentIdentifier);
    if (receiptList != null) {
      sb.append("\nReceipts from: ").append(receiptList.length).append(" lists of names");
    } else {
      sb.append("\nReceipts from: ").append(allOrFirstTier == ALL_RECEIPTS ? "all receipts" : "first tier recipients");
    }
    sb.append("\nReceipts to: ").append(receiptsTo.length).append(" lists of names");
    return sb.toString();
  }

  /**
   * Creates a ReceiptRequest from its ASN.1 encoding.
   */
  public ReceiptRequest(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Creates an empty ReceiptRequest, to be filled by decode.
   */
  public ReceiptRequest() {
  }
}
