/*
 * Turns ASN.1 attribute structures into Attribute objects with typed values. decodeAttributes
 * passes each component to decodeAttribute, which splits it into an OID and a SET of values and
 * decodes each value with decodeValue. decodeValue asks createValue for an instance for the OID;
 * if none is registered yet, createValue loads the class named in the static attributeClassNames
 * table, registers it with Attribute and retries, and a type without a known class falls back to
 * UnknownAttributeValue. resolveValue applies the same table to a value that was already decoded
 * generically.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.cms.com.fourthpass.ClassLocator;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.ContentReference;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;

import java.util.Hashtable;

class AttributeDecoder extends Attributes
{
  static Attribute[] decodeAttributes(ASN1Object attributeFields) throws CodingException
  {
    // Null is rejected explicitly; an input with zero components yields an empty array.
    if (attributeFields == null)
    {
      throw new NullPointerException("Cannot parse null attributes!");
    }

    int numAttributes = attributeFields.countComponents();
    Attribute[] result = new Attribute[numAttributes];
    for (int i = 0; i < numAttributes; i++)
    {
      // Each component is expected to be a SEQUENCE of an OID followed by a SET of values.
      result[i] = decodeAttribute(attributeFields.getComponentAt(i));
    }
    return result;
  }

  static AttributeValue resolveValue(UnknownAttributeValue sourceValue) throws CodingException
  {
    ObjectID type = sourceValue.getAttributeType();

    AttributeValue result = null;

    // Only OIDs listed in the static table can be upgraded; any other type keeps its generic
    // value.
    String className = (String)attributeClassNames.get(type);

    if (className != null)
    {
      try
      {
        Class implClass = ClassLocator.loadClass(className);
        if (implClass != null)
        {
          // The class is registered for the OID before Attribute.create is asked for an instance
          // of that type.
          Attribute.register(type, implClass);
          result = Attribute.create(type);
          // The typed value is filled from the generic value's ASN.1 form; a CodingException here
          // reaches the caller, while a missing class or failed instantiation is swallowed and
          // leaves result null.
          result.decode(sourceValue.toASN1Object());
        }
      }
      catch (ClassNotFoundException cnfe) {
      }
      catch (InstantiationException ie) {
      }
    }

    // Falling back returns the very object that was passed in, not a copy.
    if (result == null)
    {
      // use generic attribute value
      result = sourceValue;
    }
    return result;
  }

  static AttributeValue decodeValue(ObjectID type, ASN1Object attributeValueData) throws CodingException
  {
    AttributeValue result = null;

    try
    {
      // createValue signals every kind of failure as InstantiationException, so each unsupported
      // type ends up here.
      result = createValue(type);
    }
    catch (InstantiationException ie)
    {
      // use generic attribute value
      result = new UnknownAttributeValue(type);
    }

    // Typed and generic values decode the same data, so a CodingException from either propagates
    // unchanged.
    result.decode(attributeValueData);

    return result;
  }

  static Attribute decodeAttribute(ASN1Object attributeData) throws CodingException
  {
    // Component 0 must be the OID and component 1 the SET; any other shape fails these casts with
    // ClassCastException.
    ObjectID type = (ObjectID)attributeData.getComponentAt(0);
    SET values = (SET)attributeData.getComponentAt(1);
    AttributeValue[] attributeValues = new AttributeValue[values.countComponents()];

    for (int i = 0; i < values.countComponents(); i++)
    {
      attributeValues[i] = decodeValue(type, values.getComponentAt(i));
    }

    Attribute result = null;

    // With an empty value SET the Attribute is built with no values, and the OID read above is not
    // handed to it.
    if (attributeValues.length != 0)
    {
      // The first value seeds the Attribute and the rest are appended in encoded order, so for
      // three values the constructor takes values[0] and the loop adds values[1] and values[2].
      result = new Attribute(attributeValues[0]);
      for (int i = 1; i < attributeValues.length; i++)
      {
        result.addAttributeValue(attributeValues[i]);
      }
    }
    else
    {
      result = new Attribute();
    }

    return result;
  }

  static AttributeValue createValue(ObjectID type) throws InstantiationException
  {
    AttributeValue result = null;

    // Any exception from Attribute.create is treated as an unregistered type and triggers the
    // table lookup below.
    try
    {
      // try if we already know that type of attribute
      result = Attribute.create(type);
    }
    catch (Exception ce)
    {
      // type not registered yet, try to get class from classpath
      String className = (String)attributeClassNames.get(type);

      // Types absent from the table surface as InstantiationException so decodeValue switches to
      // UnknownAttributeValue.
      if (className == null)
      {
        // unknown attribute type. Let UnknownAttributeValue classs handle it.
        throw new InstantiationException("No Attribute implementation for " + type.getName());
      }

      try
      {
        Class implClass = ClassLocator.loadClass(className);

        if (implClass == null)
        {
          // unknown attribute type. Let UnknownAttributeValue classs handle it.
          throw new InstantiationException("No Attribute implementation for " + type.getName());
        }
        Attribute.register(type, implClass);

        result = Attribute.create(type);
      }
      catch (ClassNotFoundException cnfe)
      {
        // A class named in the table that cannot be found is reported the same way, also leading
        // to the generic value.
        throw new InstantiationException(cnfe.toString());
      }
    }
    return result;
  }

  /**
   * Maps attribute OIDs to implementation class names; the static block below fills 18 entries,
   * within the initial capacity of 20.
   */
  private static Hashtable attributeClassNames = new Hashtable(20);

  static {
    attributeClassNames.put(CMSContentType.oid, "iaik.cms.attributes.CMSContentType");
    attributeClassNames.put(CMSMessageDigest.oid, "iaik.cms.attributes.CMSMessageDigest");
    attributeClassNames.put(SigningTime.oid, "iaik.cms.attributes.SigningTime");
    attributeClassNames.put(CounterSignature.oid, "iaik.cms.attributes.CounterSignature");

    attributeClassNames.put(SMIMECapabilities.oid, "iaik.smime.attributes.SMIMECapabilities");
    attributeClassNames.put(SMIMEEncryptionKeyPreference.oid, "iaik.smime.attributes.SMIMEEncryptionKeyPreference");
    attributeClassNames.put(SignatureTimeStampToken.oid, "iaik.smime.attributes.SignatureTimeStampToken");
    attributeClassNames.put(MSOEEncryptionKeyPreference.oid, "iaik.smime.attributes.MSOEEncryptionKeyPreference");
    attributeClassNames.put(ContentHints.oid, "iaik.smime.ess.ContentHints");
    attributeClassNames.put(ContentIdentifier.oid, "iaik.smime.ess.ContentIdentifier");
    attributeClassNames.put(ContentReference.oid, "iaik.smime.ess.ContentReference");
    attributeClassNames.put(EquivalentLabels.oid, "iaik.smime.ess.EquivalentLabels");
    attributeClassNames.put(ESSSecurityLabel.oid, "iaik.smime.ess.ESSSecurityLabel");
    attributeClassNames.put(MLExpansionHistory.oid, "iaik.smime.ess.MLExpansionHistory");
    attributeClassNames.put(MsgSigDigest.oid, "iaik.smime.ess.MsgSigDigest");
    attributeClassNames.put(ReceiptRequest.oid, "iaik.smime.ess.ReceiptRequest");
    attributeClassNames.put(SigningCertificate.oid, "iaik.smime.ess.SigningCertificate");
    attributeClassNames.put(SigningCertificateV2.oid, "iaik.smime.ess.SigningCertificateV2");
  }

}
