package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.KeySpec;

/**
 * A {@link KeySpec KeySpec} designed to use for {@link SecretKeyFactory
 * SecretKeyFactory} operations where additional specifications about the new
 * PKCS#11 key must be passed.
 * <p>
 * This key spec is based on a {@link KeySpec KeySpec}. This
 * {@link KeySpec KeySpec} may itself be a structure of {@link KeySpec
 * KeySpec}s.
 */
public class PKCS11KeySpec extends PKCS11Spec implements KeySpec
{
  // ///////////////////////////////////////////////////////////////////////////
  // fields
  // ///////////////////////////////////////////////////////////////////////////
  /**
   * The base key spec.
   */
  protected KeySpec keySpec_;

  /**
   * The base template. If key objects are created this object is taken as
   * template for the creation template and attributes specified in this object
   * are used for the new key if possible. Object may be <code>null</code>.
   */
  protected iaik.pkcs.pkcs11.objects.Object keyTemplate_;



  // ///////////////////////////////////////////////////////////////////////////
  // constructor
  // ///////////////////////////////////////////////////////////////////////////
  /**
   * The constructor sets the base key spec, the used token manager and the
   * key template.
   * 
   * @param keySpec
   *          The base key spec.
   * @param tokenManager
   *          The token manager for the token that internally stores the key.
   * @param keyTemplate
   *          The base template. If key objects are created this object is taken
   *          as template for the creation template and attributes specified in
   *          this object are used for the new key if possible. Object may be
   *          <code>null</code>.
   * @param useROSession
   *          This argument specifies, if a read-only session shall be used for
   *          the operation this spec is used for.
   * @param useUserSession
   *          This argument specifies, if logged in user functions are required
   *          for the operation this spec is used for.
   */
  public PKCS11KeySpec(KeySpec keySpec, TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.Object keyTemplate, boolean useROSession,
      boolean useUserSession)
  {
    // The superclass is given the token manager and session flags first; the key spec check
    // follows, so a null key spec is rejected only after that call returns.
    super(tokenManager, useROSession, useUserSession);
    // A null base spec is refused here because the factories later cast and read it without
    // further null checks.
    if (keySpec == null) {
      throw new NullPointerException(
          "Argument \"keySpec\" must not be null.");
    }

    // The base spec is stored as given; changes made to it later by the caller are seen by this
    // spec.
    keySpec_ = keySpec;
    // A null template is kept as null; the factory then builds the key only from attributes
    // derived from the base spec.
    keyTemplate_ = keyTemplate;

  }

  
  
  // ///////////////////////////////////////////////////////////////////////////
  // getter and setter
  // ///////////////////////////////////////////////////////////////////////////
  /**
   * This method returns the base key spec.
   * 
   * @return The base key spec.
   */
  public KeySpec getKeySpec()
  {
    // Never null, since the constructor rejects a null base spec.
    return keySpec_;

  }

  /**
   * If key objects are created, this method returns the base template. If key
   * objects are created this object is taken as template for the creation
   * template and attributes specified in this object are used for the new key
   * if possible.
   * 
   * @return The base template. May be <code>null</code>.
   */
  public iaik.pkcs.pkcs11.objects.Object getKeyTemplate()
  {
    // Callers must handle null, which means no extra attributes are merged into the creation
    // template.
    return keyTemplate_;

  }

}
