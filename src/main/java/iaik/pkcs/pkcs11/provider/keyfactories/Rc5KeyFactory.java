package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC5SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This key factory generates new RC5 keys from a given {@link KeySpec KeySpec}
 * . The used key spec must be an instance of
 * {@link javax.crypto.spec.SecretKeySpec SecretKeySpec}.
 */
public class Rc5KeyFactory extends SecretKeyFactory
{
  // /////////////////////////////////////////////////////////////////////////
  // constants
  // /////////////////////////////////////////////////////////////////////////
  /**
   * The name of the algorithm.
   */
  protected static final String ALGORITHM_NAME = "RC5";



  // ///////////////////////////////////////////////////////////////////////////
  // functional methods
  // ///////////////////////////////////////////////////////////////////////////
  /**
   * This method creates the describing {@link iaik.pkcs.pkcs11.objects.Object
   * Object} for a key creation following the given key spec.
   * <p>
   * The given key spec must be an instance of
   * {@link javax.crypto.spec.SecretKeySpec SecretKeySpec}.
   * 
   * @param keySpec
   *          The key spec to be specified for the creation of the key on the
   *          PKCS#11 token.
   * @return The describing template that holds all the attributes of the
   *         generated key.
   * @throws InvalidKeySpecException
   *           If the given key spec is not an instance of
   *           {@link javax.crypto.spec.SecretKeySpec SecretKeySpec} or does
   *           not describe an RC5 key.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(
      KeySpec keySpec) throws InvalidKeySpecException
  {
    // Rejects any spec that is not a SecretKeySpec for RC5 before the cast below.
    validateKeySpec(keySpec);

    RC5SecretKey key = new RC5SecretKey();

    // The raw encoded bytes become the key's Value attribute; no length check is made here, so the
    // token decides whether the length is valid.
    byte[] encoded = ((SecretKeySpec) keySpec).getEncoded();
    key.getValue().setByteArrayValue(encoded);

    return key;
  }

  /**
   * This method returns the algorithm name for which this key factory is
   * performing operations, e.g. AES.
   * 
   * @return The algorithm name.
   */
  protected String getAlgorithmName()
  {
    // This name is also used as the delegate algorithm and for the handler callbacks.
    return ALGORITHM_NAME;
  }

  /**
   * This method checks, if the given algorithm is an appropriate algorithm for
   * this key factory.
   * <p>
   * This class checks, if the given algorithm equals "RC5"
   * (case-insensitive).
   * 
   * @param algorithm
   *          The algorithm to be checked for being accepted by this key
   *          factory.
   * @return <code>true</code> if the given algorithm is accepted by this key
   *         factory.
   */
  protected boolean isAlgorithmAccepted(String algorithm)
  {
    // A null algorithm is rejected rather than raising an exception; matching ignores case.
    return (algorithm != null) && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
  }
}
