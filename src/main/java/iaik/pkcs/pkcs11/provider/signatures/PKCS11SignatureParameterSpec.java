package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.parameters.Parameters;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class is used for passing parameters to the PKCS#11 signature
 * algorithms.
 * You have to set the PKCS#11 related parameters in a new instance of
 * this class and pass it to the signature operation via the
 * <code>Signature.setParameter(parameterSpec)</code> method.
 *
 * @invariants (pkcs11Parameters_ != null)
 */
public class PKCS11SignatureParameterSpec
implements AlgorithmParameterSpec
{

  /**
   * The PKCS#11 parameters.
   */
  protected Parameters pkcs11Parameters_;

  /**
   * Constructs a new instance of this class for the given PKCS#11 parameters.
   *
   * @param pkcs11Parameters the PKCS#11 parameters.
   *
   * @exception NullPointerException if one of the arguments is <code>null</code>.
   */
  public PKCS11SignatureParameterSpec (Parameters pkcs11Parameters)
  {
    super();
    // The null check keeps the invariant that getParameters never returns null.
    if (pkcs11Parameters == null) {
      throw new NullPointerException
        ("Argument \"pkcs11Parameters\" must not be null.");
    }
    pkcs11Parameters_ = pkcs11Parameters;
  }

  /**
   * Returns the PKCS#11 parameters.
   *
   * @return pkcs11Parameters the PKCS#11 parameters.
   */
  public Parameters getParameters ()
  {
    return pkcs11Parameters_;
  }

  /**
   * Sets the PKCS#11 parameters.
   *
   * @param pkcs11Parameters the PKCS#11 parameters.
   *
   * @exception NullPointerException if one of the arguments is <code>null</code>.
   */
  public void setParameters (Parameters pkcs11Parameters) {
    // The same invariant as in the constructor is enforced when the parameters are replaced.
    if (pkcs11Parameters == null) {
      throw new NullPointerException ("Argument \"pkcs11Parameters\" must not be null.");
    }
    pkcs11Parameters_ = pkcs11Parameters;
  }

}
