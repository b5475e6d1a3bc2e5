package iaik.security.rsa;

import iaik.security.md.RipeMd128;
import iaik.security.random.RipeMd128Random;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * This class implements the ripemd128/RSA ISO9796.2 signature scheme.
 */
public class RIPEMD128withRSAISO9796P2Signature extends RSAISO9796P2Signature
{

  /**
   * Hash-Id to be used in this scheme.
   */
  public static final byte HASH_ID = (byte)0x32;


  /**
   * Overwrite the getSecureRandom(). If the SecureRandom is null, an appropriate Random will be returned.
   *
   * @return the random to be used in this signature scheme.
   */
  protected SecureRandom getSecureRandom () {
    if (secureRandom_ == null)
      setSecureRandom(new RipeMd128Random());

    return secureRandom_;
  }


  /**
  * Check the supplied string to matched the returned one by getHashEngineName().
  * Must be overwritten, since we have more than one hash-mechanism available.
  */
  protected boolean checkHashEngineName(String hashEngineName) {
    hashEngineName = hashEngineName.toUpperCase(Locale.US);

    if (hashEngineName.equals("RIPEMD128") || hashEngineName.equals("RIPEMD-128"))
      return true;

    return false;
  }


  /**
  * Public constructor for this algorithm.
  */
  public RIPEMD128withRSAISO9796P2Signature() {
    super("RIPEMD128/RSA-ISO9796-2", 128/8, HASH_ID);
    hashEngine_ = new RipeMd128();
  }


}
