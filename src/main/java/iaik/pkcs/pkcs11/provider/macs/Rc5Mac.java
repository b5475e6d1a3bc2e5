/*
 * Computes RC5 MACs on the token and requires an RC5ParameterSpec at init. pkcs11Init stores the
 * spec and marks it as changed before the shared init runs signInit. getMechanism then builds a
 * new RC5_MAC mechanism that carries the word size and round count and keeps it until the next
 * init. The reported MAC length follows the spec's word size.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

public class Rc5Mac extends PKCS11Mac
{

  protected static String MAC_ALGORITHM_NAME = "MacRC5";

  protected RC5ParameterSpec rc5ParameterSpec_;

  protected boolean rc5ParameterSpecChanged_;

  protected Mechanism mechanism_;

  protected String getAlgorithmName()
  {
    return MAC_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism()
  {
    // Example: a spec with word size 32 and 12 rounds yields a cloned RC5_MAC that carries
    // RC5Parameters(32, 12).
    if (rc5ParameterSpecChanged_) {
      Mechanism mechanism = (Mechanism) Mechanism.RC5_MAC.clone();
      if (rc5ParameterSpec_ != null) {
        int wordSize = rc5ParameterSpec_.getWordSize();
        int rounds = rc5ParameterSpec_.getRounds();
        RC5Parameters rc5Parameters = new RC5Parameters(wordSize, rounds);
        mechanism.setParameters(rc5Parameters);
        rc5ParameterSpecChanged_ = false;
      }
      mechanism_ = mechanism;
    }
    return mechanism_;
  }

  /**
   * Feature checks use the bare RC5_MAC constant, without the parameters set at init.
   */
  public Mechanism[] getUsedMechanisms()
  {
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { Mechanism.RC5_MAC };
    }

    return usedMechanisms_;
  }

  protected int pkcs11GetMacLength()
  {
    // Stays -1 until an init has stored a spec; after that the MAC length is half a block, the
    // word size in bits converted to bytes, so word size 32 gives 4.
    int macLength = -1;
    if (rc5ParameterSpec_ != null) {
      macLength = rc5ParameterSpec_.getWordSize() / 8;
    }
    return macLength;
  }

  protected void pkcs11Init(Key key, AlgorithmParameterSpec params)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Any other parameter spec, and null, is rejected before the key is examined.
    if (params instanceof RC5ParameterSpec) {
      rc5ParameterSpec_ = (RC5ParameterSpec) params;
      rc5ParameterSpecChanged_ = true;
    } else {
      throw new InvalidAlgorithmParameterException("key must be of type "
          + RC5ParameterSpec.class.getName() + "!");
    }

    super.pkcs11Init(key, params);
  }
}
