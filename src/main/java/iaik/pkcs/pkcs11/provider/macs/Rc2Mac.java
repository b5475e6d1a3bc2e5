/*
 * Computes RC2 MACs on the token with a 4-byte MAC length, and requires an RC2ParameterSpec at
 * init. pkcs11Init stores the spec and marks it as changed before the shared init runs signInit.
 * getMechanism then builds a new RC2_MAC mechanism that carries the effective key bits and keeps
 * it until the next init.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

public class Rc2Mac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "MacRC2";

  protected RC2ParameterSpec rc2ParameterSpec_;

  protected boolean rc2ParameterSpecChanged_;

  protected Mechanism mechanism_;

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    // Example: a spec with 64 effective key bits yields a cloned RC2_MAC that carries
    // RC2Parameters(64).
    if (rc2ParameterSpecChanged_) {
      Mechanism mechanism = (Mechanism) Mechanism.RC2_MAC.clone();
      if (rc2ParameterSpec_ != null) {
        int effectiveKeyBits = rc2ParameterSpec_.getEffectiveKeyBits();
        RC2Parameters rc2Parameters = new RC2Parameters(effectiveKeyBits);
        mechanism.setParameters(rc2Parameters);
        rc2ParameterSpecChanged_ = false;
      }
      mechanism_ = mechanism;
    }
    return mechanism_;
  }

  /**
   * Feature checks use the bare RC2_MAC constant, without the parameters set at init.
   */
  public Mechanism[] getUsedMechanisms()
  {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { Mechanism.RC2_MAC };
    }

    return usedMechanisms_;
  }

  protected int pkcs11GetMacLength()
  {
    return 4;
  }

  protected void pkcs11Init(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Any other parameter spec, and null, is rejected before the key is examined.
    if (params instanceof RC2ParameterSpec) {
      rc2ParameterSpec_ = (RC2ParameterSpec) params;
      rc2ParameterSpecChanged_ = true;
    } else {
      throw new InvalidAlgorithmParameterException("key must be of type "
          + RC2ParameterSpec.class.getName() + "!");
    }

    super.pkcs11Init(key, params);
  }
}
