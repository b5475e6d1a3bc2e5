// Replacement of the absent toolkit class iaik.security.md.RipeMd128, written from its callers in this tree.
package iaik.security.md;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;

/**
 * The RIPEMD-128 message digest.
 */
public class RipeMd128 extends BcDigestAdapter {

  public RipeMd128() {
    super("RIPEMD128", new RIPEMD128Digest());
  }
}
