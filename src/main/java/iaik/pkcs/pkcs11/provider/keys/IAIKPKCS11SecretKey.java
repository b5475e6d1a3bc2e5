/*
 * Presents a PKCS#11 secret key object as a JCA SecretKey. The key value comes straight from the
 * object's VALUE attribute.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import javax.crypto.SecretKey;

public class
    IAIKPKCS11SecretKey
    extends IAIKPKCS11Key
    implements SecretKey
{
  protected IAIKPKCS11SecretKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey secretKey)
  {
    super(tokenManager, secretKey);
  }

  public static IAIKPKCS11SecretKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey secretKey)
  {
    return new IAIKPKCS11SecretKey(tokenManager, secretKey);
  }

  public byte[] getEncoded()
  {
    // The attribute is looked up by type in the object's attribute table, and null covers a table
    // without a VALUE entry.
    ByteArrayAttribute valueAttribute = (ByteArrayAttribute) ((iaik.pkcs.pkcs11.objects.SecretKey) keyObject_).getAttributeTable().get(Attribute.VALUE);
    if ((valueAttribute == null) || (!valueAttribute.isPresent())) {
      return null;
    }

    // A sensitive value cannot be read off the token, so the key reports no encoding rather than
    // throwing.
    if (valueAttribute.isSensitive()) {
      return null;
    }

    byte[] encodedData = valueAttribute.getByteArrayValue();

    return encodedData;
  }


  public String getFormat()
  {
    // "RAW" fits the result, which is the bare key bytes with no wrapping structure.
    return "RAW";
  }
}
