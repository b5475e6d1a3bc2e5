package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class implements the ASN.1 type Receipt.
 *
 *  <pre>
 *  Receipt ::= SEQUENCE {
 *    version                         INTEGER (1),
 *    contentType                     ContentType,
 *    signedContentIdentifier         ContentIdentifier,
 *    originatorSignatureValue        OCTET STRING
 *  }
 *  </pre>
 */
public class Receipt implements Content {

  /**
   * The version of the receipt content type, this is the version 1.
   */
  private int version;

  /**
   * The contentType of the the original message.
   */
  private ObjectID contentType;

  /**
   * The ContentIdentifier of the original message.
   */
  private ContentIdentifier signedContentIdentifier;

  /**
   * The value of the signature field of the SingerInfo of the original message.
   */
  private byte[] originatorSignatureValue;

  /**
   * The ObjectID of this Receipt: id-ct-receipt.
   */
  public static final ObjectID oid = ObjectID.receipt;

  /**
   * Reads its own field while it is still initializing, so this is always false.
   */
  private static boolean debug = DebugCMS.getDebugMode() && Receipt.debug;

  /**
   * Encodes this Receipt and writes the encoding to the
   * given outputStream.
   *
   * @param outputStream the OutputStream to write the encoded
   * Receipt to
   * @exception IOException if some output error occured
   */
  public void writeTo(OutputStream outputStream)
  throws IOException {
    DerCoder.encodeTo(toASN1Object(), outputStream);
  }

  /**
   * Returns a printable representation of this Receipt.
   * If verbose is true, the detailed value is included; else only the type of
   * value.
   *
   * @param verbose selects if detailed or only basic information is included
   * @return a printable representation of this Receipt
   */
  public String toString(boolean verbose) {
    // Ignores verbose; both forms give the full output.
    return toString();
  }

  /**
   * Returns a printable representation of this Receipt.
   *
   * @return a printable representation of this Receipt
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("version: " + version + "\n");
    // Throws NullPointerException if contentType is unset, as after the no-argument constructor.
    sb.append("contentType: " + contentType.getName() + "\n");
    sb.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    sb.append("originatorSignatureValue: " + Util.toString(originatorSignatureValue));
    return sb.toString();
  }

  /**
   * Returns the ASN.1 encoding of this Receipt.
   *
   * @return the ASN.1 encoding of this Receipt
   */
  public ASN1Object toASN1Object() {
    // Components follow the ASN.1 order: version, contentType, signedContentIdentifier,
    // originatorSignatureValue.
    ConstructedType receipt = new SEQUENCE();
    receipt.addComponent(new INTEGER(version));
    receipt.addComponent(contentType);
    // All fields must be set first; a null identifier throws here.
    receipt.addComponent(signedContentIdentifier.toASN1Object());
    receipt.addComponent(new OCTET_STRING(originatorSignatureValue));
    return receipt;
  }

  /**
   * Not used.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) { }

  /**
   * Not used.
   */
  public void setBlockSize(int blockSize) { }

  /**
   * Returns a hashcode for this Receipt.
   *
   * @return a hashcode for this Receipt
   */
  public int hashCode() {
    // Hashes only the identifier, which equals also compares; throws NullPointerException if it is
    // unset.
    return signedContentIdentifier.hashCode();
  }

  /**
   * Returns the version of this Receipt.
   *
   * @return the version of this Receipt
   */
  public int getVersion() {
    return version;
  }

  /**
   * Returns the ContentIdentifier of the original message.
   *
   * @return the signed content identifier
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }

  /**
   * Not used. Returns null.
   *
   * @return null
   */
  public SecurityProvider getSecurityProvider() {
    return null;
  }

  /**
   * Returns the contentType of the original message.
   *
   * @return the contentType of the original message
   */
  public ObjectID getReceiptContentType() {
    return contentType;
  }

  /**
   * Returns the value of the signature field of the SingerInfo
   * of the original message.
   *
   * @return the value of the signature field of the SingerInfo
   * of the original message
   */
  public byte[] getOriginatorSignatureValue() {
    return originatorSignatureValue;
  }

  /**
   * Returns the encoded receipt.
   *
   * @return the enocded receipt
   * @exception CMSException If an exception occurs while encoding the
   * receipt.
   */
  public byte[] getEncoded() throws CMSException {
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Returns the object identifier of this receipt, i.e.
   * ObjectID.receipt
   *
   * @return the object identifier
   */
  public ObjectID getContentType() {
    return oid;
  }

  /**
   * Not used. Returns -1.
   *
   * @return -1
   */
  public int getBlockSize() {
    return -1;
  }

  /**
   * Compares the specified object with this Receipt for equality.
   *
   * @param o the object to compare with
   * @return true if the specified object is an other Receipt with
   * the same values of version, signedContentIdentifier, contentType and originatorSignatureValue,
   * false otherwise
   */
  public boolean equals(Object o) {
    if(this == o) return true;
    if(o instanceof Receipt) {
      Receipt other = (Receipt)o;
      if(version != other.version) {
        return false;
      }
      // Each field matches only when both are null or both are set and equal.
      if(!((contentType == null) && (other.contentType == null)
          || (contentType != null) && (other.contentType != null)
              && (contentType.equals(other.contentType)))) {
        return false;
      }
      if(!((signedContentIdentifier == null) && (other.signedContentIdentifier == null)
          || (signedContentIdentifier != null) && (other.signedContentIdentifier != null)
              && (signedContentIdentifier.equals(other.signedContentIdentifier)))) {
        return false;
      }
      if((originatorSignatureValue != null) && (other.originatorSignatureValue != null)) {
        return CryptoUtils.equalsBlock(originatorSignatureValue, other.originatorSignatureValue);
      }
      return (originatorSignatureValue == null) && (other.originatorSignatureValue == null);
    } else {
     return false;
    }
  }

  /**
   * Decodes the Receipt from the specified inputStream.
   * Note, the inputStream must contain DER-encoded data.
   *
   * @param inputStream the inputStream to read from
   * @exception CMSParsingException if some encoding problem occured
   * @exception IOException if some problem occured reading from
   * the InputStream
   * @see Content
   */
  public void decode(InputStream inputStream)
  throws CMSParsingException, IOException{
    try {
      decode(DerCoder.decode(inputStream));
    } catch (CodingException ex) {
      throw new CMSParsingException("Error decoding Receipt: " +
                                    ex.toString());
    }
  }

  /**
   * Decodes the Receipt from the given ASN.1 object.
   *
   * @param receipt the ASN.1 object to be decoded
   * @exception CMSParsingException if some encoding problem occured
   */
  public void decode(ASN1Object receipt)
  throws CMSParsingException {
    try {
      // Reads components by position. A version outside int range is truncated by intValue, and it
      // is not checked to be 1.
      version = ((BigInteger)receipt.getComponentAt(0).getValue()).intValue();
      contentType = (ObjectID)receipt.getComponentAt(1);
      signedContentIdentifier = new ContentIdentifier(receipt.getComponentAt(2));
      originatorSignatureValue = (byte[])receipt.getComponentAt(3).getValue();
    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing ASN.1 Receipt: " + ex.toString());
    }
  }
  
  /**
   * Creates a new Receipt object from the specified
   * InputStream which must contain the DER-encoding
   * of the receipt.
   *
   * @param receipt the receipt to be decoded
   * @exception CMSParsingException if some encoding problem occured
   * @exception IOException if the decoding failed due to an I/O problem
   */
  public Receipt(InputStream receipt)
  throws CMSParsingException, IOException {
    decode(receipt);
  }
  
  /**
   * Creates a new Receipt from the contentType attribute, the
   * ReceiptRequest attribute and the signature value of the specified SignerInfo.
   *
   * @param si the SignerInfo of the signed message for which
   * this Receipt is to be generated
   * @exception ESSException if the SignerInfo does not contain the contentType
   * attribute, the ReceiptRequest attribute or a signature value
   */
  public Receipt(SignerInfo si)
  throws ESSException {
    this();
    try {
      //the content type
      Attribute contentTypeAttr = si.getSignedAttribute(ObjectID.contentType);
      if(contentTypeAttr == null) {
        throw new ESSException("Cannot create Receipt. SignerInfo does not contain contentType attribute!");
      }
      // Takes only the first value of the contentType attribute.
      contentType = (ObjectID)contentTypeAttr.getValue()[0];
      try {
        AttributeValue value = si.getSignedAttributeValue(
          ReceiptRequest.oid);
        if(value == null) {
          throw new ESSException(
            "Cannot create Receipt. SignerInfo does not contain ReceiptRequest attribute!");
        } else if(value instanceof UnknownAttributeValue) {
          value = new ReceiptRequest(value.toASN1Object());
        }
        signedContentIdentifier =
          ((ReceiptRequest)value).getSignedContentIdentifier();
      } catch(CMSException ex) {
        throw new ESSException(
          "Cannot create Receipt. Error reading ReceiptRequest attribute from SignerInfo: " +
          ex.toString());
      } catch(CodingException ex) {
        throw new ESSException(
        "Cannot create Receipt. Error reading ReceiptRequest attribute from SignerInfo: " +
        ex.toString());
      }
      if(si.getSignatureValue() == null) {
        throw new ESSException("Cannot create Receipt. No signature value in SignerInfo!");
      }
      // The signature value is copied so later changes to the SignerInfo's array do not alter this
      // Receipt.
      originatorSignatureValue = si.getSignatureValue().clone();
    } catch(Throwable e){throw rethrow(e);}
  }
  
  /**
   * Creates a new Receipt from the specified attributes.
   * Note, that all attributes except version must be provided.
   *
   * @param contentType the object identifier of the contentType 
   * of the original message
   * @param signedContentIdentifier the ContentIdentifier of the original
   * message
   * @param orginatorSignatureValue the value of the signature field
   * of the SignerInfo of the original message
   */
  public Receipt(ObjectID contentType,
  ContentIdentifier signedContentIdentifier,
  byte[] orginatorSignatureValue) {
    this();
    if(contentType == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing content type!");
    }
    if(signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing signed content identifier!");
    }
    if(orginatorSignatureValue == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing originator signature value!");
    }
    this.contentType = contentType;
    this.signedContentIdentifier = signedContentIdentifier;
    // The signature array is stored as given, not copied.
    originatorSignatureValue = orginatorSignatureValue;
  }
  
  /**
   * Creates a new Receipt from an ASN.1 Receipt.
   *
   * @param receipt the ASN.1 Receipt to be decoded
   * @exception CMSParsingException if some encoding problem occured
   */
  public Receipt(ASN1Object receipt)
  throws CMSParsingException {
    this();
    decode(receipt);
  }
  
  /**
   * Creates a new Receipt object.
   * The version will be set to 1.
   */
  public Receipt() {
    // Version 1 is the only value the ASN.1 definition allows.
    version = 1;
  }
  private static<T extends Throwable> RuntimeException rethrow(Throwable x) throws T
  {throw (T)x;}
}
