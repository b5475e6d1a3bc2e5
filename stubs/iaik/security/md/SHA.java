// Replacement of the absent toolkit class iaik.security.md.SHA, written from its callers in this tree.
package iaik.security.md;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * The SHA-1 message digest.
 */
public class SHA extends BcDigestAdapter {

  public SHA() {
    super("SHA", new SHA1Digest());
  }
}
