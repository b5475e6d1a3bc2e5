package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This abstract key factory creates secret keys on a PKCS#11 token from
 * {@link PKCS11KeySpec PKCS11KeySpec}s based on
 * {@link javax.crypto.spec.SecretKeySpec SecretKeySpec}s and returns key
 * specs for secret keys residing on the token.
 * <p>
 * The concrete algorithm is defined by the concrete implementation and can be
 * retrieved with the {@link #getAlgorithmName() getAlgorithmName} method.
 */
public abstract class SecretKeyFactory extends PKCS11SecretKeyFactory
{
  // //////////////////////////////////////////////////////////////////////////
  // functional methods
  // //////////////////////////////////////////////////////////////////////////
  /**
   * This method creates the describing {@link iaik.pkcs.pkcs11.objects.Object
   * Object} for a key creation following the given key spec.
   * <p>
   * The given key spec must have the appropriate type for this key factory,
   * e.g. {@link javax.crypto.spec.SecretKeySpec SecretKeySpec}.
   * 
   * @param keySpec
   *          The key spec to be specified for the creation of the key on the
   *          PKCS#11 token.
   * @return The describing template that holds all the attributes of the
   *         generated key.
   * @throws InvalidKeySpecException
   *           If the given key spec does not describe an appropriate key.
   */
  protected abstract iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(
      KeySpec keySpec) throws InvalidKeySpecException;

  /**
   * This method extracts the key material from the given key object and
   * directly converts it to a byte array.
   * 
   * @param keyObject
   *          The key object description from which the key material must be
   *          extracted.
   * @return The extracted key material as byte array.
   * @throws InvalidKeySpecException
   *           Declared for implementations that cannot extract the key
   *           material.
   * @throws NonExtractableComponentException
   *           If the handled key is sensitive and therefore not extractable.
   * @throws IAIKPkcs11Exception
   *           If the key object does not possess a proper
   *           <code>Value</code> attribute.
   */
  protected byte[] extractKeyMaterial(Key keyObject)
      throws InvalidKeySpecException, NonExtractableComponentException,
      IAIKPkcs11Exception
  {
    byte[] value = null;
    // The cast assumes the Value attribute of a secret key is a byte array attribute.
    ByteArrayAttribute valueAttribute = (ByteArrayAttribute) keyObject
        .getAttributeTable().get(Attribute.VALUE);
    // An absent value and a sensitive value are reported with different exception types, so
    // callers can tell the two cases apart.
    if (valueAttribute.isPresent()) {
      if (!valueAttribute.isSensitive()) {
        value = valueAttribute.getByteArrayValue();
      }
      else {
        throw new NonExtractableComponentException(
            "The PKCS#11 key object's value attribute is sensitive.");
      }
    }
    else {
      throw new IAIKPkcs11Exception(
          "The PKCS#11 key object does not possess a value attribute.");
    }
    return value;
  }

  /**
   * This method returns the algorithm name of the appropriate software delegate
   * key factory, which is typically of the same name as the PKCS#11 algorithm.
   * 
   * @return The appropriate delegate algorithm.
   */
  protected String getSoftwareDelegateAlgorithm()
  {
    // The software fallback uses the same algorithm name, for example "RC2".
    return getAlgorithmName();
  }

  /**
   * This method checks, if the given algorithm is an appropriate algorithm for
   * this key factory.
   * 
   * @param algorithm
   *          The algorithm to be checked for being accepted by this key
   *          factory.
   * @return <code>true</code> if the given algorithm is accepted by this key
   *         factory.
   */
  protected abstract boolean isAlgorithmAccepted(String algorithm);

  /**
   * This method checks, if the key format of the key encoding the key is an
   * appropriate key format for key specifications that this key factory shall
   * use. This implementation always returns <code>true</code> for any format.
   * 
   * @param format
   *   The key encoding format to be checked for being accepted by this factory.
   * @return
   *   <code>true</code> if the given format is an accepted for key encoding by this key factory.
   */
  protected boolean isFormatAccepted(String format)
  {
    // Accepts every format, including null.
    return true;
  }

  /**
   * This method creates a secret key on the PKCS#11 token from the given
   * {@link PKCS11KeySpec PKCS11KeySpec}. The attributes of the key template of
   * the spec are combined with the attributes derived from the base key spec.
   * 
   * @param keySpec
   *          The {@link KeySpec KeySpec} according to which the secret key must
   *          be generated.
   * @return The generated secret key.
   * @throws InvalidKeySpecException
   *           If the given key spec does not describe an appropriate secret key
   *           for this algorithm or the format of the key encoding in the key
   *           spec is not accepted by the key factory.
   */
  @Override
  protected SecretKey pkcs11GenerateSecret(KeySpec keySpec)
      throws InvalidKeySpecException
  {
    // This should never happen, cause the calling method performs the same
    // check.
    if (keySpec == null) {
      throw new NullPointerException(
          "Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException(
          "Argument \"keySpec\" must be of instance " +
          "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    // The spec is stored in a field before createKey runs, because initializeSession reads the
    // token manager and session flags from this field.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

    KeySpec creationSpec = pkcs11KeySpec_.getKeySpec();

    // Built first so that an invalid base spec fails before any session is opened.
    iaik.pkcs.pkcs11.objects.Object keyCreationTemplate =
        createKeyCreationTemplate(creationSpec);
    GenericTemplate template = new GenericTemplate();

    iaik.pkcs.pkcs11.objects.Object keyTemplate =
        pkcs11KeySpec_.getKeyTemplate();

    // Template attributes are added first and the derived ones after, so the Value from the key
    // spec takes precedence wherever both set the same attribute.
    if (keyTemplate != null) {
      template.addAllPresentAttributes(keyTemplate);
    }
    template.addAllPresentAttributes(keyCreationTemplate);

    // The cast holds only if IAIKPKCS11Key.create returns a SecretKey for the created secret key
    // object.
    return (SecretKey) createKey(template);
  }

  /**
   * This method returns a key specification for the given secret key according
   * to the given key spec class. The secret key must be an instance of
   * {@link IAIKPKCS11SecretKey IAIKPKCS11SecretKey}.
   * 
   * @param key
   *          The secret key for which the key spec must be derived.
   * @param keySpecClass
   *          The key spec class in which the key spec must be returned. This
   *          implementation allows {@link SecretKeySpec SecretKeySpec} and
   *          {@link PKCS11KeySpec PKCS11KeySpec}.
   * @return The key spec.
   * @throws InvalidKeySpecException
   *           If the given secret key is not an instance of
   *           {@link IAIKPKCS11SecretKey IAIKPKCS11SecretKey} or the key spec
   *           class is not supported.
   */
  @Override
  protected KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass)
      throws InvalidKeySpecException
  {
    // This should never happen, cause the calling method performs the same
    // check.
    if (key == null) {
      throw new NullPointerException(
          "Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException(
          "Argument \"keySpecClass\" must not be null.");
    }

    KeySpec keySpec = null;

    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey secretKey = (IAIKPKCS11SecretKey) key;

      Key keyObject = secretKey.getKeyObject();
      // Sensitive or missing key material fails here, before the requested spec class is checked.
      byte[] keyMaterial = extractKeyMaterial(keyObject);

      if (keySpecClass.equals(SecretKeySpec.class)) {
        // The algorithm name of this factory is used, not one read from the key object.
        keySpec = new SecretKeySpec(keyMaterial, getAlgorithmName());
      }
      else if (keySpecClass.equals(PKCS11KeySpec.class)) {
        SecretKeySpec baseSpec =
            new SecretKeySpec(keyMaterial, getAlgorithmName());
        // A private key gives a spec that asks for a logged-in read/write session; a public key
        // gives a read-only session without login.
        boolean isPrivate = keyObject.getPrivate().getBooleanValue();
        keySpec =
            new PKCS11KeySpec(baseSpec, secretKey.getTokenManager(), null,
                !isPrivate, isPrivate);
      }
      else {
        throw new InvalidKeySpecException(
            "The given key spec class is invalid. It must be of " +
            "SecretKeySpec.");
      }
    }
    else {
      throw new InvalidKeySpecException(
          "For this factory, " +
          "the key must be a IAIKPKCS11SecretKey.");
    }
    return keySpec;
  }


  /**
   * This method validates a given key spec. The validation comprises the
   * algorithm name and the key encoding format.
   * 
   * @param keySpec
   *          The key spec to validate.
   * @throws InvalidKeySpecException
   *           If the given key spec does not describe an appropriate secret key
   *           for this algorithm or the format of the key encoding in the key
   *           spec is not accepted by the key factory.
   */
  protected void validateKeySpec(KeySpec keySpec)
      throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (keySpec instanceof SecretKeySpec) {
      SecretKeySpec spec = (SecretKeySpec) keySpec;

      // Validate the algorithm.
      String algorithmName = spec.getAlgorithm();
      // Delegates the name check to the subclass, for example a case-insensitive match on "RC2".
      if (!isAlgorithmAccepted(algorithmName)) {
        throw new InvalidKeySpecException(
            "The algorithm of the given spec is unsupported: " + algorithmName);
      }

      // The format is read with getFormat, so the encoding format is what
      // isFormatAccepted receives.
      String format = spec.getFormat();
      if (!isFormatAccepted(format)) {
        throw new InvalidKeySpecException(
            "The format of the key encoding of the given spec is unsupported: "
                + format);
      }
    }
    else {
      throw new InvalidKeySpecException(
          "The key spec must be of type javax.crypto.spec.SecretKeySpec.");
    }
  }
}
