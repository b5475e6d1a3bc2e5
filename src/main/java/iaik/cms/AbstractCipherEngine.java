/*
 * Shared base for the cipher engines. Either initCipher overload picks this engine's
 * SecurityProvider, or the global one when none is set, and stores the Cipher it returns in
 * cipher_, which subclasses then use for the actual transformation. getParameters reads that same
 * field, so it yields null until one of the initCipher methods has run.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

abstract class AbstractCipherEngine implements CipherEngine
{
  protected AbstractCipherEngine()
  {
  }

  public void initCipher(AlgorithmID cipherAlgID, int opmode, Key secret, AlgorithmParameterSpec parameters)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
  {
    // A null securityProvider_ makes each call fall back to
    // SecurityProvider.getSecurityProvider(); the field itself stays null, so the fallback is
    // looked up again on every initialization.
    SecurityProvider cProvider = securityProvider_;
    if (cProvider == null)
    {
      cProvider = SecurityProvider.getSecurityProvider();
    }

    cipher_ = cProvider.getCipher(cipherAlgID, opmode, secret, parameters);
  }

  public void initCipher(AlgorithmID cipherAlgID, int opmode, Key secret, AlgorithmParameters parameters)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
  {
    SecurityProvider cProvider = securityProvider_;
    if (cProvider == null)
    {
      cProvider = SecurityProvider.getSecurityProvider();
    }

    cipher_ = cProvider.getCipher(cipherAlgID, opmode, secret, parameters);
  }

  public AlgorithmParameters getParameters()
  {
    AlgorithmParameters result = null;

    if (cipher_ != null)
    {
      result = cipher_.getParameters();
    }

    return result;
  }

  /**
   * Provider consulted by both initCipher overloads; when null the global provider is used
   * instead.
   */
  protected SecurityProvider securityProvider_;

  /**
   * Set only by initCipher, replacing any earlier cipher; null before that.
   */
  protected Cipher cipher_;
}
